package com.raldebex.paris.fragment;

import android.app.ActionBar;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.raldebex.paris.R;
import com.raldebex.paris.activity.ContentActivity;
import com.raldebex.paris.activity.NavDrawerActivity;
import com.raldebex.paris.adapters.RadioListAdapter;
import com.raldebex.paris.fragment.content.MyContentListFragment;
import com.raldebex.paris.models.Radio;
import com.raldebex.paris.service.RadioList;
import com.raldebex.paris.utils.AnalyticsUtils;

/**
 * Radio list screen: one stream at a time through a shared static MediaPlayer, with a notification
 * while it plays.
 */
public class FragmentRadio extends MyContentListFragment {

	/**
	 * Static so playback and its notification outlive this fragment instance.
	 */
	public static MediaPlayer mp;
	public static NotificationManager mNotificationManager;
	private RadioListAdapter radioListAdapter;
	private Context context;
	private ExecRadio execRadio;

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

		// Init NotificationManager
		if (RadioList.listRadio != null && RadioList.listRadio.size() > 0) {
			// Created only when radios exist; the other calls to it check for null first.
			mNotificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}

		// Google Analytics
		AnalyticsUtils.getInstance(context).trackPageView("/radios");

		// Create the adapter for the ListView
		radioListAdapter = new RadioListAdapter(context);
		setListAdapter(radioListAdapter);
	}

	private class ExecRadio extends AsyncTask<Void, Void, String[]> {

		private Radio radioInStreaming;

		@Override
		protected void onPreExecute() {
			try {
				// A new player each time; the previous one is released in onListItemClick before
				// this runs.
				mp = new MediaPlayer();

				// The radio marked loading by onListItemClick is the one to stream; if several are
				// marked, the last wins.
				for (Radio r : RadioList.listRadio) {
					if (r.isLoading()) {
						radioInStreaming = r;
					}
				}

				if (radioInStreaming != null) {
					mp.setDataSource(radioInStreaming.getLien());
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPreExecute();
		}

		@Override
		protected String[] doInBackground(Void... params) {

			try {
				// Marks only the matching name as loading. If no radio was marked,
				// radioInStreaming is null and the exception is caught here.
				for (int i = 0; i < RadioList.listRadio.size(); i++) {
					if (!RadioList.listRadio.get(i).getNom()
							.equals(radioInStreaming.getNom())) {
						RadioList.listRadio.get(i).setLoading(false);
					}
					// Start just the clicked radio
					else {
						RadioList.listRadio.get(i).setLoading(true);
					}
				}

				// prepare() blocks while the stream connects, which is why it runs in the
				// background.
				mp.prepare();
				mp.start();

			} catch (Exception e) {
				e.printStackTrace();
				// Nothing plays: no radio is left loading or marked as playing.
				if (radioInStreaming != null) {
					radioInStreaming.setLoading(false);
				}
				radioInStreaming = null;
				if (mNotificationManager != null) {
					mNotificationManager.cancelAll();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			// After a failure radioInStreaming is null: no notification, and the list is refreshed.
			if (radioInStreaming != null) {
				radioInStreaming.setLoading(false);
				radioInStreaming.setEnEcoute(true);
				// NOTIFICATION
				int icon = R.drawable.icon_club; // icon from resources
				CharSequence tickerText = radioInStreaming.getNom(); // ticker-text
				long when = System.currentTimeMillis(); // notification time
				CharSequence contentTitle = "Paris Foot News"; // expanded
																// message title
				CharSequence contentText = radioInStreaming.getNom(); // expanded
																		// message
																		// text

				// Open the hosting activity
				Intent notificationIntent;
				if (FragmentRadio.this.context instanceof ContentActivity) {
					notificationIntent = new Intent(FragmentRadio.this.context,
							ContentActivity.class);
				} else {
					notificationIntent = new Intent(FragmentRadio.this.context,
							NavDrawerActivity.class);
				}
				// The "RADIO" action lets the opened activity recognise it was launched from this
				// notification.
				notificationIntent.setAction("RADIO");
				PendingIntent contentIntent = PendingIntent.getActivity(
						FragmentRadio.this.context, 0, notificationIntent, 0);

				// Add icon & intent
				NotificationCompat.Builder builder = new NotificationCompat.Builder(
						FragmentRadio.this.context);
				Notification notification = builder
						.setContentIntent(contentIntent)
						.setSmallIcon(icon)
						.setTicker(tickerText)
						.setWhen(when)
						.setContentTitle(contentTitle)
						.setContentText(contentText)
						.build();

				// Start notification
				mNotificationManager.notify(1, notification);
			}
			// Refresh view
			radioListAdapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}

	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Ignores clicks beyond the radio list.
		if (RadioList.listRadio != null
				&& RadioList.listRadio.size() > position) {
			try {
				// First stop streaming: release works in any state, even while preparing or after
				// a failure, and frees the player
				if (mp != null) {
					mp.release();
				}

				// Then cancel notification
				if (mNotificationManager != null) {
					mNotificationManager.cancelAll();
				}

				// Then cancel exec
				if (execRadio != null) {
					execRadio.cancel(true);
				}

				// Clean icons / disable progress bars
				for (int i = 0; i < lv.getChildCount(); i++) {
					((ImageView) lv.getChildAt(i).findViewById(
							R.id.image_sound)).setImageDrawable(null);
					((ProgressBar) lv.getChildAt(i).findViewById(
							R.id.progressbar_radio))
							.setVisibility(View.GONE);
				}

				// Clicked radio already playing or loading: just reset states
				if (RadioList.listRadio.get(position).isEnEcoute()
						|| RadioList.listRadio.get(position).isLoading()) {
					// Every radio is reset, on screen or not.
					for (int i = 0; i < RadioList.listRadio.size(); i++) {
						RadioList.listRadio.get(i).setEnEcoute(false);
						RadioList.listRadio.get(i).setLoading(false);
					}
				}

				// Nouveau streaming
				else {
					for (int i = 0; i < RadioList.listRadio.size(); i++) {
						RadioList.listRadio.get(i).setEnEcoute(false);
						RadioList.listRadio.get(i).setLoading(false);
					}
					try {
						RadioList.listRadio.get(position).setLoading(true);
						radioListAdapter.notifyDataSetChanged();

						// Play the new radio
						execRadio = new ExecRadio();
						execRadio.execute();

					} catch (Exception e) {
						// Force to stop notification
						if (mNotificationManager != null) {
							mNotificationManager.cancelAll();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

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

	/** OPTIONS MENU **/

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: // Logo pressed
			back();
			return false;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
