/*
 * Stand-in for GCMRegistrar of Google's GCM client library (gcm.jar), which no registry here
 * serves. With no push server, register() makes up a registration id, keeps it in its own
 * preferences and hands it to the app's <package>.GCMIntentService in a registration intent, as
 * GCM would; unregister() clears it the same way.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
    }

    /**
     * Gives the device a new registration id and delivers it to the app's GCMIntentService.
     */
    public static void register(Context context, String... senderIds) {
        String regId = "APA91" + UUID.randomUUID().toString().replace("-", "");
        prefs(context).edit().putString("regId", regId).putBoolean("onServer", false).commit();
        deliver(context, new Intent(ACTION_REGISTRATION).putExtra("registration_id", regId));
    }

    /**
     * Clears the registration id and delivers the unregistered intent (carrying the old id).
     */
    public static void unregister(Context context) {
        String regId = getRegistrationId(context);
        prefs(context).edit().remove("regId").commit();
        deliver(context, new Intent(ACTION_REGISTRATION).putExtra("unregistered", regId));
    }

    /**
     * The current registration id, "" when the device is not registered.
     */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString("regId", "");
    }

    public static boolean isRegisteredOnServer(Context context) {
        return prefs(context).getBoolean("onServer", false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean("onServer", flag).commit();
    }

    private static void deliver(Context context, Intent intent) {
        intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
        context.startService(intent);
    }
}
