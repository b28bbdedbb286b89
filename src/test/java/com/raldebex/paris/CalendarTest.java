/*
 * Drives the calendar, match-details and league-table screens of the launched app through the
 * navigation drawer, reading each row back by rendering it through its list's adapter. Each test
 * launches in English, picks a drawer entry with AppTest.choose, then runs the main looper with
 * waitFor until the background synchronization has filled the list. The static caches of
 * UpdateMatch and UpdateTable are cleared before every test, so no list or sync time from an
 * earlier test carries over. The tests also read that static state directly, for instance
 * UpdateTable.lastUpdate, to see that a refresh ran.
 */
package com.raldebex.paris;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.raldebex.paris.activity.FragmentContentActivity;
import com.raldebex.paris.activity.NavDrawerActivity;
import com.raldebex.paris.adapters.ResultsListAdapter;
import com.raldebex.paris.adapters.TableListAdapter;
import com.raldebex.paris.constants.Constants;
import com.raldebex.paris.fragment.FragmentCalendar;
import com.raldebex.paris.fragment.FragmentFixtures;
import com.raldebex.paris.fragment.FragmentMatchDetails;
import com.raldebex.paris.fragment.FragmentResults;
import com.raldebex.paris.fragment.FragmentTable;
import com.raldebex.paris.models.Incident;
import com.raldebex.paris.models.Match;
import com.raldebex.paris.models.Rank;
import com.raldebex.paris.service.UpdateMatch;
import com.raldebex.paris.service.UpdateTable;

import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class CalendarTest extends AppTest {

    @Before
    public void reset() {
        // These static fields outlive each test's activity, so they are cleared by hand; a null
        // lastUpdate and list leave the fragments with nothing cached.
        UpdateMatch.lastUpdate = null;
        UpdateMatch.currentMatch = null;
        UpdateTable.listTable = null;
        UpdateTable.lastUpdate = null;
    }

    /** The list fragment shown in the calendar's tab container. */
    private Fragment tab(Activity activity) {
        // Returns null when no fragment sits in that container, which the final check of the first
        // test relies on.
        return activity.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Drawer entries 1 and 2 both open FragmentCalendar but select tab 0 (results) and tab 1
     * (fixtures); entry 3 opens the table and must take the tabs away.
     */
    @Test
    public void resultsNewestFirstFixturesInDateOrderAndNoTabsLeftBehind() {
        NavDrawerActivity activity = launch("eng");
        assertTrue(choose(activity, 1) instanceof FragmentCalendar);
        ActionBar bar = activity.getActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
        assertEquals(2, bar.getTabCount());
        assertEquals(0, bar.getSelectedNavigationIndex());
        assertTrue(tab(activity) instanceof FragmentResults);
        ListView results = ((FragmentResults) tab(activity)).getListView();
        // More than one row is needed so the order check below compares at least one pair.
        waitFor(() -> results.getAdapter().getCount() > 1);
        ListAdapter a = results.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            Match m = (Match) a.getItem(i);
            assertNotNull(m.getNbButClubDomicile());
            // Results run newest first; equal dates pass because only a later date than the row
            // above fails.
            if (i > 0) assertFalse(m.getDate().after(((Match) a.getItem(i - 1)).getDate()));
        }
        Match first = (Match) a.getItem(0);
        // A null convertView makes the adapter inflate a fresh row.
        View row = a.getView(0, null, results);
        assertEquals(first.getNbButClubDomicile() + " - " + first.getNbButClubExterieur(),
                ((TextView) row.findViewById(R.id.item_score)).getText().toString());
        // the newest result is a Ligue 1 match: its competition logo is shown
        assertNotNull(((ImageView) row.findViewById(R.id.res_competition)).getDrawable());
        // that row recycled for a competition with no logo of its own keeps no Ligue 1 logo
        Bitmap ligue1 = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.res_competition)).getDrawable()).getBitmap();
        // A second match with another competition name; rendering it into the same row must
        // replace the bitmap, so a Ligue 1 logo left over from the recycled view would fail
        // assertNotSame.
        Match other = new Match(1, null, new Date(), "Paris SG", "Monaco", 2, 0, null, null, "Trophée des Champions");
        // Position 1 with the earlier row as convertView is how ListView recycles a row.
        new ResultsListAdapter(activity, Arrays.asList(first, other)).getView(1, row, results);
        assertNotSame(ligue1, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.res_competition)).getDrawable()).getBitmap());

        // Choosing entry 2 keeps a FragmentCalendar but moves the selected tab to index 1.
        assertTrue(choose(activity, 2) instanceof FragmentCalendar);
        assertEquals(1, activity.getActionBar().getSelectedNavigationIndex());
        assertTrue(tab(activity) instanceof FragmentFixtures);
        ListView fixtures = ((FragmentFixtures) tab(activity)).getListView();
        waitFor(() -> fixtures.getAdapter().getCount() > 1);
        ListAdapter f = fixtures.getAdapter();
        for (int i = 0; i < f.getCount(); i++) {
            Match m = (Match) f.getItem(i);
            // Fixtures have no home score yet; they run in ascending date order, equal dates
            // allowed.
            assertNull(m.getNbButClubDomicile());
            if (i > 0) assertFalse(m.getDate().before(((Match) f.getItem(i - 1)).getDate()));
        }
        TextView clubs = (TextView) f.getView(0, null, fixtures).findViewById(R.id.item_fixture_clubs);
        assertEquals(((Match) f.getItem(0)).getClubDomicile() + " - " + ((Match) f.getItem(0)).getClubExterieur(),
                clubs.getText().toString());

        assertTrue(choose(activity, 3) instanceof FragmentTable);
        // Leaving the calendar must leave no tabs, the standard navigation mode and no fragment in
        // the tab container.
        assertEquals(0, activity.getActionBar().getTabCount());
        assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, activity.getActionBar().getNavigationMode());
        assertNull(tab(activity));
    }

    @Test
    public void tapOnResultShowsItsIncidentsInMinuteOrder() {
        NavDrawerActivity activity = launch("eng");
        choose(activity, 1);
        ListView results = ((FragmentResults) tab(activity)).getListView();
        waitFor(() -> results.getAdapter().getCount() > 1);
        // The second result is tapped; the click passes only position 1 and id 1, with no row
        // view.
        Match match = (Match) results.getAdapter().getItem(1);
        results.performItemClick(null, 1, 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FragmentContentActivity.class.getName(), intent.getComponent().getClassName());
        // The captured intent carries Type 4, which the details activity built from it turns into
        // FragmentMatchDetails.
        assertEquals(4, intent.getIntExtra("Type", 0));

        // Robolectric only records the start request, so the test builds the started activity
        // itself from the captured intent.
        FragmentContentActivity details = Robolectric.buildActivity(FragmentContentActivity.class, intent).setup().get();
        idle();
        FragmentMatchDetails fragment = (FragmentMatchDetails) tab(details);
        ListView list = fragment.getListView();
        // More than two rows means the header plus at least two incidents, so the minute order is
        // checked on a pair.
        waitFor(() -> list.getAdapter().getCount() > 2);
        ListAdapter a = list.getAdapter();
        // the header row, then the incidents
        assertEquals(match.getClubDomicile(), ((TextView) a.getView(0, null, list).findViewById(R.id.item_clubHome)).getText().toString());
        assertEquals(match.getClubExterieur(), ((TextView) a.getView(0, null, list).findViewById(R.id.item_clubAway)).getText().toString());
        assertEquals(match.getNbButClubDomicile() + " - " + match.getNbButClubExterieur(),
                ((TextView) a.getView(0, null, list).findViewById(R.id.item_score)).getText().toString());
        // Starting at -1 lets the first incident pass with any minute of 0 or more.
        int last = -1;
        for (int i = 1; i < a.getCount(); i++) {
            Incident incident = (Incident) a.getItem(i);
            assertEquals(match.getRef(), incident.getMatchRef());
            assertTrue(incident.getMinute() >= last);
            last = incident.getMinute();
            // Each incident row is a bare TextView whose text begins with the minute, an
            // apostrophe and a space; minute 23 gives "23' ".
            assertTrue(((TextView) a.getView(i, null, list)).getText().toString().startsWith(last + "' "));
        }
    }

    @Test
    public void tableInRankOrderWithAlternatingRowsAndClubColour() {
        NavDrawerActivity activity = launch("eng");
        ListView list = ((FragmentTable) choose(activity, 3)).getListView();
        // More than three rows gives at least two rows of each parity for the colour checks.
        waitFor(() -> list.getAdapter().getCount() > 3);
        ListAdapter a = list.getAdapter();
        int[][] colours = new int[2][];
        boolean club = false;
        // Position 0 is skipped because it holds no rank; getRang() equal to i shows that position
        // i holds rank i.
        for (int i = 1; i < a.getCount(); i++) {
            Rank rank = (Rank) a.getItem(i);
            assertEquals(i, rank.getRang());
            View row = a.getView(i, null, list);
            assertEquals(rank.getRang() + ". " + rank.getNom(), ((TextView) row.findViewById(R.id.item_name)).getText().toString());
            assertEquals(String.valueOf(rank.getPts()), ((TextView) row.findViewById(R.id.item_pts)).getText().toString());
            // Only positive differences get a sign added: 7 shows "+7", 0 shows "0", -3 keeps its
            // own "-3".
            assertEquals((rank.getDiff() > 0 ? "+" : "") + rank.getDiff(), ((TextView) row.findViewById(R.id.item_diff)).getText().toString());
            int[] c = ((GradientDrawable) row.getBackground()).getColors();
            // The first row of each parity fixes the gradient colours; every later row of that
            // parity must repeat them.
            if (colours[i % 2] == null) colours[i % 2] = c;
            assertArrayEquals(colours[i % 2], c);
            // Rows with club id 788 must use Constants.CLUB_COLOR and all others table_text; club
            // records that at least one such row was seen.
            boolean ours = rank.getIdClub() == 788;
            club |= ours;
            assertEquals(ours ? Constants.CLUB_COLOR : activity.getResources().getColor(R.color.table_text),
                    ((TextView) row.findViewById(R.id.item_name)).getCurrentTextColor());
        }
        assertTrue(club);
        assertFalse(java.util.Arrays.equals(colours[0], colours[1]));
        // Index 1 of the odd rows' gradient is its centre colour.
        assertEquals(activity.getResources().getColor(R.color.table_odd_center), colours[1][1]);
        // this 320dp portrait screen leaves the won to goals-against columns to wider screens
        assertNull(a.getView(1, null, list).findViewById(R.id.item_g));
        // Adding the landscape qualifier affects only views inflated afterwards, so a new
        // TableListAdapter inflates a fresh row with the extra columns. That adapter has no
        // leading non-rank row, so its position 0 is the first rank.
        RuntimeEnvironment.setQualifiers("+land");
        Rank first = (Rank) a.getItem(1);
        View wide = new TableListAdapter(activity).getView(0, null, list);
        assertEquals(String.valueOf(first.getG()), ((TextView) wide.findViewById(R.id.item_g)).getText().toString());
        assertEquals(String.valueOf(first.getBe()), ((TextView) wide.findViewById(R.id.item_gc)).getText().toString());

        // the refresh item synchronizes again
        Date synced = UpdateTable.lastUpdate;
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // lastUpdate is compared by reference: the wait ends once the sync stores a new Date
        // object.
        waitFor(() -> UpdateTable.lastUpdate != synced);
    }
}
