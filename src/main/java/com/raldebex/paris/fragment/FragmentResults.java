/*
 * Lists match results taken from UpdateMatch through a ResultsListAdapter. It first loads stored
 * data on an IO task, then syncs with the server when UpdateMatch says a sync is due. Each task
 * hands UpdateMatch.getResults() to the adapter when it ends, even after a failure, so the list
 * shows whatever UpdateMatch holds. A tap stores the chosen match in UpdateMatch.currentMatch and
 * opens the detail screen with type 4.
 */
package com.raldebex.paris.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.raldebex.paris.R;
import com.raldebex.paris.activity.FragmentContentActivity;
import com.raldebex.paris.adapters.ResultsListAdapter;
import com.raldebex.paris.fragment.content.MyContentListFragment;
import com.raldebex.paris.models.Match;
import com.raldebex.paris.service.UpdateMatch;
import com.raldebex.paris.utils.AnalyticsUtils;
import com.raldebex.paris.utils.AsyncTaskIO;
import com.raldebex.paris.utils.AsyncTaskNetwork;

public class FragmentResults extends MyContentListFragment {

	public ResultsListAdapter resultsListAdapter;
	private Context context;

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Init
		context = getActivity();

		// Google Analytics
		AnalyticsUtils.getInstance(context).trackPageView("/results");

		// Create adapter
		resultsListAdapter = new ResultsListAdapter(context,
				UpdateMatch.getResults());
		// The adapter starts with the results already in memory, before either task has run.
		setListAdapter(resultsListAdapter);

		// Load data from database
		new GetDataTaskCalendarDB().execute();

		// Synchronize calendar if needed
		if (UpdateMatch.needSynchronization(context)) {
			// This may run alongside the database load; both refresh the adapter, so the order in
			// which they finish does not matter.
			new GetDataTaskCalendar().execute();
		}
	}

	/* On item click */

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// goto details page
		try {
			// If this fails, currentMatch keeps its earlier value and the detail screen still
			// opens.
			UpdateMatch.currentMatch = (Match) resultsListAdapter
					.getItem(position);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Intent intent = new Intent(getActivity(), FragmentContentActivity.class);
		intent.putExtra("Type", 4);
		startActivity(intent);
	}

	/**
	 * Does nothing in this fragment.
	 */
	public void back() {

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/*
	 * ASYNC TASKS
	 */

	// Async task to synchronize calendar with remote database
	private class GetDataTaskCalendar extends AsyncTaskNetwork<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			// Turns the refresh action item on; onPostExecute turns it off after success or
			// failure.
			setRefreshActionItemState(true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Run at low priority
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			try {
				// Any exception counts as failure, and a toast is shown in onPostExecute.
				UpdateMatch.synchronization(context);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			if (!success) {
				Toast.makeText(
						context,
						context.getResources().getString(
								R.string.error_synchronize_calendar),
						Toast.LENGTH_SHORT).show();

			}
			// Update data
			if (resultsListAdapter != null)
				resultsListAdapter.updateList(UpdateMatch.getResults());

			setRefreshActionItemState(false);
		}
	}

	/* Load Calendar data from database */
	private class GetDataTaskCalendarDB extends AsyncTaskIO<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Loads stored results into UpdateMatch on the IO task, so the UI thread does not
				// wait on the database.
				UpdateMatch.getListResults(context);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// The error toast does not skip the adapter update below, which still shows the data
			// held in memory.
			if (!success) {
				Toast.makeText(
						context,
						context.getResources().getString(
								R.string.error_get_calendar_database),
						Toast.LENGTH_SHORT).show();
			}
			// Update data
			if (resultsListAdapter != null)
				resultsListAdapter.updateList(UpdateMatch.getResults());
		}
	}

}
