/*
 * Lists the Directory entries as the tablet navigation menu and asks the host NavDrawerActivity to
 * show the content of the chosen entry. The shown title ID and the chosen list position are kept
 * in the saved state, so after recreation the same content is shown again; on first creation the
 * entry is 0. Tapping the videos entry locks the screen to landscape, and any other entry unlocks
 * it. The list is themed from theme attributes, and the app's shared preferences are published in
 * a static field.
 */
package com.raldebex.paris.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ListView;

import com.raldebex.paris.R;
import com.raldebex.paris.activity.NavDrawerActivity;
import com.raldebex.paris.adapters.TitleListAdapter;
import com.raldebex.paris.directory.Directory;
import com.raldebex.paris.utils.OrientationUtils;

public class TitlesTabletFragment extends ListFragment {

    private ListView lv;
    /**
     * Holds a title ID, not a list position; mCurPosition holds the position.
     */
    private int mEntry = 0;
    private int mCurPosition = 0;

    public static SharedPreferences settings;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        // The static field shares these settings with other classes.
        settings = getActivity().getSharedPreferences("Paris RaldeBexPrefsFile", Context.MODE_PRIVATE);

        if (savedInstanceState != null) {
            mEntry = savedInstanceState.getInt("entry");
            mCurPosition = savedInstanceState.getInt("listPosition");
        }

        // Content is requested before the list is filled, restoring what was shown before
        // recreation.
        updateContent(mEntry);

        populateTitles();

        Resources res = getResources();

        lv = getListView();

        TypedValue tv = new TypedValue();
        // The attribute is resolved through references, so resourceId names the background
        // resource.
        getActivity().getTheme().resolveAttribute(R.attr.menu_bg, tv, true);
        lv.setBackgroundResource(tv.resourceId);

        TypedValue tvLeft = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.listDividerLeftTablet, tvLeft, true);
        TypedValue tvCenter = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.listDividerCenterTablet, tvCenter, true);
        TypedValue tvRight = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.listDividerRightTablet, tvRight, true);

        // Left, centre and right theme colours form a horizontal gradient used as a one-pixel
        // divider.
        int[] colors = {res.getColor(tvLeft.resourceId),
                res.getColor(tvCenter.resourceId),
                res.getColor(tvRight.resourceId)};

        lv.setDivider(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors));
        lv.setDividerHeight(1);

        // Single choice keeps one entry highlighted; a transparent cache colour hint keeps the themed
        // background during scrolling.
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lv.setCacheColorHint(Color.TRANSPARENT);

    }

    /**
     * Populate the titles of the menu.
     */
    public void populateTitles() {

        String[] items =
                new String[Directory.getEntryCount(getActivity())];

        // Each entry's string ID is resolved to its text in the current resources.
        for (int i = 0; i < Directory.getEntryCount(getActivity()); i++) {
            items[i] = getResources().getString(
                    Directory.getEntry(getActivity(), i).getStringID());
        }

        TitleListAdapter titleAdapter = new TitleListAdapter(getActivity());
        setListAdapter(titleAdapter);

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // Videos are shown in landscape only
        if (R.string.Videos ==
                Directory.getEntries(getActivity())[position].getStringID()) {
            OrientationUtils.lockOrientationLandscape(getActivity());
        } else {
            OrientationUtils.unlockOrientation(getActivity());
        }

        // The list position is kept for saved state, while the content is chosen by the entry's
        // title ID.
        mCurPosition = position;
        updateContent(
                Directory.getEntries(getActivity())[position].getTitleID());

    }

    /**
     * The cast means the host must be a NavDrawerActivity; any other host throws a
     * ClassCastException.
     */
    private void updateContent(int titleId) {
        mEntry = titleId;
        ((NavDrawerActivity) getActivity()).showContent(titleId);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys match the ones read back in onActivityCreated.
        outState.putInt("listPosition", mCurPosition);
        outState.putInt("entry", mEntry);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Adds the main menu items to the menu.
        inflater.inflate(R.menu.menu_main, menu);

    }

}
