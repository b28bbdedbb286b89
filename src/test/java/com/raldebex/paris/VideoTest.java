/*
 * Tests the video screens: the clips list, the player in ContentActivity, the web page of videos
 * with its full-screen mode, and the browser activity. Static state in UpdateVideo,
 * FragmentVideoPager and ContentActivity is reset before each test, with the quality set to 3. The
 * clips test grows the list by scrolling and taps a row. That tap stores the chosen video in
 * UpdateVideo and opens ContentActivity. The player test sets the current video itself and checks
 * which link is played and how the text follows the orientation.
 */
package com.raldebex.paris;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.raldebex.paris.activity.BrowserActivity;
import com.raldebex.paris.activity.ContentActivity;
import com.raldebex.paris.activity.NavDrawerActivity;
import com.raldebex.paris.fragment.FragmentListVideos;
import com.raldebex.paris.fragment.FragmentVideo;
import com.raldebex.paris.fragment.FragmentVideoPager;
import com.raldebex.paris.models.Video;
import com.raldebex.paris.service.UpdateVideo;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

public class VideoTest extends AppTest {

    /**
     * The current video, chosen quality, chrome client and media are static, so each test starts
     * without anything left by another.
     */
    @Before
    public void reset() {
        UpdateVideo.currentVideo = null;
        UpdateVideo.quality = 3;
        FragmentVideoPager.webChromeClient = null;
        ContentActivity.setmMedia(null);
    }

    /**
     * Reads the title from the adapter rather than from a row view, so it also works for rows
     * scrolled off screen.
     */
    private String title(ListView list, int position) {
        return ((Video) list.getAdapter().getItem(position)).getTitle();
    }

    @Test
    @Config(qualifiers = "h320dp") // the first six rows do not all fit, so only a scroll reaches the end
    public void clipsListClubVideosGrowOnScrollAndTapOpensPlayer() {
        NavDrawerActivity activity = launch("eng");
        FragmentListVideos clips = (FragmentListVideos) choose(activity, 9);
        ListView list = clips.getListView();
        waitFor(() -> list.getCount() > 0);
        // The first page holds six clips.
        assertEquals(6, list.getCount());
        ImageView thumbnail = (ImageView) list.getChildAt(0).findViewById(R.id.imageViewVideo);
        waitFor(() -> thumbnail.getDrawable() != null);
        // Selecting row 5, the last of the first page, scrolls to the end and makes the list fetch
        // the next page, bringing nine clips in all.
        list.setSelection(5);
        waitFor(() -> list.getAdapter().getCount() > 6);
        assertEquals(9, list.getAdapter().getCount());
        // Every title must be a club video, and no two neighbours may be alike, which fails if the
        // second page repeats the last entry of the first.
        for (int i = 0; i < 9; i++) {
            assertTrue(title(list, i), title(list, i).startsWith("Club video"));
            if (i > 0) assertNotEquals(title(list, i - 1), title(list, i));
        }
        // A null view is enough for the tap, which makes row 7 the current video and starts
        // ContentActivity.
        list.performItemClick(null, 7, 7);
        assertEquals(title(list, 7), UpdateVideo.currentVideo.getTitle());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContentActivity.class.getName(), started.getComponent().getClassName());
        // The titleId extra is 9, the same drawer position used to open the clips list.
        assertEquals(9, started.getIntExtra("titleId", 0));
    }

    @Test
    public void playerPlaysClipWithTextInPortraitOnlyAndHomeFinishes() {
        Intent intent = new Intent(context(), ContentActivity.class).putExtra("titleId", 9);
        // with no current video (the process was restarted) the player closes at once
        assertTrue(Robolectric.buildActivity(ContentActivity.class, intent).setup().get().isFinishing());
        // The deprecated Date constructor counts years from 1900 and months from 0; the value
        // falls on a Saturday at 20:45, which the title shows as "(Sat 20:45)".
        Date saturday = new Date(123, 7, 12, 20, 45);
        UpdateVideo.setCurrentVideo(new Video("1", "Derby", "All the goals", saturday, null, "club",
                "http://feeds.example/v-240.mp4", "http://feeds.example/v-360.mp4", "", null, null, null));
        // The landscape qualifier is set before the activity is built, so it starts in landscape.
        RuntimeEnvironment.setQualifiers("+land");
        ActivityController<ContentActivity> controller = Robolectric.buildActivity(ContentActivity.class, intent).setup();
        ContentActivity activity = controller.get();
        idle();
        FragmentVideo fragment = (FragmentVideo) content(activity);
        View view = fragment.getView();
        VideoView video = (VideoView) view.findViewById(R.id.videoView);
        TextView title = (TextView) view.findViewById(R.id.videoTitle);
        TextView description = (TextView) view.findViewById(R.id.videoDescription);
        // No link of quality 3: the nearest lower one
        assertEquals("http://feeds.example/v-360.mp4", shadowOf(video).getVideoPath());
        assertEquals("Derby (Sat 20:45)", title.getText().toString());
        assertEquals("All the goals", description.getText().toString());
        // A wait dialog stays up until the video is prepared; invoking the registered prepared
        // listener directly dismisses it.
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertFalse(wait.isShowing());

        // Text hidden in landscape, shown after turning to portrait, hidden again on turning back
        assertEquals(View.GONE, title.getVisibility());
        assertEquals(View.GONE, description.getVisibility());
        RuntimeEnvironment.setQualifiers("+port");
        // configurationChange keeps the same fragment and the same views, so the activity handles
        // rotation itself and shows the title and description only in portrait.
        controller.configurationChange();
        assertSame(fragment, content(activity));
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals(View.VISIBLE, description.getVisibility());
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertEquals(View.GONE, title.getVisibility());
        assertEquals(View.GONE, description.getVisibility());

        // The home item finishes the player activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void videosPageLoadsSwapsFullScreenVideoBackOnBackKeyAndReloads() {
        NavDrawerActivity activity = launch("eng");
        FragmentVideoPager pager = (FragmentVideoPager) choose(activity, 8);
        // The videos page asks for sensor landscape and loads its page into the static web view.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals("http://www.matchs.tv/applis/videos.php?club=ClubIDForVideo",
                shadowOf(FragmentVideoPager.webView).getLastLoadedUrl());
        View page = pager.getView().findViewById(R.id.nonVideoLayout);
        ViewGroup videoLayout = (ViewGroup) pager.getView().findViewById(R.id.videoLayout);
        // The chrome client supplies a progress view while a video loads.
        assertNotNull(FragmentVideoPager.webChromeClient.getVideoLoadingProgressView());

        View player = new View(activity);
        // A one-cell array lets the callback lambda record that the custom view was hidden, since
        // a captured local cannot be reassigned.
        boolean[] hidden = {false};
        // Showing a custom view hides the page, moves the player into the video layout and sets
        // the window to full screen.
        FragmentVideoPager.webChromeClient.onShowCustomView(player, () -> hidden[0] = true);
        assertEquals(View.INVISIBLE, page.getVisibility());
        assertSame(videoLayout, player.getParent());
        assertEquals(View.VISIBLE, videoLayout.getVisibility());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        // Back first closes the custom view through its callback, restores the page and clears the
        // full-screen flag, without finishing the activity.
        activity.onBackPressed();
        assertTrue(hidden[0]);
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, page.getVisibility());
        assertNull(player.getParent());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0);

        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // Refresh calls reload on the web view exactly once.
        assertEquals(1, shadowOf(FragmentVideoPager.webView).getReloadInvocations());
    }

    @Test
    public void browserShowsItsLink() {
        // The browser loads the link extra it is given into its web view.
        Intent intent = new Intent(context(), BrowserActivity.class).putExtra("link", "http://feeds.example/videos/1");
        Activity browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        assertEquals("http://feeds.example/videos/1",
                shadowOf((android.webkit.WebView) browser.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
