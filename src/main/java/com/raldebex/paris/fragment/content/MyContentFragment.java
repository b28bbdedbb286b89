package com.raldebex.paris.fragment.content;

import android.app.Fragment;
import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import com.raldebex.paris.R;

/**
 * Base of the content fragments shown by the activities.
 */
public abstract class MyContentFragment extends Fragment {

    /**
     * The host activity; each subclass sets it itself before use.
     */
    protected Context context;

    /**
     * The options menu, kept by subclasses in onCreateOptionsMenu; null until then.
     */
    protected Menu mOptionsMenu;

    /**
     * Leaves this content (home key of the host activity).
     */
    public abstract void back();

    /**
     * While refreshing, the refresh item of the menu shows a progress wheel instead of its title.
     */
    public void setRefreshActionItemState(Boolean refreshing) {
        showRefresh(mOptionsMenu, refreshing);
    }

    /**
     * Puts the progress view on the menu's refresh item, or takes it off; nothing without a menu
     * or item. Shared with MyContentListFragment.
     */
    static void showRefresh(Menu menu, Boolean refreshing) {
        MenuItem refreshItem = menu == null ? null : menu.findItem(R.id.menu_refresh);
        if (refreshItem != null && refreshing) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
        } else if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
    }
}
