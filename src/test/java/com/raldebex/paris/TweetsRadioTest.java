/*
 * Covers the tweets screen and the radio screen, whose static state in UpdateTwitter, RadioList
 * and FragmentRadio is cleared before each test. The tweet test inserts a stored tweet through
 * DataProvider and shows it while no update is due. It then refreshes from the server, follows
 * links, checks newest-first order and loads more on scrolling to the end. The radio tests
 * register streams with Robolectric's shadow MediaPlayer, tap a station to start it with its
 * notification and tap again to stop it. They also cover a stream that fails to open and a station
 * reached only by scrolling.
 */
package com.raldebex.paris;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.raldebex.paris.activity.ContentActivity;
import com.raldebex.paris.activity.NavDrawerActivity;
import com.raldebex.paris.database.DataProvider;
import com.raldebex.paris.fragment.FragmentRadio;
import com.raldebex.paris.fragment.FragmentTwitter;
import com.raldebex.paris.models.Radio;
import com.raldebex.paris.models.Tweet;
import com.raldebex.paris.service.RadioList;
import com.raldebex.paris.service.UpdateTwitter;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class TweetsRadioTest extends AppTest {

    /**
     * These static fields outlive a test in the same JVM, so a list, player or notification
     * manager left from one test would carry into the next.
     */
    @Before
    public void reset() {
        UpdateTwitter.listTweets = null;
        UpdateTwitter.lastUpdate = null;
        RadioList.listRadio = null;
        FragmentRadio.mp = null;
        FragmentRadio.mNotificationManager = null;
    }

    @Test
    public void twitterShowsStoredThenServerTweetsGrowsOnScrollAndOpensLinks() {
        // System.nanoTime makes the text unique, so the row found is the one just inserted and not
        // one stored by an earlier run.
        String text = "Stored tweet " + System.nanoTime() + " see http://feeds.example/t.html now";
        context().getContentResolver().insert(DataProvider.URI_TWITTER,
                DataProvider.addTweet(new Tweet("Stored", text, new Date())));
        NavDrawerActivity activity = launch("eng");
        UpdateTwitter.lastUpdate = new Date(); // not due: the stored tweets only
        FragmentTwitter twitter = (FragmentTwitter) choose(activity, 4);
        ListView list = twitter.getListView();
        // Only the stored tweet is shown, proving nothing was fetched while the update is not due.
        assertEquals(1, list.getCount());
        View row = list.getChildAt(0);
        assertEquals("Stored", ((TextView) row.findViewById(R.id.list_tweet_title)).getText().toString());
        assertEquals(text, ((TextView) row.findViewById(R.id.list_tweet_description)).getText().toString());
        // The info line is the tweet's date in the short day-and-time pattern, for instance "Sat
        // 20:45".
        assertEquals(new SimpleDateFormat("E HH:mm").format(UpdateTwitter.listTweets.get(0).getDate()),
                ((TextView) row.findViewById(R.id.list_tweet_info)).getText().toString());
        // Tapping a tweet opens the link found in its text as the data of the started activity's
        // intent.
        list.performItemClick(row, 0, 0);
        idle();
        assertEquals("http://feeds.example/t.html", shadowOf(activity).getNextStartedActivity().getDataString());

        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // The refresh fetches server tweets and must bring the list to at least twenty rows.
        waitFor(() -> list.getCount() >= 20);
        List<Tweet> tweets = UpdateTwitter.listTweets;
        // a served tweet with a link opens it, one without opens nothing
        int report = 0, plain = 0;
        while (!tweets.get(report).getText().startsWith("Match report")) report++;
        while (tweets.get(plain).getText().contains("http")) plain++;
        // Both taps are made before idle; the first started activity must come from the report,
        // and the plain tweet must add none, so the second poll returns null.
        list.performItemClick(null, report, report);
        list.performItemClick(null, plain, plain);
        idle();
        // The greedy pattern removes everything up to the last space and keeps the last word:
        // "Match report a b" gives "b".
        String link = tweets.get(report).getText().replaceFirst(".* ", "");
        assertEquals(link, shadowOf(activity).getNextStartedActivity().getDataString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // No date may be later than the one above it, so the list runs newest first, with equal
        // dates allowed.
        for (int i = 1; i < tweets.size(); i++)
            assertFalse(tweets.get(i).getDate().after(tweets.get(i - 1).getDate()));
        int shown = list.getCount();
        // Selecting the last row scrolls to the end, which makes the screen fetch an older page;
        // the check after it keeps the newest-first order across the join.
        list.setSelection(shown - 1);
        waitFor(() -> list.getCount() > shown);
        tweets = UpdateTwitter.listTweets;
        assertFalse(tweets.get(shown).getDate().after(tweets.get(shown - 1).getDate()));
    }

    @Test
    public void radioPlaysAStationWithItsNotificationAndStopsOnSecondTap() {
        NavDrawerActivity activity = launch("eng");
        String[] links = context().getResources().getStringArray(R.array.radio_links);
        // Each stream link gets a known duration of 60000 ms and a preparation delay of 0, so
        // preparing it can complete under the shadow player.
        for (String link : links)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(link), new ShadowMediaPlayer.MediaInfo(60000, 0));
        FragmentRadio radio = (FragmentRadio) choose(activity, 7);
        ListView list = radio.getListView();
        assertEquals(links.length, list.getCount());
        assertEquals(context().getResources().getStringArray(R.array.radio_names)[1],
                ((TextView) list.getChildAt(1).findViewById(R.id.item_radio_name)).getText().toString());
        // The Radio object is held directly because its loading and listening flags are what the
        // taps change.
        Radio station = RadioList.listRadio.get(1);
        list.performItemClick(list.getChildAt(1), 1, 1);
        // The tap marks the station as loading at once, before the stream is ready.
        assertTrue(station.isLoading());
        // the next frame, before the stream answers
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        // Measuring and laying out the list again rebinds its rows, so the progress bar shows the
        // loading state without waiting for the stream.
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.progressbar_radio).getVisibility());
        waitFor(() -> station.isEnEcoute());
        idle();
        assertTrue(FragmentRadio.mp.isPlaying());
        // A playing station shows a sound image in its row, which is removed again when it stops.
        assertNotNull(((ImageView) list.getChildAt(1).findViewById(R.id.image_sound)).getDrawable());
        NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        // The notification opens an intent with the action RADIO, and both the main activity and
        // ContentActivity must map that action to the radio screen.
        Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals("RADIO", open.getAction());
        assertTrue(content(Robolectric.buildActivity(NavDrawerActivity.class, open).setup().get()) instanceof FragmentRadio);
        assertTrue(content(Robolectric.buildActivity(ContentActivity.class, new Intent("RADIO")).setup().get()) instanceof FragmentRadio);

        // A second tap on the playing station stops it, clears both flags, stops the player and
        // removes its notification.
        list.performItemClick(list.getChildAt(1), 1, 1);
        idle();
        assertFalse(station.isEnEcoute() || station.isLoading());
        assertFalse(FragmentRadio.mp.isPlaying());
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        assertNull(((ImageView) list.getChildAt(1).findViewById(R.id.image_sound)).getDrawable());
    }

    /** As on a device, a player used in a state that does not allow it fails (here: one whose stream could not be set). */
    private static final String INVALID_STATE = "robolectric.shadowMediaPlayer.invalidStateBehavior";

    @Test
    @Config(qualifiers = "h160dp") // not every radio's row fits on the screen
    public void failedStreamPlaysNothingAndARadioBelowTheScreenStopsOnSecondTap() {
        // The property is set inside the try and cleared in finally, so a failure cannot leave
        // other tests with the emulated behaviour.
        System.setProperty(INVALID_STATE, "EMULATE");
        try {
            NavDrawerActivity activity = launch("eng");
            String[] links = context().getResources().getStringArray(R.array.radio_links);
            // Opening the first stream throws IOException, so that station never plays and posts
            // no notification.
            ShadowMediaPlayer.addException(DataSource.toDataSource(links[0]), new IOException("unreachable"));
            for (int i = 1; i < links.length; i++)
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(links[i]), new ShadowMediaPlayer.MediaInfo(60000, 0));
            ListView list = ((FragmentRadio) choose(activity, 7)).getListView();
            NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);

            Radio unreachable = RadioList.listRadio.get(0);
            list.performItemClick(list.getChildAt(0), 0, 0);
            afterTasks();
            assertFalse(unreachable.isEnEcoute() || unreachable.isLoading());
            assertEquals(0, shadowOf(nm).getAllNotifications().size());

            // the last radio, scrolled to: playing it releases the failed player
            MediaPlayer failed = FragmentRadio.mp;
            int last = links.length - 1;
            list.setSelection(last);
            idle();
            // Fewer children than stations proves that the last row is on screen only because of
            // the scroll.
            assertTrue(list.getChildCount() < links.length);
            Radio station = RadioList.listRadio.get(last);
            // Child indexes count from the first visible row: with first visible position 6 and
            // last 9, the row is child 3.
            list.performItemClick(list.getChildAt(last - list.getFirstVisiblePosition()), last, last);
            // The held player is the one whose data source failed; starting another station
            // releases it, which moves the shadow player to its END state.
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(failed).getState());
            waitFor(station::isEnEcoute);
            assertEquals(1, shadowOf(nm).getAllNotifications().size());
            // The row is looked up again from the current first visible position in case the list
            // rebound its children while the station started.
            list.performItemClick(list.getChildAt(last - list.getFirstVisiblePosition()), last, last);
            assertFalse(station.isEnEcoute() || station.isLoading());
            assertEquals(0, shadowOf(nm).getAllNotifications().size());
        } finally {
            System.clearProperty(INVALID_STATE);
        }
    }
}
