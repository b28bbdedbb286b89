/*
 * Builds a calendar screen with two action-bar tabs, results and fixtures, which swap
 * FragmentResults and FragmentFixtures in and out of R.id.fragment_container. The starting tab
 * comes from newInstance, through the arguments and a static field. After the activity is created,
 * match data is loaded from the database in the background, and a network synchronization starts
 * only when UpdateMatch reports one is needed. The refresh menu item runs the same
 * synchronization. Both tasks finish by pushing UpdateMatch.getResults() and getFixtures() into
 * whichever child adapters already exist. A tab value other than TAB_RESULTS or TAB_FIXTURES
 * leaves the action bar's selection unchanged.
 */
package com.raldebex.paris.fragment;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.raldebex.paris.R;
import com.raldebex.paris.activity.ContentActivity;
import com.raldebex.paris.fragment.content.MyContentFragment;
import com.raldebex.paris.service.UpdateMatch;
import com.raldebex.paris.utils.AsyncTaskIO;
import com.raldebex.paris.utils.AsyncTaskNetwork;

public class FragmentCalendar extends MyContentFragment {
	public static final int TAB_RESULTS = 0;
	public static final int TAB_FIXTURES = 1;
	private static final String TAB_SELECTED = "tabSelected";
	/**
	 * Static, so it is shared by every instance. newInstance writes it directly, and onCreate then
	 * overwrites it from the arguments.
	 */
	private static int mTabSelected;

	private Context context;
	private Fragment fragmentResults;
	private Fragment fragmentFixtures;
	
	private View mContentView;
	
	public static FragmentCalendar newInstance(int tabSelected) {
		FragmentCalendar f = new FragmentCalendar();
		Bundle args = new Bundle();
		args.putInt(TAB_SELECTED, tabSelected);
		f.setArguments(args);
		mTabSelected = tabSelected;
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The arguments survive the fragment being recreated by the system, so reading them here
		// restores the requested tab after a restart.
		super.onCreate(savedInstanceState);
		
		// get the number of selected tab
		if ( getArguments() != null ) 
			mTabSelected = getArguments().getInt(TAB_SELECTED);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so layout parameters on the XML root are not resolved against
		// the container.
		this.mContentView = inflater.inflate(R.layout.fragment_calendar, null);
		context = getActivity();
		return this.mContentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		context = getActivity();

		// Required so that onCreateOptionsMenu is called and the refresh item appears.
		setHasOptionsMenu(true);
		
		ActionBar actionbar = getActivity().getActionBar();
		if(actionbar!=null)
			actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// Get the fragments
		fragmentResults = new FragmentResults();
		// Fresh child fragments are created on every call, and the tab listeners below capture
		// these new instances.
		fragmentFixtures = new FragmentFixtures();
		
		// Creating tabs
		ActionBar.Tab tabResults = actionbar.newTab()
				.setText(R.string.Results);
		
		ActionBar.Tab tabFixtures = actionbar.newTab()
				.setText(R.string.Fixtures);

		// attach listener
		tabResults.setTabListener(new MyTabsListener(fragmentResults));		
		tabFixtures.setTabListener(new MyTabsListener(fragmentFixtures));

		// Add tabs to actionbar if it doesn't exist
		if (actionbar.getTabCount() == 0) {
			// Tabs are added only when the action bar has none. When tabs already exist, these
			// newly built tabs are not added, and the existing tabs keep their earlier listeners.
			actionbar.addTab(tabResults);
			actionbar.addTab(tabFixtures);
		}
		
		// Go to the good Tab
		if(mTabSelected == TAB_RESULTS)
			actionbar.setSelectedNavigationItem(TAB_RESULTS);
		else if(TAB_FIXTURES == mTabSelected)
			actionbar.setSelectedNavigationItem(TAB_FIXTURES);
		
		
		
		/*
		 * Get the data from the database and trigger the synchronization
		 */
		
		
		// Get the calendar from the DB
		new GetDataTaskCalendarDB().execute(); 

		// Verify if there is a need of synchronization
		if(UpdateMatch.needSynchronization(context)){
			// The database load starts first, and the network synchronization runs as a separate
			// task. Each task refreshes the adapters on its own when it finishes.
			new GetDataTaskCalendar().execute();
		}
		
		
	}
	
	// Override app icon
	@Override
	public void back(){
		// Finishes the activity only when it is a ContentActivity; in any other host, back does
		// nothing.
		if (this.context instanceof ContentActivity)
			((ContentActivity) context).finishActivity();
	}

	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	// Create Menu
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first keeps menu items left by a previously shown fragment from appearing next
		// to the refresh item.
		menu.clear();
		inflater.inflate(R.menu.menu_sync, menu);
		mOptionsMenu = menu;
	}

	// Always display Menu
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
	}

	// Menu interaction management
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home and refresh are handled here and return false; every other id goes to the
		// superclass.
		switch (item.getItemId()) {
		case android.R.id.home:
			back();
			break;
		case R.id.menu_refresh:
			new GetDataTaskCalendar().execute();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return false;
	}

	/**
	 * Ties one tab to one child fragment, which it adds when the tab is selected and removes when
	 * the tab is left.
	 */
	class MyTabsListener implements ActionBar.TabListener {
		public Fragment fragment;

		public MyTabsListener(Fragment fragment) {
			this.fragment = fragment;
		}

		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			// replace ensures only the selected tab's fragment sits in the container.
			ft.replace(R.id.fragment_container, fragment);
		}

		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			ft.remove(fragment);
		}

		/**
		 * Selecting the current tab again does nothing.
		 */
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            
		}
	}
	
	// Synchronize the calendar
	private class GetDataTaskCalendar extends AsyncTaskNetwork<Void, Void, Boolean> {
	    @Override
	    protected void onPreExecute() {
	    	// The refresh indicator stays on while the task runs, and onPostExecute turns it off
	    	// after both outcomes.
	    	setRefreshActionItemState(true);
	    }

	    @Override
		protected Boolean doInBackground(Void... urls) {
			// Run with low priority
    		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        	// Any exception during synchronization is turned into a false result, which shows an
        	// error toast.
        	try {
				UpdateMatch.synchronization(context);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

	    @Override
		protected void onPostExecute(Boolean result) {
    		if(!result)
    			Toast.makeText(context, context.getResources().getString(R.string.error_synchronize_calendar), Toast.LENGTH_SHORT).show();

    		// A child whose adapter is still null is skipped, so this task does not update it.
    		if(fragmentResults!=null)
				if(((FragmentResults)fragmentResults).resultsListAdapter!=null)
					((FragmentResults)fragmentResults).resultsListAdapter.updateList(UpdateMatch.getResults());
    		
    		if(fragmentFixtures!=null)
				if(((FragmentFixtures)fragmentFixtures).calendarListAdapter!=null)
					((FragmentFixtures)fragmentFixtures).calendarListAdapter.updateList(UpdateMatch.getFixtures());
    		
    		setRefreshActionItemState(false);
		}
	}
	
	// Load the calendar from the database
		private class GetDataTaskCalendarDB extends AsyncTaskIO<Void, Void, Boolean> {
		    /**
		     * Loading from the database does not show the refresh indicator.
		     */
		    @Override
		    protected void onPreExecute() {
		    }

		    @Override
			protected Boolean doInBackground(Void... urls) {
	        	try {
					// This fills UpdateMatch's stored results and fixtures, which onPostExecute
					// reads back through getResults and getFixtures.
					UpdateMatch.getListResults(context);
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
				return true;
			}

		    @Override
			protected void onPostExecute(Boolean result) {
	    		if(!result)
	    			Toast.makeText(context, context.getResources().getString(R.string.error_get_calendar_database), Toast.LENGTH_SHORT).show();

	    		if(fragmentResults!=null)
					if(((FragmentResults)fragmentResults).resultsListAdapter!=null)
						((FragmentResults)fragmentResults).resultsListAdapter.updateList(UpdateMatch.getResults());
	    		
	    		if(fragmentFixtures!=null)
					if(((FragmentFixtures)fragmentFixtures).calendarListAdapter!=null)
						((FragmentFixtures)fragmentFixtures).calendarListAdapter.updateList(UpdateMatch.getFixtures());
			}
		}

}
