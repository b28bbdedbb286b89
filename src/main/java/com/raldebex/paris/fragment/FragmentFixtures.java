/*
 * Shows the match fixtures in a list backed by FixturesListAdapter, filled from the fixtures that
 * UpdateMatch holds. Once the activity exists, the adapter is built with whatever
 * UpdateMatch.getFixtures() returns at that moment. A database load then always starts, and a
 * network synchronization starts only when UpdateMatch asks for one. Both background tasks end by
 * reading UpdateMatch.getFixtures() again and pushing it into the adapter, so the list shows
 * whatever UpdateMatch held when the later task finished. Only the network task drives the refresh
 * indicator.
 */
package com.raldebex.paris.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.raldebex.paris.R;
import com.raldebex.paris.activity.ContentActivity;
import com.raldebex.paris.adapters.FixturesListAdapter;
import com.raldebex.paris.fragment.content.MyContentListFragment;
import com.raldebex.paris.service.UpdateMatch;
import com.raldebex.paris.utils.AnalyticsUtils;
import com.raldebex.paris.utils.AsyncTaskIO;
import com.raldebex.paris.utils.AsyncTaskNetwork;

public class FragmentFixtures extends MyContentListFragment
{
	/**
	 * Set to the hosting activity in onActivityCreated; both tasks and back() read it, so they
	 * must not run before that point.
	 */
	private Context		        context;
	/**
	 * Public, and checked for null by both tasks before they update the list.
	 */
	public FixturesListAdapter	calendarListAdapter;
	
	//-------------------------------------------------------------------------------------------------------------------------------------- Resume
	@Override
	public void onResume()
	{
		super.onResume();
		
		
	}
	//-------------------------------------------------------------------------------------------------------------------------------------- Pause
	@Override
	public void onPause()
	{
		super.onPause();
		
	}
	//-------------------------------------------------------------------------------------------------------------------------------------- Create
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// Init more data
		//--------------------------------------------------------------------------------------------------------------------------------------
		context = getActivity();
		
		// Create ActionBar menu
		//--------------------------------------------------------------------------------------------------------------------------------------
		setHasOptionsMenu(true);
		
		// Log analytics
		//--------------------------------------------------------------------------------------------------------------------------------------
		AnalyticsUtils.getInstance(context).trackPageView("/fixtures");
		
		// Init list, adapter and synchronize
		//--------------------------------------------------------------------------------------------------------------------------------------
		calendarListAdapter = new FixturesListAdapter(context, UpdateMatch.getFixtures());
		setListAdapter(calendarListAdapter);


			// The database load runs on every creation, so stored fixtures appear even when no
			// synchronization is due.
			new GetDataTaskCalendarDB().execute();
			// When needSynchronization returns false, only the database load runs and the refresh
			// indicator never turns on.
			if (UpdateMatch.needSynchronization(context))
			{
				new GetDataTaskCalendar().execute();
			}
	}
	//--------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		
	}
	//--------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void back()
	{
		// Only a ContentActivity host is finished; with any other host, back() does nothing.
		if (context instanceof ContentActivity) ((ContentActivity) context).finishActivity();
	}
	//--------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	// GetDataTaskCalendar synchronizes the fixtures
	//--------------------------------------------------------------------------------------------------------------------------------------
	private class GetDataTaskCalendar extends AsyncTaskNetwork<Void, Void, Boolean>
	{
		/**
		 * The refresh indicator turned on here is turned off in onPostExecute on both success and
		 * failure.
		 */
		@Override
		protected void onPreExecute()
		{
			// Show progress 
			setRefreshActionItemState(true);
		}
		//-----------------------------------------------------------------------------------------------------------------------
		@Override
		protected Boolean doInBackground(Void... params)
		{
			// Lowers this worker thread's priority so the synchronization competes less with the
			// UI thread.
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			try
			{
				// Any exception from the synchronization is caught and turned into a false result
				// rather than ending the task.
				UpdateMatch.synchronization(context);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}
			return true;
		}
		//-----------------------------------------------------------------------------------------------------------------------
		@Override
		protected void onPostExecute(Boolean success)
		{
			if (!success)
			{
				Toast.makeText(context, context.getResources().getString(R.string.error_synchronize_calendar), Toast.LENGTH_SHORT).show();
			}
			// The list is reloaded from UpdateMatch even after a failure, so whatever fixtures it
			// still holds stay on screen.
			if(calendarListAdapter != null)calendarListAdapter.updateList(UpdateMatch.getFixtures());
			setRefreshActionItemState(false);
		}
	}

	// GetDataTaskCalendarDB loads the fixtures from the database
    //--------------------------------------------------------------------------------------------------------------------------------------
    private class GetDataTaskCalendarDB extends AsyncTaskIO<Void, Void, Boolean>
    {
         /**
          * The database load shows nothing while it runs and leaves the refresh indicator alone.
          */
         @Override
         protected void onPreExecute()
         {

         }
         //-----------------------------------------------------------------------------------------------------------------------
         @Override
         protected Boolean doInBackground(Void... params)
         {
             try
             {
                 // The value returned by getListResults is not kept; onPostExecute reads the
                 // fixtures back through UpdateMatch.getFixtures().
                 UpdateMatch.getListResults(context);
             }
             catch (Exception e)
             {
                 e.printStackTrace();
                 return false;
             }
             return true;
         }
         //-----------------------------------------------------------------------------------------------------------------------
         @Override
         protected void onPostExecute(Boolean success)
         {
             if (!success)
             {
                 // A database failure gets its own message string, separate from the
                 // synchronization error.
                 Toast.makeText(context, context.getResources().getString(R.string.error_get_calendar_database), Toast.LENGTH_SHORT).show();
             }
             if(calendarListAdapter != null)calendarListAdapter.updateList(UpdateMatch.getFixtures());
         }
    }

}
