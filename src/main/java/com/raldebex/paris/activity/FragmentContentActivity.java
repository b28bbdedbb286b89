package com.raldebex.paris.activity;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import com.raldebex.paris.R;
import com.raldebex.paris.fragment.FragmentArticle;
import com.raldebex.paris.fragment.FragmentMatchDetails;
import com.raldebex.paris.fragment.FragmentPollComments;
import com.raldebex.paris.service.UpdateRss;

/**
 * Detail screens by extra "Type": 1 the news article at "position", 4 the details of
 * UpdateMatch.currentMatch, 8 the comments of UpdatePollComments.currentPollId ("position" is the
 * polls list position to go back to). The home button is left to the fragment (back()).
 */
public class FragmentContentActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment_content);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		if (savedInstanceState != null) return;

		int position = getIntent().getIntExtra("position", 0);
		Fragment fragment;
		switch (getIntent().getIntExtra("Type", 0)) {
		case 1:
			UpdateRss.currentArticle = UpdateRss.getRssList().get(position);
			fragment = new FragmentArticle();
			break;
		case 4:
			fragment = new FragmentMatchDetails();
			break;
		case 8:
			fragment = new FragmentPollComments();
			Bundle args = new Bundle();
			args.putInt("position", position);
			fragment.setArguments(args);
			break;
		default:
			finish();
			return;
		}
		getFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
	}
}
