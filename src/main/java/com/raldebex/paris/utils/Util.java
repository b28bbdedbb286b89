package com.raldebex.paris.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.widget.TextView;

/**
 * Reads the app's preferences file and sets texts that may hold HTML.
 */
public class Util {

    /**
     * The private preferences file shared by the whole app.
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("Paris RaldeBexPrefsFile", Context.MODE_PRIVATE);
    }

    /**
     * The chosen language code (eng, esp, fra, ita or deu); "eng" while none is stored.
     */
    public static String getLanguage(Context context) {
        String language = getSharedPreferences(context).getString("LANGUAGE", "");
        return "".equals(language) ? "eng" : language;
    }

    /**
     * The session cookie stored by AccountsActivity; "" when the user is not signed in.
     */
    public static String getCookie(Context context) {
        return getSharedPreferences(context).getString("authCookie", "");
    }

    /**
     * Shows the text rendered as HTML when it holds a tag or an entity, else as it is.
     */
    public static void setTextMaybeHtml(TextView view, String text) {
        if (text != null && text.matches("(?s).*(<[a-zA-Z/!][^>]*>|&#?[a-zA-Z0-9]+;).*")) {
            view.setText(Html.fromHtml(text));
        } else {
            view.setText(text);
        }
    }
}
