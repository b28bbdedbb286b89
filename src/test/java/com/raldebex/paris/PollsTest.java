/*
 * Exercises polls and their comment threads as a user created for each test. Before every test the
 * static caches of UpdatePolls and UpdatePollComments are cleared, then the test signs in through
 * the login URL and registers a pseudo unique to the run, which later checks look for in row
 * texts. Helpers read a row by rendering it through the adapter and joining its direct TextView
 * children, find rows by substring, and open a poll's comments in a FragmentContentActivity built
 * from the captured intent.
 */
package com.raldebex.paris;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.raldebex.paris.activity.FragmentContentActivity;
import com.raldebex.paris.activity.NavDrawerActivity;
import com.raldebex.paris.fragment.FragmentPollComments;
import com.raldebex.paris.fragment.FragmentPolls;
import com.raldebex.paris.service.UpdatePollComments;
import com.raldebex.paris.service.UpdatePolls;
import com.raldebex.paris.service.UpdateUser;
import com.raldebex.paris.utils.Util;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PollsTest extends AppTest {

    /**
     * The pseudo registered in reset; new polls and comments must show it.
     */
    private String pseudo;

    @Before
    public void reset() throws Exception {
        UpdatePolls.listPoll = null;
        UpdatePolls.lastUpdate = null;
        UpdatePollComments.hm.clear();
        UpdatePollComments.currentPollId = null;
        UpdatePollComments.lastUpdate = null;
        // A throwaway user (reports on his posts must not banish a seed user), signed in through
        // the login URL of AccountsActivity.ConnectTask, with a pseudo
        HttpURLConnection login = (HttpURLConnection) new URL("https://forums-server.example//_ah/login?continue=x&auth=voter-"
                + System.nanoTime()).openConnection();
        // Redirects are not followed so the login response's own cookie is read; its name=value
        // part becomes authCookie.
        login.setInstanceFollowRedirects(false);
        Util.getSharedPreferences(context()).edit().putString("authCookie", login.getHeaderField("Set-Cookie").split(";")[0]).commit();
        // nanoTime keeps the pseudo unique across runs.
        pseudo = "Voter" + System.nanoTime();
        assertEquals("ok", UpdateUser.addUser(context(), pseudo));
    }

    /** The texts of the row at a position, as its adapter shows it. */
    private static String row(ListView lv, int i) {
        // A fresh view per call shows the adapter's current data, even for rows off screen.
        ViewGroup v = (ViewGroup) lv.getAdapter().getView(i, null, lv);
        StringBuilder sb = new StringBuilder();
        for (int c = 0; c < v.getChildCount(); c++)
            if (v.getChildAt(c) instanceof TextView) sb.append(((TextView) v.getChildAt(c)).getText()).append('\n');
        return sb.toString();
    }

    private static int find(ListView lv, String text) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (row(lv, i).contains(text)) return i;
        return -1;
    }

    private static void tap(ListView lv, int i) {
        // getChildAt counts visible children only, hence the offset by the first visible position.
        lv.performItemClick(lv.getChildAt(i - lv.getFirstVisiblePosition()), i, i);
    }

    private AlertDialog longPress(ListView lv, int i) {
        // The long-click listener is called directly with no view; the dialog it shows is then
        // read as the latest one.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, i, i);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The compose item's dialog. */
    private View dialog(Activity activity) {
        shadowOf(activity).clickMenuItem(R.id.menu_compose);
        idle();
        // The compose item shows a DialogFragment tagged "dialog", whose view holds the fields.
        return ((DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog")).getView();
    }

    /** Taps a poll: its comments in a new FragmentContentActivity. */
    private FragmentContentActivity open(Activity a, ListView lv, int i) {
        tap(lv, i);
        Intent intent = shadowOf(a).getNextStartedActivity();
        // The intent carries Type 8 and the list's first visible position, and the tapped poll's
        // id is already set in currentPollId before the new activity exists.
        assertEquals(8, intent.getIntExtra("Type", 0));
        assertEquals(lv.getFirstVisiblePosition(), intent.getIntExtra("position", -1));
        assertEquals(UpdatePolls.listPoll.get(i).getId(), UpdatePollComments.currentPollId);
        return Robolectric.buildActivity(FragmentContentActivity.class, intent).setup().get();
    }

    @Test
    public void pollsListVoteReportComposeAndPaging() {
        NavDrawerActivity a = launch("eng");
        FragmentPolls fp = (FragmentPolls) choose(a, 6);
        ListView lv = fp.getListView();
        waitFor(() -> find(lv, "Best signing of the season?") >= 0);
        // A poll already on the backend, posted by Bob.
        assertTrue(row(lv, find(lv, "Best signing of the season?")).contains("Bob - "));

        View d = dialog(a);
        Button save = d.findViewById(R.id.btn_save);
        save.performClick();
        // An empty title is refused at once with a toast, before any request.
        assertEquals(context().getString(R.string.error_message_poll_1), ShadowToast.getTextOfLatestToast());
        String title = "New poll " + System.nanoTime();
        ((EditText) d.findViewById(R.id.edit_poll)).setText(title);
        save.performClick();
        waitFor(() -> find(lv, title) >= 0);
        // The new poll shows its title with 0 in parentheses, then the pseudo line.
        assertTrue(row(lv, find(lv, title)).contains(title + " (0)\n" + pseudo + " - "));

        String like = context().getString(R.string.poll_ILike);
        AlertDialog vote = longPress(lv, find(lv, title));
        // Choosing item 2 of the vote dialog; after a refresh the row shows the like label with a
        // count of 1.
        vote.getListView().performItemClick(null, 2, 2);
        waitFor(() -> !vote.isShowing());
        shadowOf(a).clickMenuItem(R.id.menu_refresh);
        waitFor(() -> row(lv, find(lv, title)).contains(like + ": 1 "));

        AlertDialog abuse = longPress(lv, find(lv, title));
        // A second long press shows the dialog again; its negative button closes it.
        abuse.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !abuse.isShowing());

        // past 40 rows the end of the list asks for the rows from the row count on (none here: the list stays)
        int n = lv.getCount();
        // First visible 0 with 41 visible of 41 puts the last row on screen past 40 rows, so the
        // add-more toast shows at once.
        fp.onScroll(lv, 0, 41, 41);
        assertEquals(context().getString(R.string.add_more_poll), ShadowToast.getTextOfLatestToast());
        // afterTasks lets the page request finish; the count stays and no other toast replaces the
        // add-more one.
        afterTasks();
        assertEquals(n, lv.getCount());
        assertEquals(context().getString(R.string.add_more_poll), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void commentsOfEachPollComposeReportAndBack() {
        NavDrawerActivity a = launch("eng");
        ListView lv = ((FragmentPolls) choose(a, 6)).getListView();
        waitFor(() -> find(lv, "Best signing of the season?") >= 0);
        int i = find(lv, "Best signing of the season?");
        // The comment count before posting, for the check after Home.
        int comments = UpdatePolls.listPoll.get(i).getNbComments();
        FragmentContentActivity c = open(a, lv, i);
        FragmentPollComments fc = (FragmentPollComments) c.getFragmentManager().findFragmentById(R.id.fragment_container);
        ListView cl = fc.getListView();
        waitFor(() -> find(cl, "Easy, the new midfielder.") >= 0);

        View d = dialog(c);
        Button save = d.findViewById(R.id.btn_save);
        save.performClick();
        // An empty comment is refused with a toast.
        assertEquals(context().getString(R.string.error_message_poll_comment_1), ShadowToast.getTextOfLatestToast());
        String message = "New comment " + System.nanoTime();
        ((EditText) d.findViewById(R.id.edit_poll_comment)).setText(message);
        ((EditText) d.findViewById(R.id.edit_poll_link)).setText("http://feeds.example/comment.html");
        save.performClick();
        waitFor(() -> find(cl, message) >= 0);
        // The new comment's row starts with the pseudo and " - ".
        assertTrue(row(cl, find(cl, message)).startsWith(pseudo + " - "));

        tap(cl, find(cl, message));
        Intent link = shadowOf(c).getNextStartedActivity();
        // Tapping the comment starts a view of its link.
        assertEquals("http://feeds.example/comment.html", link.getDataString());

        AlertDialog abuse = longPress(cl, find(cl, message));
        abuse.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !abuse.isShowing());

        // Home: the polls again, with one more comment on that poll
        shadowOf(c).clickMenuItem(android.R.id.home);
        idle();
        FragmentPolls back = (FragmentPolls) c.getFragmentManager().findFragmentById(R.id.fragment_container);
        ListView pl = back.getListView();
        waitFor(() -> UpdatePolls.listPoll.get(find(pl, "Best signing of the season?")).getNbComments() > comments);

        // Another poll shows its own comments
        FragmentContentActivity c2 = open(c, pl, find(pl, "Should the coach rotate the squad?"));
        ListView cl2 = ((FragmentPollComments) c2.getFragmentManager().findFragmentById(R.id.fragment_container)).getListView();
        waitFor(() -> find(cl2, "Yes, the schedule is heavy.") >= 0);
        assertEquals(-1, find(cl2, message));
    }
}
