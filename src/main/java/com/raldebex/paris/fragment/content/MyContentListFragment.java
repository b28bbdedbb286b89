package com.raldebex.paris.fragment.content;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

/**
 * Base of the list contents shown by the activities.
 */
public abstract class MyContentListFragment extends ListFragment {

    /**
     * The options menu, kept by subclasses in onCreateOptionsMenu; null until then.
     */
    protected Menu mOptionsMenu;

    /**
     * The list view, set as soon as it exists.
     */
    protected ListView lv;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lv = getListView();
    }

    /**
     * Leaves this content (home key of the host activity).
     */
    public abstract void back();

    /**
     * While refreshing, the refresh item of the menu shows a progress wheel instead of its title.
     */
    public void setRefreshActionItemState(Boolean refreshing) {
        MyContentFragment.showRefresh(mOptionsMenu, refreshing);
    }
}
