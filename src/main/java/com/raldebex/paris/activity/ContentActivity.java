/*
 * Hosts one content fragment, chosen from the intent by NavDrawerActivity.createContent, under an
 * up button. Fragments can show or hide its progress bar, and finish() hides and clears the static
 * video controller that setmMedia registers.
 */
package com.raldebex.paris.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;

import com.raldebex.paris.R;
import com.raldebex.paris.fragment.FragmentVideo;

/**
 * Shows one content (extra "titleId", or the radio for action "RADIO") on its own screen.
 */
public class ContentActivity extends Activity {

	/**
	 * Controller of the video shown here, hidden when the activity finishes.
	 */
	private static MediaController mMedia;

	/**
	 * The field is static, so the controller outlives any one instance until finish() clears it.
	 */
	public static void setmMedia(MediaController media) {
		mMedia = media;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_content);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// On recreation the fragment manager restores the fragment itself, so only a fresh start
		// adds one. Action RADIO gives title 7, the radio. A missing titleId gives 0, which
		// createContent turns into the news.
		if (savedInstanceState == null) {
			int titleId = "RADIO".equals(getIntent().getAction()) ? 7 : getIntent().getIntExtra("titleId", 0);
			getFragmentManager().beginTransaction()
					.replace(R.id.content_frame, NavDrawerActivity.createContent(this, titleId)).commit();
		}
	}

	public void finishActivity() {
		finish();
	}

	@Override
	public void finish() {
		if (mMedia != null) mMedia.hide();
		mMedia = null;
		super.finish();
	}

	public void setProgressBar(Boolean visible) {
		findViewById(R.id.progress_bar).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Fragment fragment = getFragmentManager().findFragmentById(R.id.content_frame);
		// Only a video fragment reacts; true means the new orientation is portrait.
		if (fragment instanceof FragmentVideo)
			((FragmentVideo) fragment).changeOrientation(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
	}
}
