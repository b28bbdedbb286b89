/*
 * Shows the events of one match as a header with both clubs and the score, followed by a list of
 * incidents. The match comes from UpdateMatch.currentMatch, which must be set before this
 * fragment's activity is created; without it the activity is closed. The list starts empty.
 * GetDataTaskDetails then fills it with the incidents that UpdateMatch.loadIncidents returns for
 * the match's ref, showing the refresh indicator while it runs.
 */
package com.raldebex.paris.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.raldebex.paris.R;
import com.raldebex.paris.adapters.MatchDetailsListAdapter;
import com.raldebex.paris.fragment.content.MyContentListFragment;
import com.raldebex.paris.models.Incident;
import com.raldebex.paris.service.UpdateMatch;
import com.raldebex.paris.utils.AnalyticsUtils;
import com.raldebex.paris.utils.AsyncTaskNetwork;

import java.util.ArrayList;
import java.util.List;

public class FragmentMatchDetails extends MyContentListFragment
{
	private Context context;
	private MatchDetailsListAdapter matchDetailsListAdapter;
	/**
	 * Ref of UpdateMatch.currentMatch, copied once in onActivityCreated and read later by the
	 * background task.
	 */
	private Integer matchRef = 0;
	/**
	 * Inflated on each onActivityCreated and placed above the incidents.
	 */
	private ViewGroup header;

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

		// Get the current saved  match ref
		//--------------------------------------------------------------------------------------------------------------------------------------
		if(UpdateMatch.currentMatch == null) getActivity().finish();
		// Returning here stops the rest of the setup, which would otherwise read fields of the
		// null match.
		if(UpdateMatch.currentMatch == null) { getActivity().finish(); return; }

		matchRef = UpdateMatch.currentMatch.getRef();

		//--------------------------------------------------------------------------------------------------------------------------------------
		lv = getListView();
		// Inflated with the list as parent but not attached, so the list's layout params apply and
		// addHeaderView can attach it.
		header = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.header_matchdetails, lv, false);
		((TextView)(header.findViewById(R.id.item_clubHome))).setText(UpdateMatch.currentMatch.getClubDomicile());
		((TextView)(header.findViewById(R.id.item_clubAway))).setText(UpdateMatch.currentMatch.getClubExterieur());
		((TextView)(header.findViewById(R.id.item_score))).setText(UpdateMatch.currentMatch.getNbButClubDomicile()+" - "+UpdateMatch.currentMatch.getNbButClubExterieur());
		// The score reads home goals, " - ", away goals; for example, 2 and 1 give "2 - 1". The
		// header is added before setListAdapter, as older ListView versions require, and passing
		// false makes it unselectable.
		lv.addHeaderView(header, null, false);

		// Log analytics
		//--------------------------------------------------------------------------------------------------------------------------------------
		AnalyticsUtils.getInstance(context).trackPageView("/matchDetails");

		// Init list, adapter and synchronize
		//--------------------------------------------------------------------------------------------------------------------------------------
		matchDetailsListAdapter = new MatchDetailsListAdapter(context, null);
		// The adapter starts with a null list; rows appear only after GetDataTaskDetails hands it
		// the loaded incidents.
		setListAdapter(matchDetailsListAdapter);
		new GetDataTaskDetails().execute();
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

	}
	//--------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Clears items that other fragments added, inflates the sync menu and keeps the menu in
		// the inherited mOptionsMenu field.
		menu.clear();
		inflater.inflate(R.menu.menu_sync, menu);
		mOptionsMenu = menu;

	}
	// GetDataTaskDetails loads the incidents of the match
	//--------------------------------------------------------------------------------------------------------------------------------------
	private class GetDataTaskDetails extends AsyncTaskNetwork<Void, Void, Boolean> {
		/**
		 * Starts as an empty list in onPreExecute and is replaced only when loadIncidents returns.
		 */
		private List<Incident> list;

		@Override
		protected void onPreExecute() {
			// Show progress
			setRefreshActionItemState(true);

			// Preset so that a failed load still hands the adapter an empty list rather than null.
			list= new ArrayList<Incident>();
		}
		//-----------------------------------------------------------------------------------------------------------------------
		@Override
		protected Boolean doInBackground(Void... params) {

			try {
				list = UpdateMatch.loadIncidents(context, matchRef);

			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
		//-----------------------------------------------------------------------------------------------------------------------
		@Override
		protected void onPostExecute(Boolean success) {
			// The result is not checked: on failure the adapter receives the empty list from
			// onPreExecute, and no error is shown.
			matchDetailsListAdapter.updateList(list);
			setRefreshActionItemState(false);
		}
	}


}
