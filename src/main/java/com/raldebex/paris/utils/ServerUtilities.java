package com.raldebex.paris.utils;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Tells the app server which GCM registration ids want push messages. Called from
 * GCMIntentService's worker thread, so the requests run in place.
 */
public final class ServerUtilities {

    /**
     * Registers the id with the server; only an "ok" answer marks the device registered there.
     */
    public static void register(Context context, String regId, String language) {
        Log.i("Paris Foot News", "Registering device on the server (regId = " + regId + ")");
        if (post("https://app-backend.example/register", regId, language)) {
            GCMRegistrar.setRegisteredOnServer(context, true);
        }
    }

    /**
     * Asks the server to drop the id. The device counts as unregistered there in any case, since
     * GCM no longer delivers to this id.
     */
    public static void unregister(Context context, String regId, String language) {
        Log.i("Paris Foot News", "Unregistering device on the server (regId = " + regId + ")");
        post("https://app-backend.example/unregister", regId, language);
        GCMRegistrar.setRegisteredOnServer(context, false);
    }

    /**
     * Posts regId, language and club as a form; true when the first line of the answer is ok.
     */
    private static boolean post(String url, String regId, String language) {
        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("regId", regId));
            params.add(new BasicNameValuePair("language", language));
            params.add(new BasicNameValuePair("club", "psg"));
            HttpPost httpPost = new HttpPost(url);
            httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            HttpResponse httpResponse = httpClient.execute(httpPost);
            BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
            String result = reader.readLine();
            if (result != null && result.startsWith("ok")) {
                return true;
            }
            Log.e("Paris Foot News", "Server refused " + url + ": " + result);
        } catch (Exception e) {
            Log.e("Paris Foot News", "Failed to reach " + url, e);
        }
        return false;
    }
}
