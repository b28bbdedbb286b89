/*
 * Shows the poll list held in UpdatePolls.listPoll through a PollsListAdapter. It loads the local
 * list first and syncs with the server when UpdatePolls says a sync is due. Scrolling to the end
 * of a long list fetches more polls in the background, a long press opens a dialog to vote or
 * report abuse, and a tap opens the poll's comments. Each background task refreshes the adapter
 * after UpdatePolls has changed its list. The vote and abuse tasks read the poll id and score that
 * the dialog handlers set just before them, and close the dialog those handlers stored in a static
 * field.
 */
package com.raldebex.paris.fragment;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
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
import com.raldebex.paris.activity.ContentActivity;
import com.raldebex.paris.activity.FragmentContentActivity;
import com.raldebex.paris.adapters.PollsListAdapter;
import com.raldebex.paris.fragment.content.MyContentListFragment;
import com.raldebex.paris.service.UpdatePollComments;
import com.raldebex.paris.service.UpdatePolls;
import com.raldebex.paris.utils.AnalyticsUtils;
import com.raldebex.paris.utils.AsyncTaskNetwork;

import java.util.Date;

public class FragmentPolls extends MyContentListFragment implements AbsListView.OnScrollListener {

	public String pollId;
	private PollsListAdapter pollsListAdapter;
	/**
	 * Item count captured by onScroll just before GetMorePolls starts, then passed to
	 * UpdatePolls.morePolls.
	 */
	private int totalItem;
	/**
	 * True from GetMorePolls.onPreExecute until its onPostExecute, so onScroll cannot start a
	 * second fetch meanwhile.
	 */
	private boolean isAddingMore = false;
	/**
	 * Time of the last scroll-triggered fetch; onScroll waits more than 4 seconds after it before
	 * starting another, and null means no fetch yet.
	 */
	private Date lastDateAddingMore;
	/**
	 * While true, onScroll never fetches more polls.
	 */
	public boolean lastRefreshState = false;
	private String clickedPollId;
	private AddPollDialogFragment addPollDialogFragment;
	/**
	 * Set by the feeling dialog right before AddVoteTask starts and read by that task's
	 * doInBackground.
	 */
	private static int score; // -1,0,1
	/**
	 * The open long-press dialog, kept so AddVoteTask or AddAbusePoll can close it when its
	 * request ends.
	 */
	private static DialogInterface dialogInterface; // to cancel a dialog

	private Context context;
	private String POSITION = "lastPositionPoll";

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
		// Standard navigation mode
		ActionBar actionbar = getActivity().getActionBar();
		if (actionbar != null) {
			actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		}
		setHasOptionsMenu(true);

		getListView().setOnScrollListener(this);

		// Google Analytics
		AnalyticsUtils.getInstance(context).trackPageView("/poll");

		// Create and set the adapter
		pollsListAdapter = new PollsListAdapter(context);
		setListAdapter(pollsListAdapter);

		// Charger la liste locale
		try {
			// A failure here shows the exception message as a toast, but the adapter stays set and
			// sync can still run below.
			UpdatePolls.getList(context);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
		}

		// Synchronise avec le serveur si besoin
		if (UpdatePolls.needSynchronization(context)) {
			synchronize();
		}

		/* Vote / Report abuse */
		lv = getListView();
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int pos, long id) {

				// The row position indexes UpdatePolls.listPoll directly, so adapter rows must
				// follow that list's order.
				clickedPollId = UpdatePolls.listPoll.get(pos).getId();

				/* Confirmation dialog */
				CharSequence[] items = {
						getResources().getString(R.string.poll_IDontLike),
						getResources().getString(R.string.poll_IDontCare),
						getResources().getString(R.string.poll_ILike) };
				AlertDialog.Builder builderPoll = new AlertDialog.Builder(
						context);
				builderPoll.setTitle(R.string.add_a_poll_feeling);
				// Checked index -1 preselects nothing, and picking an item sends the vote at once,
				// with no confirm button.
				builderPoll.setSingleChoiceItems(items, -1,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int item) {
								// Item 0 gives score -1, item 1 gives 0, and any other index gives
								// 1.
								if (item == 0) {
									score = -1;
								} else if (item == 1) {
									score = 0;
								} else {
									score = 1;
								}
								dialogInterface = dialog;
								new AddVoteTask().execute();
							}
						});
				// With setCancelable(false) the back key does not close the dialog, so it closes
				// only through this button or the vote and abuse tasks.
				builderPoll.setCancelable(false).setPositiveButton(
						R.string.add_poll_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

				builderPoll.setNegativeButton(R.string.add_poll_report_abuse,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialogInterface = dialog;
								new AddAbusePoll().execute();
							}
						});

				AlertDialog alertDialogPoll = builderPoll.create();
				alertDialogPoll.show();
				// Consumed, so lifting the finger does not also tap the row.
				return true;
			}
		});

		// Scroll to position
		if (getArguments() != null) {
			// getInt returns 0 when the key is absent, so a bundle without "position" selects the
			// first row.
			Integer position = getArguments().getInt("position");
			if (position != null) {
				setSelection(position);
			}
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The id is also stored in UpdatePollComments.currentPollId before the comments screen is
		// started with type 8 and the first visible row.
		pollId = UpdatePolls.listPoll.get(position).getId();
		UpdatePollComments.currentPollId = pollId;
		// Go to comments
		Intent intent = new Intent(getActivity(), FragmentContentActivity.class);
		intent.putExtra("Type", 8);
		intent.putExtra("position", l.getFirstVisiblePosition());
		startActivity(intent);
	}

	/**
	 * Finishes the host only when it is a ContentActivity; under any other host this does nothing.
	 */
	public void back() {
		// Back to Home screen
		if (context instanceof ContentActivity) {
			((ContentActivity) context).finishActivity();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Same dialog as the compose menu item, given this fragment before it is shown.
	 */
	public void showDialog() {
		addPollDialogFragment = AddPollDialogFragment.newInstance();
		addPollDialogFragment.setFragment(this);
		addPollDialogFragment.show(getFragmentManager(), "dialog");
	}

	/** Scroll **/

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (lastRefreshState == false) {
			// Example: totalItemCount 50, firstVisibleItem 42 and visibleItemCount 8 give 50 >=
			// 50, so a fetch starts if more than 4000 ms have passed. A list of 40 rows or fewer
			// never fetches more.
			if (totalItemCount > 40 && !isAddingMore) {
				if (firstVisibleItem + visibleItemCount >= totalItemCount) {

					Date now = new Date();

					if (lastDateAddingMore == null
							|| now.getTime() - lastDateAddingMore.getTime() > 4 * 1000) {

						lastDateAddingMore = now;
						this.totalItem = totalItemCount;
						Toast toastPoll = Toast.makeText(context,
								R.string.add_more_poll, Toast.LENGTH_SHORT);
						toastPoll.show();
						try {
							new GetMorePolls().execute();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/** OPTIONS MENU **/

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears items already in the menu before inflating menu_forum, so only this fragment's
		// items appear.
		menu.clear();
		inflater.inflate(R.menu.menu_forum, menu);
		mOptionsMenu = menu;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: // Logo pressed
			back();
			// Each handled item returns false after acting; only unknown ids reach the superclass.
			return false;
		case R.id.menu_refresh:
			synchronize();
			return false;
		case R.id.menu_compose:
			// Create Popup Dialog
			addPollDialogFragment = AddPollDialogFragment.newInstance();
			addPollDialogFragment.setFragment(this);
			addPollDialogFragment.show(getFragmentManager(), "dialog");

			return false;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/** SYNCHRONISATION **/

	public void synchronize() {
		new GetDataTaskPoll().execute();
	}

	private class GetDataTaskPoll extends AsyncTaskNetwork<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			// Turns the refresh action item on; onPostExecute turns it off whether sync worked or
			// not.
			setRefreshActionItemState(true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Run at low priority
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			// Synchronisation avec le serveur

			try {
				UpdatePolls.synchronization(context);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// On failure a toast is shown, but the adapter is still notified so it shows whatever
			// UpdatePolls.listPoll holds.
			if (!success) {
				Toast.makeText(
						context,
						context.getResources().getString(
								R.string.error_synchronize_polls),
						Toast.LENGTH_SHORT).show();
			}
			// Update the view
			if (pollsListAdapter != null)
				pollsListAdapter.notifyDataSetChanged();

			setRefreshActionItemState(false);
		}
	}

	/** ADD INFINITE SCROLLING **/

	private class GetMorePolls extends AsyncTaskNetwork<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			setRefreshActionItemState(true);
			// Set on the UI thread before doInBackground, so scroll callbacks that follow already
			// see the fetch in progress.
			isAddingMore = true;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Run at low priority
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

			try {
				UpdatePolls.morePolls(context, totalItem);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {

			if (!success) {
				Toast toast = Toast.makeText(context, R.string.add_more_error,
						Toast.LENGTH_SHORT);
				toast.show();
			}

			// Update the view
			pollsListAdapter.notifyDataSetChanged();
			// Cleared after success and failure alike, so a failed fetch can be retried by
			// scrolling again after 4 seconds.
			isAddingMore = false;
			setRefreshActionItemState(false);
		}
	}

	/** ADD A VOTE **/

	private class AddVoteTask extends AsyncTask<Void, Void, Boolean> {
		private String error;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// An empty string means success; anything else is the message shown in a toast.
			error = UpdatePolls.addVote(context, clickedPollId, score);
			return (error.equals("")) ? true : false;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			if (!success) {
				Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
			} else {
				// If succeed, then force refreshing poll list next time
				UpdatePolls.lastUpdate = null;
			}
			// The dialog closes after success and failure alike.
			dialogInterface.cancel();
		}
	}

	/** REPORT ABUSE **/

	private class AddAbusePoll extends AsyncTask<Void, Void, Boolean> {

		private String error;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			error = UpdatePolls.addAbuse(context, clickedPollId);
			// An empty string means success; otherwise the returned text is the toast message.
			return (error.equals("")) ? true : false;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// Only a successful report closes the dialog; on failure it stays open, so the user
			// can retry or cancel.
			if (success) {
				dialogInterface.dismiss();
			} else {
				Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
