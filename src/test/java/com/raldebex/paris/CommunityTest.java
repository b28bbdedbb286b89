/*
 * Runs the community message board end to end: the compose dialog, Google-account sign-in through
 * AccountsActivity, choosing a pseudo, posting, opening a message's link, abuse reports, the
 * database fallback and paging. Helpers wrap Robolectric shadows: accounts are added through the
 * shadow AccountManager, dialogs and toasts are read from ShadowDialog and ShadowToast, and
 * started activities are taken from the application's queue. UpdateCommunity's static list and
 * sync time are cleared before each test. Several checks depend on the backend the test JVM
 * reaches, where the pseudo "Alice" is already taken.
 */
package com.raldebex.paris;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.raldebex.paris.activity.AccountsActivity;
import com.raldebex.paris.activity.NavDrawerActivity;
import com.raldebex.paris.database.DataProvider;
import com.raldebex.paris.fragment.FragmentCommunity;
import com.raldebex.paris.models.Community;
import com.raldebex.paris.service.UpdateCommunity;
import com.raldebex.paris.service.UpdateUser;
import com.raldebex.paris.utils.Util;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CommunityTest extends AppTest {

    @Before
    public void reset() {
        UpdateCommunity.listCommunity = null;
        UpdateCommunity.lastUpdate = null;
    }

    private ListView list(NavDrawerActivity activity) {
        // Drawer entry 5 is the community list; the wait ends once the first sync shows at least
        // one row.
        FragmentCommunity f = (FragmentCommunity) choose(activity, 5);
        waitFor(() -> f.getListView().getCount() > 0);
        return f.getListView();
    }

    private Intent nextStarted() {
        // getNextStartedActivity removes the intent it returns, so each call yields the next start
        // or null; peekNextStartedActivity, used in the waits, leaves it queued.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Adds a Google account with a fresh token below 20 others, starts the sign-in, scrolls to it, checks it and presses Connect. */
    private AccountsActivity connect(Intent intent) {
        // Twenty other accounts come first so the fan account sits at position 20, past the rows
        // on screen, and must be scrolled to.
        for (int i = 0; i < 20; i++)
            shadowOf(AccountManager.get(context())).addAccount(new Account("other" + i + "@example.com", "com.google"));
        Account account = new Account("fan@example.com", "com.google");
        shadowOf(AccountManager.get(context())).addAccount(account);
        // The auth token carries nanoTime, so it differs on every run.
        AccountManager.get(context()).setAuthToken(account, "ah", "token-fan-" + System.nanoTime());
        AccountsActivity accounts = Robolectric.buildActivity(AccountsActivity.class, intent).setup().get();
        ListView list = (ListView) accounts.findViewById(R.id.select_account);
        assertEquals("fan@example.com", list.getItemAtPosition(20));
        list.setSelection(20);
        idle();
        // Fewer than 20 children proves the list only inflated the visible rows, so the scroll
        // really mattered.
        assertTrue(list.getChildCount() < 20);
        // getChildAt counts visible children only, hence the offset: with position 14 first on
        // screen, row 20 is child 6.
        list.performItemClick(list.getChildAt(20 - list.getFirstVisiblePosition()), 20, 20);
        accounts.findViewById(R.id.connect).performClick();
        // Connect stores the account name at once; the pseudo dialog shows later, after background
        // work.
        assertEquals("fan@example.com", Util.getSharedPreferences(context()).getString("accountName", null));
        waitFor(() -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.edit_user) != null);
        return accounts;
    }

    private void pseudo(String name) {
        ((EditText) dialog().findViewById(R.id.edit_user)).setText(name);
        // The outcome shows either as a toast or by AccountsActivity finishing.
        dialog().findViewById(R.id.btn_save).performClick();
    }

    private void toast(int id) {
        waitFor(() -> context().getString(id).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A finger held on a row past the long-press time, then lifted. */
    private void longPress(ListView lv, int pos) {
        // The touch lands at x 10 in the middle of the row.
        View row = lv.getChildAt(pos - lv.getFirstVisiblePosition());
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        // Advancing the main looper's clock by a second lets the long-press callback posted on
        // ACTION_DOWN fire before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, y, 0));
        idle();
    }

    private int stored() {
        // Counts the message rows stored in the database; try-with-resources closes the cursor.
        try (Cursor c = context().getContentResolver().query(DataProvider.URI_COMMUNITY, null, null, null, null)) {
            return c.getCount();
        }
    }

    private int row(ListView lv, String message) {
        for (int i = 0; i < lv.getCount(); i++)
            if (message.equals(((Community) lv.getItemAtPosition(i)).getMessage())) return i;
        return -1;
    }

    /** Compose, empty refusal, sign-in from the post, pseudo, post shown, link tap, abuse report. */
    @Test
    public void postSignsInChoosesPseudoThenShowsOpensAndReportsMessage() {
        NavDrawerActivity activity = launch("eng");
        ListView lv = list(activity);
        // A null icon means the compose item shows as text.
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_compose).getIcon());
        shadowOf(activity).clickMenuItem(R.id.menu_compose);
        idle();
        Dialog compose = dialog();
        // Saving with empty fields gives the error toast and starts no sign-in.
        compose.findViewById(R.id.btn_save).performClick();
        toast(R.string.error_message_community_2);
        assertNull(nextStarted());
        String message = "fan message " + System.nanoTime();
        ((EditText) compose.findViewById(R.id.edit_message)).setText(message);
        ((EditText) compose.findViewById(R.id.edit_link)).setText("http://feeds.example/fan.html");
        compose.findViewById(R.id.btn_save).performClick();
        // The sign-in is started from background work, so the test peeks until it is queued before
        // taking it.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent signIn = nextStarted();
        assertEquals(AccountsActivity.class.getName(), signIn.getComponent().getClassName());

        // no Google account: the add / skip alert, skip leaves
        AccountsActivity none = Robolectric.buildActivity(AccountsActivity.class, signIn).setup().get();
        // No Google account exists yet, so AccountsActivity shows its add / skip alert; the
        // negative button skips and finishes the activity.
        AlertDialog alert = (AlertDialog) dialog();
        assertTrue(alert.isShowing());
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(none.isFinishing());

        // The same sign-in intent is reused, now with accounts present.
        AccountsActivity accounts = connect(signIn);
        assertTrue(Util.getCookie(context()).startsWith("SACSID="));
        pseudo("");
        toast(R.string.pseudo_required);
        pseudo("Alice");
        toast(R.string.pseudo_already_exist);
        // The modulo keeps the last nine digits: nanoTime 123456789012345 gives "fan-789012345".
        String name = "fan-" + System.nanoTime() % 1000000000;
        pseudo(name);
        // The activity finishing shows the pseudo was accepted.
        waitFor(accounts::isFinishing);

        // The compose dialog still holds the message and link, so saving again posts them now that
        // the user is signed in.
        compose.findViewById(R.id.btn_save).performClick();
        waitFor(() -> !compose.isShowing() && row(lv, message) >= 0);
        int pos = row(lv, message);
        TextView info = (TextView) lv.getAdapter().getView(pos, null, lv).findViewById(R.id.list_community_info);
        // The info line starts with the poster's pseudo and " - ".
        assertTrue(info.getText().toString().startsWith(name + " - "));

        // A tap on a message with a link starts ACTION_VIEW on that link.
        lv.performItemClick(null, pos, pos);
        Intent open = nextStarted();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://feeds.example/fan.html", open.getDataString());

        // a long press offers the report and opens no link; the signed-in report is accepted (no error toast)
        longPress(lv, pos);
        // A long press shows the report dialog and queues no start, unlike a tap.
        assertNull(nextStarted());
        int toasts = ShadowToast.shownToastCount();
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        afterTasks();
        // An unchanged toast count means the report brought no error toast.
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    /** Stored messages shown; an abuse report before sign-in opens the sign-in; past 40 rows the next page loads. */
    @Test
    public void storedListAbuseNeedsSignInAndScrollLoadsNextPage() throws Exception {
        NavDrawerActivity activity = launch("eng");
        ListView synced = list(activity);
        // Waiting until the database holds as many rows as the list shows ensures the sync has
        // finished storing.
        waitFor(() -> stored() == synced.getCount());
        // with no synchronization due the list comes from the database
        UpdateCommunity.listCommunity = null;
        // A null list and a sync time a minute ahead make no sync due, so the fragment fills the
        // list from the database.
        UpdateCommunity.lastUpdate = new Date(System.currentTimeMillis() + 60000);
        ListView lv = ((FragmentCommunity) choose(activity, 5)).getListView();
        assertEquals(synced.getCount(), lv.getCount());

        // The report before any sign-in must start AccountsActivity instead of sending.
        longPress(lv, 0);
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(AccountsActivity.class.getName(), nextStarted().getComponent().getClassName());

        // a throwaway user (signed in at the login URL of AccountsActivity) posts enough messages for a second page
        HttpURLConnection login = (HttpURLConnection) new URL("https://forums-server.example//_ah/login?continue=x&auth=fan-"
                + System.nanoTime()).openConnection();
        // Redirects are not followed so the login response's own Set-Cookie header is read; only
        // the name=value part before the first ";" is kept as authCookie.
        login.setInstanceFollowRedirects(false);
        Util.getSharedPreferences(context()).edit().putString("authCookie", login.getHeaderField("Set-Cookie").split(";")[0]).commit();
        assertEquals("ok", UpdateUser.addUser(context(), "fan-" + System.nanoTime() % 1000000000));
        // Posts until the board holds at least 51 messages: with 12 shown, positions 12 through 50
        // give 39 posts. An empty string from addCommunity means the post succeeded.
        for (int i = lv.getCount(); i <= 50; i++)
            assertEquals("", UpdateCommunity.addCommunity(activity, "fan page " + System.nanoTime(), null, null));
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // After the refresh the first page holds exactly 50 rows although more exist.
        waitFor(() -> lv.getCount() == 50);
        lv.setSelection(49);
        // Scrolling to row 49, the last one, shows the add-more toast and loads further rows.
        toast(R.string.add_more_community);
        waitFor(() -> lv.getCount() > 50);
    }
}
