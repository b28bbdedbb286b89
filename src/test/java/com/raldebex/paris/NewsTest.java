/*
 * Covers the news feed: the first page in the chosen language, refresh, a failed feed callback,
 * paging on scroll, the stored fallback when no sync is due, opening an article and its link, and
 * filtering by source. UpdateRss's static state is reset through its init method before each test,
 * and the current article is cleared. news() waits until the first page shows at least ten rows;
 * tests then compare rendered rows with UpdateRss.getRssList().
 */
package com.raldebex.paris;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;
import com.raldebex.paris.activity.BrowserActivity;
import com.raldebex.paris.activity.FragmentContentActivity;
import com.raldebex.paris.activity.NavDrawerActivity;
import com.raldebex.paris.database.DataProvider;
import com.raldebex.paris.fragment.FragmentRss;
import com.raldebex.paris.models.RssItem;
import com.raldebex.paris.service.UpdateRss;
import com.raldebex.paris.utils.Util;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class NewsTest extends AppTest {

    @Before
    public void reset() {
        UpdateRss.init();
        UpdateRss.currentArticle = null;
    }

    private FragmentRss news(NavDrawerActivity activity) {
        FragmentRss rss = (FragmentRss) content(activity);
        waitFor(() -> rss.getListAdapter().getCount() >= 10);
        return rss;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsPageOneInLanguageRefreshAndScrollAddPageTwo() throws Exception {
        // French is chosen, so every item must come from one of the two French sites.
        NavDrawerActivity activity = launch("fra");
        FragmentRss rss = news(activity);
        List<String> french = Arrays.asList("Le Journal du Parc", "Foot Matin");
        // The first page holds exactly ten items.
        assertEquals(10, UpdateRss.getRssList().size());
        for (RssItem item : UpdateRss.getRssList()) assertTrue(item.getSite(), french.contains(item.getSite()));
        RssItem first = UpdateRss.getRssList().get(0);
        View row = rss.getListAdapter().getView(0, null, rss.getListView());
        assertEquals(first.getTitle(), text(row, R.id.list_rss_title));
        assertEquals(first.getSite() + " - " + first.getDisplayDate(), text(row, R.id.list_rss_info));
        ImageView image = (ImageView) row.findViewById(R.id.ImageViewRss);
        // Images load in the background, so the test waits until the drawable is set.
        waitFor(() -> image.getDrawable() != null);
        // the action bar shows the refresh item's word
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_refresh).getIcon());

        // Clearing the static list first proves the refresh reloads it to ten items.
        UpdateRss.getRssList().clear();
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        waitFor(() -> UpdateRss.getRssList().size() == 10);
        // a failed request (no network, a server error) gives no XML: the wheel stops, the list stays
        rss.setRefreshActionItemState(true);
        rss.callbackRss("http://feeds.example/selfoss/rss/psg-fra-1.xml", null, new AjaxStatus());
        // No action view on the refresh item means the progress wheel stopped.
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_refresh).getActionView());
        assertEquals(10, UpdateRss.getRssList().size());

        // First visible 5 plus 5 visible reaches the total of 10, so the last row is on screen and
        // the next page is requested.
        rss.onScroll(rss.getListView(), 5, 5, 10);
        waitFor(() -> rss.getListAdapter().getCount() > 10);
        for (RssItem item : UpdateRss.getRssList()) assertTrue(french.contains(item.getSite()));
        // Item 10, the first of page two, is older than item 9, the last of page one.
        assertTrue(UpdateRss.getRssList().get(10).getPubDate().before(UpdateRss.getRssList().get(9).getPubDate()));
    }

    @Test
    public void storedNewsShownWhenNoSyncIsDue() {
        String title = "Stored " + System.nanoTime();
        // The row is written straight to the database, and a sync time of now makes no sync due,
        // so exactly this one stored row is shown.
        context().getContentResolver().insert(DataProvider.URI_RSS, DataProvider.addRss(
                new RssItem(title, "Text", new Date(), "http://feeds.example/s.html", "Paris Daily", null)));
        UpdateRss.lastUpdate = new Date();
        FragmentRss rss = (FragmentRss) content(launch("eng"));
        waitFor(() -> rss.getListAdapter().getCount() == 1);
        assertEquals(title, text(rss.getListAdapter().getView(0, null, rss.getListView()), R.id.list_rss_title));
    }

    @Test
    public void tapOpensArticleThatOpensItsLink() {
        NavDrawerActivity activity = launch("eng");
        ListView list = news(activity).getListView();
        list.performItemClick(list.getChildAt(2), 2, 2);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FragmentContentActivity.class.getName(), intent.getComponent().getClassName());
        // Type 1 is what the content activity turns into the article view.
        assertEquals(1, intent.getIntExtra("Type", 0));

        RssItem item = UpdateRss.getRssList().get(2);
        Activity article = Robolectric.buildActivity(FragmentContentActivity.class, intent).setup().get();
        View view = article.getFragmentManager().findFragmentById(R.id.fragment_container).getView();
        assertEquals(item.getTitle(), text(view, R.id.article_title));
        assertEquals(item.getSite() + " - " + item.getDisplayDate(), text(view, R.id.article_site_date));
        String description = text(view, R.id.article_description);
        // The description must be non-empty and hold no "<", so no HTML tags remain.
        assertTrue(description, description.length() > 0 && !description.contains("<"));
        // A down and an up at the same point 50 ms apart make one tap on the article view.
        long t = SystemClock.uptimeMillis(); // a tap, as the finger gives it (the scroll view makes no clicks)
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 60, 60, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 60, 60, 0));
        idle();
        Intent browser = shadowOf(article).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        // The browser activity gets the article's link in its "link" extra.
        assertEquals(item.getLink(), browser.getStringExtra("link"));
    }

    @Test
    public void untickedSourceIsGoneAfterClosingSources() {
        NavDrawerActivity activity = launch("eng");
        FragmentRss rss = news(activity);
        AlertDialog dialog = sources(activity);
        ListView sources = dialog.getListView();
        // The dialog lists two sources, both ticked at first.
        assertEquals(2, sources.getCount());
        CheckBox wire = null;
        for (int i = 0; i < sources.getChildCount(); i++) {
            CheckBox box = (CheckBox) sources.getChildAt(i).findViewById(R.id.idCbx);
            assertTrue(box.isChecked());
            if (box.getText().toString().equals("Football Wire")) wire = box;
        }
        wire.performClick();
        // The default "1" in the read means the "0" must really have been written under the
        // source's name.
        assertEquals("0", Util.getSharedPreferences(context()).getString("Football Wire", "1"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the positive button the list reloads with fewer than ten rows, all from the
        // remaining source.
        waitFor(() -> rss.getListAdapter().getCount() < 10);
        for (int i = 0; i < rss.getListAdapter().getCount(); i++)
            assertEquals("Paris Daily", ((RssItem) rss.getListAdapter().getItem(i)).getSite());
    }
}
