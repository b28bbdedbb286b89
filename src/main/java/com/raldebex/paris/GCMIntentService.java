/*
 * Receives push messages from the GCM library's base service, turns them into status-bar
 * notifications, and passes registration changes on to the app's server. The library calls the
 * overridden callbacks, and each one first stores the Context it was given in the static context
 * field, because generateNotification is static and takes its Context from there. onRegistered and
 * onUnregistered pass the registration id and the device language to ServerUtilities. onMessage
 * reads the message, action and link extras and hands them to generateNotification, which picks
 * the screen to open from the action.
 */
package com.raldebex.paris;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.raldebex.paris.activity.BrowserActivity;
import com.raldebex.paris.activity.NavDrawerActivity;
import com.raldebex.paris.utils.ServerUtilities;
import com.raldebex.paris.utils.Util;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

/**
 * IntentService responsible for handling GCM messages.
 */

public class GCMIntentService extends GCMBaseIntentService {

    @SuppressWarnings("hiding")
    private static final String TAG = "GCMIntentService";
    /**
     * Holds the last Context handed to any callback. generateNotification has no other Context, so
     * this must be assigned before that method is called, and every caller in this class does so
     * on its first line.
     */
    public static Context context;

    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
    	GCMIntentService.context=context;
        Log.i(TAG, "Device registered: regId = " + registrationId);
        // Sends the new registration id together with the device language that Util.getLanguage
        // reports.
        ServerUtilities.register(context, registrationId, Util.getLanguage(context));
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
    	GCMIntentService.context=context;
        Log.i(TAG, "Device unregistered");
        // The server is asked to drop the id only when GCMRegistrar records that this device was
        // registered there; otherwise the callback just logs.
        if (GCMRegistrar.isRegisteredOnServer(context)) {
            ServerUtilities.unregister(context, registrationId, Util.getLanguage(context));
        } else {
            Log.i(TAG, "Ignoring unregister callback");
        }
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
    	GCMIntentService.context=context;
        Log.i(TAG, "Received message");
        // Bundle.getString returns null for a missing key, so a message without an action or link
        // reaches generateNotification with nulls, and a null action matches neither branch there.
        String message = intent.getExtras().getString("message");
        String action = intent.getExtras().getString("action");
        String link = intent.getExtras().getString("link");
        generateNotification(message,action,link);
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
    	GCMIntentService.context=context;
        Log.i(TAG, "Received deleted messages notification");
        String message="TODO";
        String action="TODO";
        String link="TODO";
        generateNotification(message,action,link);
    }

    @Override
    public void onError(Context context, String errorId) {
    	GCMIntentService.context=context;
        Log.i(TAG, "Received error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
    	GCMIntentService.context=context;
        // log message
        Log.i(TAG, "Received recoverable error: " + errorId);
        // Returns the base class's decision for this error unchanged; the only thing added is the
        // log line.
        return super.onRecoverableError(context, errorId);
    }

    /**
     * Issues a notification to inform the user that server has sent a message.
     */
    private static void generateNotification(String message, String action, String link) {
        // Every value used below comes from the static context field set by the calling callback.
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int icon = R.drawable.ic_notification;
        long when = System.currentTimeMillis();
        String title = context.getString(R.string.app_name);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        Intent notificationIntent;
        PendingIntent intent;

        // The action picks the screen. "open" launches NavDrawerActivity, "link" with a non-null
        // link launches BrowserActivity, and any other action, including null, posts nothing.
        // Calling equals on the literal keeps a null action from throwing.
        if ("open".equals(action)) {

            notificationIntent = new Intent(context, NavDrawerActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses an existing NavDrawerActivity in the task instead
            // of stacking a second copy, and closes any activities above it.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // With request code 0 and no flags, an equal PendingIntent that already exists is
            // reused as it is; that works here because this intent carries no extras.
            intent = PendingIntent.getActivity(context, 0,
                    notificationIntent, 0);

            Notification notification = builder.setContentIntent(intent).setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_club)).setSmallIcon(icon).setTicker(title).setWhen(when).setAutoCancel(true).setContentTitle(title).setContentText(message).build();
            // Each branch uses its own fixed notification id. A new "open" message therefore
            // replaces the previous "open" notification but leaves a "link" notification in place.
            nm.notify(72163, notification);
        }
        else if ("link".equals(action) && link != null) {

            notificationIntent = new Intent(context, BrowserActivity.class);
            notificationIntent.putExtra("link", link);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // FLAG_UPDATE_CURRENT is needed because these Intents differ only in their link extra,
            // and extras do not count when PendingIntents are matched. Without the flag, an
            // earlier PendingIntent would be reused and the notification would open the old link.
            intent = PendingIntent.getActivity(context, 0,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification notification = builder.setContentIntent(intent).setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_club)).setSmallIcon(icon).setTicker(title).setWhen(when).setAutoCancel(true).setContentTitle(title).setContentText(message).build();
            nm.notify(72164, notification);
        }

    }

}
