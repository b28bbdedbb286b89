/*
 * Serves the tweets from memory, the content provider or a download, in that order, through
 * getList. load reads one XML page, built from the stored language and an optional offset.
 * synchronization replaces listTweets with the first page and saves a copy of it on a new thread.
 * getMore appends further pages to the same list without storing them, so only the last
 * synchronized page survives a reload from the database. needSynchronization asks for a new
 * download once a minute has passed since the last one that brought tweets.
 */
package com.raldebex.paris.service;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.raldebex.paris.R;
import com.raldebex.paris.database.DataProvider;
import com.raldebex.paris.models.Tweet;
import com.raldebex.paris.utils.Util;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds the tweets (newest first) in static fields shared by the whole process: memory, then the
 * database, then the server.
 */
public class UpdateTwitter {

	/**
	 * getMore adds to this list in place, so it must not be null before getMore runs.
	 */
	public static List<Tweet> listTweets = null;
	/**
	 * Set only by a synchronization that brought tweets; a database load leaves it as it was.
	 */
	public static Date lastUpdate = null;
	public static int timeToUpdate = 1000*60; // 1 min

	public static boolean needSynchronization(Context context) {
		Date dateNow = new Date();
		// With lastUpdate at 0 ms, a time of 60000 gives false and 60001 gives true.
		return (lastUpdate==null)||(dateNow.getTime()>(lastUpdate.getTime()+timeToUpdate));
	}

	public static List<Tweet> getList(Context context) throws Exception {
		// getFromDatabase always sets a list, even an empty one, so the server is asked here only
		// when that list is still null; the fragments synchronize through needSynchronization
		if(listTweets==null)
			getFromDatabase(context);
		if(listTweets==null)
			synchronization(context);
		return listTweets;
	}

	public static void getFromDatabase(Context context) throws Exception {
		Log.i("Paris Foot News", "Get Tweets from DB");
		Cursor query;
		try {
			// Sorted by the stored time in milliseconds, newest first.
			query = context.getContentResolver().query(DataProvider.URI_TWITTER, DataProvider.projection_twitter, null, null,
					"date DESC");
		} catch(Exception e) {
			e.printStackTrace();
			Log.e("Paris Foot News", "Failed to get the Tweets in the database.");
			throw new Exception(context.getResources().getString(R.string.error_get_twitter_database));
		}
		// Assigned before the loop, so the rows go into listTweets itself as they are read.
		listTweets = new ArrayList<Tweet>();
		try {
			while(query.moveToNext()) {
				// The date column holds milliseconds, turned back into a Date here.
				listTweets.add(new Tweet(query.getString(query.getColumnIndex("user")), query.getString(query.getColumnIndex("text")),
						new Date(query.getLong(query.getColumnIndex("date")))));
			}
		} catch(Exception e) {
			e.printStackTrace();
			Log.e("Paris Foot News", "Failed to get the Tweets in the database.");
			throw new Exception(context.getResources().getString(R.string.error_get_twitter_database));
		} finally {
			// Runs whether reading the rows succeeded or not.
			query.close();
		}
	}

	public static void saveDatabase(final Context context) throws Exception {
		// Copied on the caller's thread, so tweets that getMore appends later are not saved by
		// this thread.
		final List<Tweet> listToSave = new ArrayList<Tweet>(listTweets);
		new Thread(new Runnable() {
			public void run() {
				Log.i("Paris Foot News", "Save Tweets in the DB");
				try {
					// Clearing every row first leaves exactly the copied tweets stored.
					context.getContentResolver().delete(DataProvider.URI_TWITTER, null, null);
					for(Tweet tweet : listToSave) {
						context.getContentResolver().insert(DataProvider.URI_TWITTER, DataProvider.addTweet(tweet));
					}
				} catch(Exception e) {
					e.printStackTrace();
					Log.e("Paris Foot News", "Failed to save the Tweets in the database.");
				}
			}
		}).start();
	}

	private static String text(Element entry, String tag) {
		Node n = entry.getElementsByTagName(tag).item(0);
		// A missing tag or an empty element gives null.
		return (n==null)||(n.getFirstChild()==null) ? null : n.getTextContent();
	}

	/**
	 * Reads one page of tweets from the server, from the min-th one.
	 */
	private static List<Tweet> load(Context context, String min) throws Exception {
		// min is appended as it is: "" asks for the first page, "&min=20" for the page starting at
		// the 20th tweet.
		URL url = new URL("https://app-backend.example/secure/getTweets?api_version=2&club=psg&language="+Util.getLanguage(context)+min);
		HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
		// Any status other than 200 ends in the caller's catch.
		if (conn.getResponseCode()!=HttpURLConnection.HTTP_OK) {
			throw new Exception("HTTP " + conn.getResponseCode());
		}
		InputStream is = conn.getInputStream();
		NodeList nodeList = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getDocumentElement().getElementsByTagName("tweet");
		List<Tweet> listTweetsTemp = new ArrayList<Tweet>();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Element e = (Element) nodeList.item(i);
			String date = text(e, "date");
			// A missing or empty date gives a null Date; new Date(String) throws on text it cannot
			// parse, which fails the whole page.
			listTweetsTemp.add(new Tweet(text(e, "user"), text(e, "text"), (date==null)||date.equals("") ? null : new Date(date)));
		}
		return listTweetsTemp;
	}

	/**
	 * Gets the newest tweets from the server. An empty answer keeps the list as it was.
	 */
	public static void synchronization(Context context) throws Exception {
		Log.i("Paris Foot News", "Synchronization of the Tweets");
		try {
			List<Tweet> listTweetsTemp = load(context, "");
			// An empty page changes neither the list nor lastUpdate.
			if (listTweetsTemp.size()>0) {
				lastUpdate = new Date();
				// Assigned on the calling thread, before saveDatabase copies it.
				listTweets = listTweetsTemp;
				saveDatabase(context);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("Paris Foot News", "Failed to Synchronize the Tweets");
			throw new Exception(context.getResources().getString(R.string.error_synchronize_twitter));
		}
	}

	/**
	 * Appends the next tweets, from the min-th one, to the list; they are not stored.
	 */
	public static void getMore(Context context, int min) throws Exception {
		Log.i("Paris Foot News", "More Tweets");
		try {
			List<Tweet> listTweetsTemp = load(context, "&min="+min);
			if (listTweetsTemp.size()>0) {
				// Appends to the list that callers already hold; getFromDatabase or
				// synchronization must have run first.
				listTweets.addAll(listTweetsTemp);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("Paris Foot News", "Failed to add more Tweets");
			// The cause is only printed; the caller sees just the localized message.
			throw new Exception(context.getResources().getString(R.string.error_add_more_twitter));
		}
	}
}
