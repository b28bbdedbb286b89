package com.raldebex.paris.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;

import com.raldebex.paris.R;
import com.raldebex.paris.fragment.FragmentCalendar;
import com.raldebex.paris.fragment.FragmentCommunity;
import com.raldebex.paris.fragment.FragmentListVideos;
import com.raldebex.paris.fragment.FragmentPolls;
import com.raldebex.paris.fragment.FragmentRadio;
import com.raldebex.paris.fragment.FragmentRss;
import com.raldebex.paris.fragment.FragmentSettings;
import com.raldebex.paris.fragment.FragmentTable;
import com.raldebex.paris.fragment.FragmentTwitter;
import com.raldebex.paris.fragment.FragmentVideo;
import com.raldebex.paris.fragment.FragmentVideoPager;
import com.raldebex.paris.fragment.TitlesTabletFragment;
import com.raldebex.paris.service.RadioList;
import com.raldebex.paris.service.UpdateRss;
import com.raldebex.paris.service.UpdateVideo;
import com.raldebex.paris.utils.AsyncTaskNetwork;
import com.raldebex.paris.utils.Util;

/**
 * Main screen: the menu (TitlesTabletFragment) in a drawer and the chosen content beside it. On the
 * first run the language is asked before the menu is added; the menu then shows the news.
 */
public class NavDrawerActivity extends FragmentActivity {

	private DrawerLayout mDrawerLayout;
	private View mDrawer;

	/**
	 * The one title id -> content mapping (ids of Directory's entries; 9 is the current video).
	 */
	public static Fragment createContent(final Context context, int titleId) {
		switch (titleId) {
		case 1: return FragmentCalendar.newInstance(FragmentCalendar.TAB_RESULTS);
		case 2: return FragmentCalendar.newInstance(FragmentCalendar.TAB_FIXTURES);
		case 3: return new FragmentTable();
		case 4: return new FragmentTwitter();
		case 5: return new FragmentCommunity();
		case 6: return new FragmentPolls();
		case 7:
			RadioList.init(context);
			return new FragmentRadio();
		case 8: return new FragmentVideoPager();
		case 9: return new FragmentVideo();
		case 10:
			// Nothing else fills the video table: synchronize it, then reload the list
			final FragmentListVideos clips = FragmentListVideos.newInstance(context, "club");
			new AsyncTaskNetwork<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						UpdateVideo.synchronization(context, "club");
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					// Only while its list is on screen
					if (clips.getView() != null) clips.updateList();
				}
			}.execute();
			return clips;
		case 11: return new FragmentSettings();
		default: return new FragmentRss();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nav_drawer);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawer = findViewById(R.id.left_drawer);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		if (!"".equals(Util.getSharedPreferences(this).getString("LANGUAGE", ""))) {
			addMenu();
			return;
		}
		final String[] codes = {"eng", "esp", "fra", "ita", "deu"};
		// FragmentSettings' order
		String[] names = {getString(R.string.lang_english), getString(R.string.lang_spanish),
				getString(R.string.lang_french), getString(R.string.lang_italian), getString(R.string.lang_deutsch)};
		new AlertDialog.Builder(this).setTitle(R.string.choose_language).setCancelable(false)
				.setSingleChoiceItems(names, -1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Util.getSharedPreferences(NavDrawerActivity.this).edit().putString("LANGUAGE", codes[which]).commit();
						// The news and sources held in memory belong to the former language
						UpdateRss.init();
						dialog.dismiss();
						addMenu();
					}
				}).show();
	}

	/**
	 * Adds the menu once; it shows its entry (the news at first) when its activity is created.
	 */
	private void addMenu() {
		if (getSupportFragmentManager().findFragmentById(R.id.left_drawer) == null)
			getSupportFragmentManager().beginTransaction().add(R.id.left_drawer, new TitlesTabletFragment()).commit();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The radio notification reopens the radio (after the menu has shown its entry)
		if (savedInstanceState == null && "RADIO".equals(getIntent().getAction())) showContent(7);
	}

	/**
	 * Shows the content of a title id and closes the drawer.
	 */
	public void showContent(int titleId) {
		// The calendar's tabs belong to it only
		getActionBar().removeAllTabs();
		getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		getFragmentManager().beginTransaction().replace(R.id.content_frame, createContent(this, titleId)).commit();
		mDrawerLayout.closeDrawer(mDrawer);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != android.R.id.home) return super.onOptionsItemSelected(item);
		if (mDrawerLayout.isDrawerOpen(mDrawer)) mDrawerLayout.closeDrawer(mDrawer);
		else mDrawerLayout.openDrawer(mDrawer);
		return true;
	}

	@Override
	public void onBackPressed() {
		// A full-screen web video is left first
		if (FragmentVideoPager.webChromeClient != null && FragmentVideoPager.webChromeClient.onBackPressed()) return;
		super.onBackPressed();
	}
}
