/*
 * Checks the first launch from the launcher intent. The language dialog lists five languages, and
 * picking the third stores French. The drawer then offers eleven entries, with news shown first
 * and the table behind entry 3.
 */
package com.raldebex.paris;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.raldebex.paris.activity.NavDrawerActivity;
import com.raldebex.paris.fragment.FragmentRss;
import com.raldebex.paris.fragment.FragmentTable;
import com.raldebex.paris.fragment.TitlesTabletFragment;
import com.raldebex.paris.utils.Util;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppTest {

    @Test
    public void firstLaunchAsksLanguageThenShowsMenuAndNews() {
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        NavDrawerActivity activity = Robolectric.buildActivity(NavDrawerActivity.class, intent).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        ListView languages = dialog.getListView();
        assertEquals(5, languages.getCount());
        // Position 2 is the third entry; idle lets the choice be applied before the stored
        // language is read back.
        languages.performItemClick(languages.getChildAt(2), 2, 2);
        idle();
        assertEquals("fra", Util.getLanguage(context()));
        ListView menu = ((TitlesTabletFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.left_drawer)).getListView();
        assertEquals(11, menu.getCount());
        assertTrue(content(activity) instanceof FragmentRss);
        assertTrue(choose(activity, 3) instanceof FragmentTable);
    }
}
