/*
 * Drives the settings, language and push-message paths of the app through Robolectric, using the
 * AppTest helpers to launch the app and pick drawer entries. One test turns notifications on and
 * off and follows the GCM registration to the server and back. Robolectric only records a service
 * start, so that test runs it by hand. Another switches the language from English to French and
 * checks that the relaunched activity shows only French news and sources. The third feeds three
 * push intents straight into GCMIntentService and checks which notifications it posts and where
 * they lead.
 */
package com.raldebex.paris;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gcm.GCMRegistrar;
import com.raldebex.paris.activity.BrowserActivity;
import com.raldebex.paris.activity.NavDrawerActivity;
import com.raldebex.paris.fragment.FragmentRss;
import com.raldebex.paris.fragment.FragmentSettings;
import com.raldebex.paris.models.RssItem;
import com.raldebex.paris.service.UpdateRss;
import com.raldebex.paris.utils.Util;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

public class SettingsPushTest extends AppTest {

    /**
     * UpdateRss keeps its news in static fields, which outlive a single test in the same JVM, so
     * each test starts from a fresh list and no record of a last update.
     */
    @Before
    public void reset() {
        UpdateRss.init();
        UpdateRss.lastUpdate = null;
    }

    /** Runs the GCM intent that the app started through GCMIntentService, as the system would. */
    private void runStartedService() {
        // Robolectric records a started service instead of running it; this pops the oldest
        // recorded intent, so calls must follow the order in which the app started services.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), intent.getComponent().getClassName());
        // Creates the service with that intent and delivers one start command with flags 0 and
        // start id 1, which is what lets the registration or unregistration reach the server.
        Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void notificationToggleRegistersOnServerAndUnregisters() {
        Context c = context();
        NavDrawerActivity activity = launch("fra");
        FragmentSettings settings = (FragmentSettings) choose(activity, 10);
        ToggleButton toggle = (ToggleButton) settings.getView().findViewById(R.id.setting_notification_value);
        // Notifications are off on a fresh install, so the first click turns them on.
        assertFalse(toggle.isChecked());

        toggle.performClick();
        // The default passed to getBoolean is the opposite of the expected value, so a missing key
        // fails the check as well.
        assertTrue(Util.getSharedPreferences(c).getBoolean("notif", false));
        String regId = GCMRegistrar.getRegistrationId(c);
        assertFalse(regId.isEmpty());
        // The server registration only happens once the started service runs; without this call
        // the wait below would never succeed.
        runStartedService();
        waitFor(() -> GCMRegistrar.isRegisteredOnServer(c));
        // The settings screen is chosen again so its view is rebuilt from the stored state,
        // showing that the toggle reads it back as on.
        toggle = (ToggleButton) ((FragmentSettings) choose(activity, 10)).getView().findViewById(R.id.setting_notification_value);
        assertTrue(toggle.isChecked());

        toggle.performClick();
        // The default is true here, so only an explicitly stored false passes.
        assertFalse(Util.getSharedPreferences(c).getBoolean("notif", true));
        // Turning notifications off clears the local registration id to an empty string before the
        // service tells the server.
        assertEquals("", GCMRegistrar.getRegistrationId(c));
        runStartedService();
        waitFor(() -> !GCMRegistrar.isRegisteredOnServer(c));
    }

    @Test
    public void languageResetRelaunchesAndFrenchGivesFrenchNewsAndSources() {
        NavDrawerActivity activity = launch("eng");
        // News, Sources and OK: the English sites are synchronized and held
        FragmentRss english = (FragmentRss) content(activity);
        // The English feed must give at least ten items before the sources dialog is opened.
        waitFor(() -> english.getListAdapter().getCount() >= 10);
        AlertDialog sources = sources(activity);
        // After confirming the sources, the wait below holds until the refresh menu item no longer
        // has an action view, and only then is the language changed.
        sources.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.menu_refresh);
        waitFor(() -> refresh.getActionView() == null);

        FragmentSettings settings = (FragmentSettings) choose(activity, 10);
        TextView value = (TextView) settings.getView().findViewById(R.id.settings_language_value);
        assertEquals(context().getString(R.string.lang_english), value.getText().toString());

        // Clicking the language row blanks the stored language and starts the main activity again,
        // which Robolectric records rather than runs.
        settings.getView().findViewById(R.id.settings_layout_language).performClick();
        assertEquals("", Util.getSharedPreferences(context()).getString("LANGUAGE", null));
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        assertEquals(NavDrawerActivity.class.getName(), relaunch.getComponent().getClassName());

        // Building the recorded intent performs the relaunch; with no stored language it shows the
        // language dialog, whose third entry is French, as StartTest also relies on.
        NavDrawerActivity again = Robolectric.buildActivity(NavDrawerActivity.class, relaunch).setup().get();
        ListView languages = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        languages.performItemClick(languages.getChildAt(2), 2, 2);
        assertEquals("fra", Util.getLanguage(context()));
        // the seed's French feed has only these two sites
        waitFor(() -> {
            List<RssItem> news = UpdateRss.getRssList();
            if (news == null || news.isEmpty()) return false;
            for (RssItem item : news)
                if (!item.getSite().equals("Le Journal du Parc") && !item.getSite().equals("Foot Matin")) return false;
            return true;
        });
        // The news screen of the new activity must show every item held in UpdateRss.
        assertEquals(UpdateRss.getRssList().size(), ((FragmentRss) content(again)).getListAdapter().getCount());
        ListView sites = sources(again).getListView();
        // Exactly two source rows are listed, and the loop checks that each checkbox label names
        // one of the two French sites.
        assertEquals(2, sites.getCount());
        for (int i = 0; i < sites.getCount(); i++)
            assertTrue(Arrays.asList("Le Journal du Parc", "Foot Matin").contains(
                    ((CheckBox) sites.getChildAt(i).findViewById(R.id.idCbx)).getText().toString()));
    }

    @Test
    public void pushMessagesOpenAppOrLinkAndOthersPostNothing() {
        // One service instance handles all three messages, each with its own start id counting up
        // from 1.
        ServiceController<GCMIntentService> service = Robolectric.buildService(GCMIntentService.class).create();
        // Each row holds the action, the message text and the link; only the link action carries a
        // link.
        String[][] messages = {{"other", "Ignored", null}, {"open", "Match tonight", null},
                {"link", "Read this", "http://feeds.example/articles/1.html"}};
        int id = 0;
        for (String[] m : messages) {
            // The intent uses the GCM receive action so the service handles it as an incoming push
            // message.
            Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("action", m[0])
                    .putExtra("message", m[1]).putExtra("link", m[2]);
            service.get().onStartCommand(push, 0, ++id);
        }
        NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // The "other" action posts nothing, so once two notifications are there the count must
        // still be exactly two.
        waitFor(() -> shadowOf(nm).getAllNotifications().size() >= 2);
        assertEquals(2, shadowOf(nm).getAllNotifications().size());

        // The "open" message is looked up by its fixed notification id; the "link" message uses
        // the next id.
        Notification open = shadowOf(nm).getNotification(72163);
        assertEquals(context().getString(R.string.app_name), shadowOf(open).getContentTitle());
        assertEquals("Match tonight", shadowOf(open).getContentText());
        assertEquals(R.drawable.ic_notification, open.icon);
        assertNotNull(open.getLargeIcon());
        // The intent saved in the pending intent shows that tapping the notification opens the
        // main activity.
        Intent target = shadowOf(open.contentIntent).getSavedIntent();
        assertEquals(NavDrawerActivity.class.getName(), target.getComponent().getClassName());

        Notification link = shadowOf(nm).getNotification(72164);
        assertEquals("Read this", shadowOf(link).getContentText());
        target = shadowOf(link.contentIntent).getSavedIntent();
        assertEquals(BrowserActivity.class.getName(), target.getComponent().getClassName());
        // The browser receives the pushed link under the "link" extra.
        assertEquals("http://feeds.example/articles/1.html", target.getStringExtra("link"));
    }
}
