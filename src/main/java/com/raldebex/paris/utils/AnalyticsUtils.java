package com.raldebex.paris.utils;

import android.content.Context;
import android.util.Log;

/**
 * Page view tracking. Google Analytics is not part of this build: a page view is written to the
 * log.
 */
public class AnalyticsUtils {

    private static AnalyticsUtils instance;

    public static AnalyticsUtils getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsUtils();
        }
        return instance;
    }

    public void trackPageView(String page) {
        Log.i("Paris Foot News", "Page view: " + page);
    }
}
