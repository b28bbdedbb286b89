/*
 * Shows the comments of one poll and lets the user open a comment's link, report a comment as
 * abuse, compose a new comment and load more comments by scrolling. The poll id comes from
 * UpdatePollComments.currentPollId, and clicks read the comments from UpdatePollComments.hm, keyed
 * by that id. The adapter is never handed a list; each task calls an UpdatePollComments method and
 * then only calls notifyDataSetChanged. On creation, the comments are read with getList, and a
 * network synchronization runs only if needSynchronization says so. back() builds a new
 * FragmentPolls that carries the list position this fragment received.
 */
package com.raldebex.paris.fragment;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.raldebex.paris.R;
import com.raldebex.paris.adapters.PollCommentsListAdapter;
import com.raldebex.paris.fragment.content.MyContentListFragment;
import com.raldebex.paris.models.Comment;
import com.raldebex.paris.service.UpdatePollComments;
import com.raldebex.paris.utils.AnalyticsUtils;
import com.raldebex.paris.utils.AsyncTaskNetwork;

import java.util.Date;


public class FragmentPollComments extends MyContentListFragment implements AbsListView.OnScrollListener
{
	/**
	 * The hosting activity, set in onActivityCreated and used by every task and dialog.
	 */
	private Context                        	context;
	/**
	 * Copied from UpdatePollComments.currentPollId in onActivityCreated; every hm lookup and
	 * service call here uses it.
	 */
	public String                          	pollId;
	private PollCommentsListAdapter        	pollCommentsListAdapter;
	/**
	 * Id of the comment last long-pressed, read later by AddAbusePollComment on its worker thread.
	 */
	private String                         	clickedPollCommentId;
	/**
	 * True while GetMorePollComments runs, which stops onScroll from starting another load.
	 */
	private boolean                        	isAddingMore     = false;
	public boolean                         	lastRefreshState = false;
	
	/**
	 * Time the last load was triggered, used for the 4000 ms gap in onScroll.
	 */
	private Date                           	lastDateAddingMore;
	/**
	 * Row count at the moment a load was triggered, passed on to morePollComments.
	 */
	private int                            	totalItem;
	private AddPollCommentDialogFragment	addPollCommentDialogFragment;
	/**
	 * Static, so every instance shares the last dialog whose OK button was pressed;
	 * AddAbusePollComment dismisses it on success.
	 */
	private static DialogInterface         	dialogInterface;
    /**
     * Position received in the "position" argument and handed back to FragmentPolls by back(); it
     * stays 0 when there are no arguments.
     */
    public  Integer                         lastPosition = 0;
	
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
		
		// The action bar may be absent, hence the null check; standard mode removes any tab or
		// list navigation set by a previous screen.
		ActionBar actionbar = getActivity().getActionBar();
		if (actionbar != null)
		{
			actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		}
		
		// Create ActionBar menu
		//--------------------------------------------------------------------------------------------------------------------------------------
		setHasOptionsMenu(true);
		
		// Get scroll events for adding more comments
		//--------------------------------------------------------------------------------------------------------------------------------------
		getListView().setOnScrollListener(this);
		
		// Get the current saved  poll id
		//--------------------------------------------------------------------------------------------------------------------------------------
		pollId = UpdatePollComments.currentPollId;
		
		// Log analytics
		//--------------------------------------------------------------------------------------------------------------------------------------
		AnalyticsUtils.getInstance(context).trackPageView("/pollcomments");
		
		// Init list, adapter and synchronize
		//--------------------------------------------------------------------------------------------------------------------------------------
		pollCommentsListAdapter = new PollCommentsListAdapter(context);
		// The adapter gets only the context; getList below reads the comments for this poll.
		setListAdapter(pollCommentsListAdapter);
        try
        {
            // A failed read does not stop setup; its message is shown in a toast and the
            // synchronization check still runs.
            UpdatePollComments.getList(context, pollId);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }

		// When needSynchronization returns false, no synchronization runs and only the data read
		// by getList is used.
		if (UpdatePollComments.needSynchronization(context)) synchronize();
		
		// AddAbusePollComment management
		//--------------------------------------------------------------------------------------------------------------------------------------
		lv = getListView();
		// Long-pressing a row offers to report that comment as abuse.
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, final View view, int pos, long id)
			{
				// pos indexes this poll's hm list directly, so rows and list entries must stay in
				// the same order; the id is stored now because the task reads it later.
				clickedPollCommentId = UpdatePollComments.hm.get(pollId).get(pos).getId();
				AlertDialog.Builder builderPollComment = new AlertDialog.Builder(context);
				// setCancelable(false) means the dialog closes only through its buttons, not
				// through the back key or a tap outside it.
				builderPollComment.setMessage(getResources().getString(R.string.abuse_message)).setCancelable(false).setPositiveButton(getResources().getString(R.string.abuse_ok), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						// The dialog is kept so that the abuse task can dismiss it once the report
						// succeeds.
						dialogInterface = dialog;
						new AddAbusePollComment().execute();
					}
				});
				builderPollComment.setNegativeButton(getResources().getString(R.string.abuse_cancel), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				});
				AlertDialog alertDialogPollComment = builderPollComment.create();
				alertDialogPollComment.show();
				// Consumed, so lifting the finger does not also tap the comment and open its link.
				return true;
			}
		});

        // Define the old position of the listview if the user press Back Buttons
        if(getArguments() != null) lastPosition = getArguments().getInt("position");
	}
	//--------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void onListItemClick(ListView l, android.view.View v, int position, long id)
	{
		// Get the link of the clicked comment
		//--------------------------------------------------------------------------------------------------------------------------------------
		Comment comment = UpdatePollComments.hm.get(pollId).get(position);
		
		// Uses the same hm lookup as the long press; tapping a comment whose link is null does
		// nothing.
		try
		{
			if (comment.getLink() != null)
			{
				String link = comment.getLink();
				
				// Go to the link
				//--------------------------------------------------------------------------------------------------------------------------------------
				Intent defineIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
				// Wraps the view intent in a PendingIntent with request code 0 and no flags and
				// sends it at once; a cancelled intent is only printed.
				PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, defineIntent, 0);
				pendingIntent.send();
			}
		}
		catch (PendingIntent.CanceledException e)
		{
			e.printStackTrace();
		}
	}
	//--------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}
	//--------------------------------------------------------------------------------------------------------------------------------------
	public void showDialog()
	{
		// The static setFragment call registers this fragment with the dialog class before the
		// dialog is shown; the compose menu item runs the same three steps.
		addPollCommentDialogFragment = AddPollCommentDialogFragment.newInstance();
		AddPollCommentDialogFragment.setFragment(this);
		addPollCommentDialogFragment.show(getFragmentManager(), "dialog");
		
	}
	//-------------------------------------------------------------------------------------------------------------------------------------- On Scroll management
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		
	}
	//--------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		// Need more comments ? (add more to the current list)
		//--------------------------------------------------------------------------------------------------------------------------------------
		if (!lastRefreshState && totalItemCount > 40 && isAddingMore == false && firstVisibleItem + visibleItemCount >= totalItemCount)
		{
			// Reached only at the end of a list with more than 40 rows, while no load or refresh
			// runs; for example, 45 rows with first visible 38 and 7 visible gives 38 + 7 = 45 >=
			// 45.
			Date now = new Date();
			// Repeated scroll events at the end start at most one load every 4000 ms; the time is
			// stored before the task runs, so a failed load also waits out the gap.
			if (lastDateAddingMore == null || (now.getTime() - lastDateAddingMore.getTime()) > 4000)
			{
				lastDateAddingMore = now;
				// Saved for GetMorePollComments, which passes it to morePollComments; in the
				// example above it would be 45.
				totalItem = totalItemCount;
				
				// Show toast adding more comments
				//----------------------------------------------------------------------------------------------------------------------
				Toast toastPollComment = Toast.makeText(context, R.string.add_more_poll_comment, Toast.LENGTH_SHORT);
				toastPollComment.show();
				
				// Get more comments
				//----------------------------------------------------------------------------------------------------------------------
				try
                {
                    // Only starting the task is guarded here; errors during loading are handled
                    // inside the task.
                    new GetMorePollComments().execute();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
			}
		}
	}
	//-------------------------------------------------------------------------------------------------------------------------------------- Options menu ActionBar
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Cleared first so that items from other fragments do not remain beside the forum menu;
		// the menu is kept in the inherited mOptionsMenu field.
		menu.clear();
		
		inflater.inflate(R.menu.menu_forum, menu);
		mOptionsMenu = menu;
	}
	//--------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		
	}
    //--------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void back()
    {

        // Builds a new polls list instead of popping the back stack, so that list can reopen at
        // lastPosition; a value of 12 received on arrival is passed back as 12.
        FragmentPolls newFragment = new FragmentPolls();

        Bundle data = new Bundle();
        data.putInt("position", lastPosition);

        newFragment.setArguments(data);

        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();

        // Replace whatever is in the fragment_container view with this fragment,
        // and add the transaction to the back stack so the user can navigate back
        transaction.replace(R.id.fragment_container, newFragment);
        // The replacement is still added to the back stack, and the same transaction also removes
        // this fragment.
        transaction.addToBackStack(null);

        transaction.remove(this);

        // Commit the transaction
        transaction.commit();
    }
	
	//--------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items handled here fall through to return false; any other item goes to the superclass.
		switch (item.getItemId())
		{
			// Home management
			case android.R.id.home:
				back();
				break;
			
			// Synchronize comments
			case R.id.menu_refresh:
				synchronize();
				break;
			
			// Compose message
			case R.id.menu_compose:
				addPollCommentDialogFragment = AddPollCommentDialogFragment.newInstance();
				AddPollCommentDialogFragment.setFragment(this);
				addPollCommentDialogFragment.show(getFragmentManager(), "dialog");
				break;
			
			default:
				return super.onOptionsItemSelected(item);
		}
		return false;
	}
	//--------------------------------------------------------------------------------------------------------------------------------------
	public void synchronize()
	{
            // Starts a new GetDataTaskPollComments on every call, whether from creation or from
            // the refresh item.
            new GetDataTaskPollComments().execute();
	}
	
	// GetDataTaskPollComments
	//--------------------------------------------------------------------------------------------------------------------------------------
	private class GetDataTaskPollComments extends AsyncTaskNetwork<Void, Void, Boolean>
	{
		@Override
		protected void onPreExecute()
		{
			setRefreshActionItemState(Boolean.TRUE);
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
				// Nothing is returned to the adapter; onPostExecute only calls
				// notifyDataSetChanged.
				UpdatePollComments.synchronization(context, pollId);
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
				Toast.makeText(context, context.getResources().getString(R.string.error_synchronize_poll_comments), Toast.LENGTH_SHORT).show();
			}
			if(pollCommentsListAdapter != null) pollCommentsListAdapter.notifyDataSetChanged();
			setRefreshActionItemState(Boolean.FALSE);
		}
	}
	
	// AddAbusePollComment
	//--------------------------------------------------------------------------------------------------------------------------------------
	private class AddAbusePollComment extends AsyncTaskNetwork<Void, Void, Boolean>
	{
		/**
		 * Message returned by addAbuse, shown in a toast when the report is not treated as a
		 * success.
		 */
		private String	error;
		
		//-----------------------------------------------------------------------------------------------------------------------
		@Override
		protected void onPreExecute()
		{
			
		}
		//-----------------------------------------------------------------------------------------------------------------------
		@Override
		protected Boolean doInBackground(Void... params)
		{
			error = UpdatePollComments.addAbuse(context, clickedPollCommentId);
			
			// An empty message counts as success; any other text is treated as the reason for
			// failure.
			return error.equals("") ? true : false;
		}
		//-----------------------------------------------------------------------------------------------------------------------
		@Override
		protected void onPostExecute(Boolean success)
		{
			// On success the stored dialog is dismissed; on failure the dialog stays open and the
			// message appears in a toast.
			if (success)
			{
				dialogInterface.dismiss();
			}
			else
			{
				Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	// GetMorePollComments
	//--------------------------------------------------------------------------------------------------------------------------------------
	private class GetMorePollComments extends AsyncTaskNetwork<Void, Void, Boolean>
	{
		//-----------------------------------------------------------------------------------------------------------------------
		@Override
		protected void onPreExecute()
		{
			setRefreshActionItemState(Boolean.TRUE);
			isAddingMore = true;
		}
		//-----------------------------------------------------------------------------------------------------------------------
		@Override
		protected Boolean doInBackground(Void... params)
		{
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			try
			{
				// Passes totalItem, the row count recorded when onScroll triggered this load.
				UpdatePollComments.morePollComments(context, pollId, totalItem);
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
				Toast toast = Toast.makeText(context, R.string.add_more_error, Toast.LENGTH_SHORT);
				toast.show();
			}
			// The adapter is notified even after a failure; isAddingMore is then cleared so the
			// next scroll to the end can load again once the gap has passed.
			pollCommentsListAdapter.notifyDataSetChanged();
			isAddingMore = false;
			setRefreshActionItemState(Boolean.FALSE);
		}
	}
	
}
