package com.raldebex.paris.service;

import android.content.Context;
import android.util.Log;

import com.raldebex.paris.R;
import com.raldebex.paris.utils.Util;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * The signed-in user's pseudo on the forums server.
 */
public class UpdateUser {

	/**
	 * Sends the pseudo (none for null) with the session cookie and returns the first line of the
	 * server's answer: "not logged in", "no account" (no pseudo given and the user has none yet),
	 * "pseudo already exist" or "ok"; a localized error message when the request fails.
	 */
	public static String addUser(Context context, String pseudo) {
		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			ArrayList<NameValuePair> attributes = new ArrayList<NameValuePair>();
			attributes.add(new BasicNameValuePair("pseudo", pseudo!=null ? pseudo : ""));
			HttpGet request = new HttpGet("https://forums-server.example/secure/addUser?" + URLEncodedUtils.format(attributes, "UTF-8"));
			request.setHeader("Cookie", Util.getCookie(context));
			HttpResponse response = httpClient.execute(request);
			BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			String res = rd.readLine();
			Log.i("Paris Foot News", "addUser: " + res);
			return res!=null ? res : "";
		} catch (Exception e) {
			e.printStackTrace();
			return context.getResources().getString(R.string.error_save);
		}
	}
}
