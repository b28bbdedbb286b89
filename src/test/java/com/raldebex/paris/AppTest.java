package com.raldebex.paris;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListView;

import com.androidquery.callback.AjaxCallback;
import com.raldebex.paris.activity.NavDrawerActivity;
import com.raldebex.paris.fragment.TitlesTabletFragment;
import com.raldebex.paris.utils.Util;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Base of the app's tests: the app as its launcher starts it, against the backend stand-in
 * (stubs/backend/start.sh) that the test JVM reaches through its hosts file.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * AQuery keeps image loads in flight across tests, and an earlier test's answer never comes:
     * its main looper was reset. A later row with the same image would wait on it forever.
     */
    @Before
    public void dropImageLoadsOfEarlierTests() {
        AjaxCallback.cancel();
    }

    protected Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the app as its launcher does, with a language already chosen. */
    protected NavDrawerActivity launch(String language) {
        Util.getSharedPreferences(context()).edit().putString("LANGUAGE", language).commit();
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        NavDrawerActivity activity = Robolectric.buildActivity(NavDrawerActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Chooses the menu entry at a position, as a tap on the drawer's list does. */
    protected Fragment choose(NavDrawerActivity activity, int position) {
        ListView menu = ((TitlesTabletFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.left_drawer)).getListView();
        menu.performItemClick(menu.getChildAt(position), position, position);
        idle();
        return content(activity);
    }

    /** Opens the news' Sources dialog from the menu and waits until it shows. */
    protected AlertDialog sources(NavDrawerActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.menu_sources);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected Fragment content(android.app.Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs what is pending on the main looper (a dialog's button click is posted), waits until the
     * background tasks started so far have run, then runs what they posted.
     */
    protected void afterTasks() {
        idle();
        boolean[] done = {false};
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done[0] = true);
        waitFor(() -> done[0]);
        idle();
    }

    /** Runs the main looper until the condition holds (background tasks post their results). */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
