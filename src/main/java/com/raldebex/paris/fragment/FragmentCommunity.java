/*
 * Shows the community message list, backed by UpdateCommunity.listCommunity through a
 * CommunityListAdapter. When the activity is created, it records a page view, loads the stored
 * list, and synchronizes over the network if UpdateCommunity says a sync is needed. Tapping a row
 * opens its link, and a long press asks whether to report the message as abuse. Scrolling to the
 * end of a list longer than 40 items fetches more, and the compose menu item opens
 * AddCommunityDialogFragment. The background tasks change UpdateCommunity's list and then call
 * notifyDataSetChanged. Row positions index listCommunity directly, so the adapter must show that
 * list in the same order.
 */
package com.raldebex.paris.fragment;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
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
import com.raldebex.paris.adapters.CommunityListAdapter;
import com.raldebex.paris.fragment.content.MyContentListFragment;
import com.raldebex.paris.models.Community;
import com.raldebex.paris.service.UpdateCommunity;
import com.raldebex.paris.utils.AnalyticsUtils;
import com.raldebex.paris.utils.AsyncTaskNetwork;

import java.util.Date;

public class FragmentCommunity extends MyContentListFragment implements AbsListView.OnScrollListener {

	private CommunityListAdapter communityListAdapter;
	private Context context;

	/**
	 * Id of the long-pressed message, set on the UI thread and read by AddAbuseCommunity in the
	 * background.
	 */
	private String clickedMessageId;
	/**
	 * Static; holds the dialog whose confirm button was pressed so the abuse task can dismiss it
	 * after a successful send.
	 */
	private static DialogInterface dialogInterface;

	private AddCommunityDialogFragment addCommunityDialogFragment;
	/**
	 * True while GetMoreCommunity runs, so onScroll cannot start a second fetch.
	 */
	private boolean isAddingMore = false;

	/**
	 * Time of the last load-more trigger, used to ignore further triggers within 4000 ms.
	 */
	private Date lastDateAddingMore;
	/**
	 * The item count at the moment a load-more was triggered, which is passed to moreCommunity.
	 */
	private int totalItem;
	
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
		context = getActivity();
		
		ActionBar actionbar = getActivity().getActionBar();
		if(actionbar!=null)
			actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		
		// Add menu
		setHasOptionsMenu(true);

		// Scroll events drive the load-more logic in onScroll.
		this.getListView().setOnScrollListener(this);

		// Track statistics
		AnalyticsUtils.getInstance(this.context).trackPageView("/community");
		communityListAdapter = new CommunityListAdapter(this.context);
		setListAdapter(communityListAdapter);

		// Create lists
		try {
			// A failure to load the stored list is shown as a toast with the exception message,
			// and setup continues.
			UpdateCommunity.getList(context);
		} catch (Exception e){
			e.printStackTrace();
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
		
		// Verify if there is a need of synchronization
		if(UpdateCommunity.needSynchronization(this.context)){
			synchronize();
		}
		
		lv = getListView();
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The row position is used directly as an index into listCommunity.
				clickedMessageId = UpdateCommunity.listCommunity.get(position).getId();
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(getResources().getString(R.string.abuse_message))
						.setCancelable(false)
						.setPositiveButton(getResources().getString(R.string.abuse_ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialogInterface = dialog;
										// The dialog is stored before the task starts, so
										// onPostExecute can dismiss it.
										new AddAbuseCommunity().execute();
									}
								});
				builder.setNegativeButton(getResources().getString(R.string.abuse_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
				// Consumed, so lifting the finger does not also tap the row and open its link.
				return true;
			}
		});

	}

	// When set, reaching the end of the list does not load more items
	public boolean lastRefreshState = false;
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Community item to display
		Community c = UpdateCommunity.listCommunity.get(position);
		
		// Open the link if there is one
		try {
			// A message without a link does nothing when tapped.
			if (c.getLink()!=null) {
				String url = c.getLink();
				Intent defineIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(url));
				// The view intent is wrapped in a PendingIntent and sent right away; a
				// CanceledException is only printed.
				PendingIntent pendingIntent = PendingIntent.getActivity(context,
						0, defineIntent, 0);
				pendingIntent.send();
			}
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}

	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	// Override app icon
	@Override
	public void back(){
		// Finishes the activity only when it is a ContentActivity.
		if (this.context instanceof ContentActivity)
			((ContentActivity) context).finishActivity();
	}

	// Show the dialog in order to add a community
	public void showDialog() {
        // Create an instance of the dialog fragment and show it
		addCommunityDialogFragment = AddCommunityDialogFragment.newInstance();
		// The static target must be set before show, so the dialog can reach this list after a
		// post.
		AddCommunityDialogFragment.setFragment(this);
		addCommunityDialogFragment.show(getFragmentManager(), "dialog");
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Get more data
		if (!lastRefreshState && totalItemCount > 40 && !isAddingMore
				&& (firstVisibleItem + visibleItemCount) >= totalItemCount) {
			// A load-more starts only when lastRefreshState is false, there are more than 40
			// items, no fetch is running, and the last visible row reaches the end. With 50 items,
			// first visible 42 and 8 visible, 42+8=50 ≥ 50 triggers it; with first visible 41, 49
			// does not.
			Date currentDate = new Date();
			//to avoid to reload every second :-)
			if (lastDateAddingMore == null
					|| currentDate.getTime() - lastDateAddingMore.getTime() > 4000) {
				// Throttle: a trigger 3000 ms after the previous one is ignored, while one 4001 ms
				// after it proceeds.
				lastDateAddingMore = currentDate;
				totalItem = totalItemCount;
				Toast toastCommunity = Toast.makeText(context,
						R.string.add_more_community, Toast.LENGTH_SHORT);
				toastCommunity.show();
				try {
					// An exception from starting the task is only printed, and the list stays as
					// it is.
					new GetMoreCommunity().execute();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	// Synchronize
	private class GetDataTaskCommunity extends AsyncTaskNetwork<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			// The refresh indicator is turned on here and turned off in onPostExecute after both
			// outcomes.
			setRefreshActionItemState(true);
		}

		@Override
		protected Boolean doInBackground(Void... urls) {
			// Run with low priority
    		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			try {
				// Any exception becomes a false result, which shows the synchronization error
				// toast.
				UpdateCommunity.synchronization(context);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

	    @Override
		protected void onPostExecute(Boolean result) {
	    	if(!result)
    			Toast.makeText(context, context.getResources().getString(R.string.error_synchronize_community), Toast.LENGTH_SHORT).show();
	    	
			// The list redraws from the updated listCommunity even when the sync failed.
			if(communityListAdapter!=null)
				communityListAdapter.notifyDataSetChanged();
    		setRefreshActionItemState(false);
		}
	}

	// Get more
	private class GetMoreCommunity extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			setRefreshActionItemState(true);
			// The flag is set on the UI thread before the background work starts, so the scroll
			// events that follow see it at once.
			isAddingMore = true;
		}

		@Override
		protected Boolean doInBackground(Void... urls) {
			// Run with low priority
    		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			try {
				// totalItem is the count saved when the scroll trigger fired.
				UpdateCommunity.moreCommunity(context, totalItem);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

	    @Override
		protected void onPostExecute(Boolean result) {
    		if(!result){
		    	Toast toastCommunity = Toast.makeText(context, R.string.add_more_error, Toast.LENGTH_SHORT);
		    	toastCommunity.show();
    		}
    		
    		communityListAdapter.notifyDataSetChanged();
			// The flag is cleared after both outcomes, so a later scroll can fetch again.
			isAddingMore = false;
			setRefreshActionItemState(false);
		}
	}

	// Create Menu
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		inflater.inflate(R.menu.menu_forum, menu);
		mOptionsMenu = menu;
	}

	// Always display Menu
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
	}

	// Menu interaction management
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items return false; unknown ids go to the superclass.
		switch (item.getItemId()) {
		case android.R.id.home:
			back();
			break;
			
		case R.id.menu_refresh:
			synchronize();
			break;
			
		case R.id.menu_compose:
			// Create an instance of the dialog fragment and show it
			addCommunityDialogFragment = AddCommunityDialogFragment.newInstance() ;
			// The static target is set before show, as in showDialog.
			AddCommunityDialogFragment.setFragment(this);
			addCommunityDialogFragment.show(getFragmentManager(), "dialog");
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return false;
	}
	
	/**
	 * Shared entry point for the initial sync and the refresh item; each call starts a new task.
	 */
	public void synchronize(){
		new GetDataTaskCommunity().execute();
	}
	
	
	// Add abuse
	private class AddAbuseCommunity extends AsyncTask<Void, Void, Boolean>  {
		private String error;
		private String deviceId = null;

		@Override
		protected void onPreExecute() {
			try {
				TelephonyManager mngr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
				// Any failure to read the device ID leaves it null, and the report is still sent.
				deviceId = mngr.getDeviceId();
			} catch (Exception e) {
				deviceId = null;
			}
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// Send the abuse
			error = UpdateCommunity.addAbuse(context, clickedMessageId, deviceId);
			// An empty string from addAbuse means success; anything else is the message shown as a
			// toast.
			return error.equals("") ? true : false;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// Close the dialog or show the error
			if (success) {
				// dialogInterface was set by the confirm button just before this task started.
				dialogInterface.dismiss();
			} else {
				Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
			}
		}
	}

}
