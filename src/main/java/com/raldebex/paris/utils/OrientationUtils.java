package com.raldebex.paris.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;

/**
 * Fixes or frees the screen orientation of an activity.
 */
public class OrientationUtils {

    /**
     * Keeps the activity in landscape, either way up.
     */
    public static void lockOrientationLandscape(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    /**
     * Lets the activity follow the device again.
     */
    public static void unlockOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
