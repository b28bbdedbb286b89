/*
 * getList answers from the static map, filling it from the content provider on first use and from
 * the server if that gives no list. synchronization replaces a poll's list with the server's first
 * page, records when and for which poll, and saves a copy to the database on a background thread.
 * morePollComments appends later pages to the same list in memory only, and needSynchronization
 * compares the record with currentPollId. addPollComment and addAbuse go through send, which turns
 * the server's one-line answer into a string to show.
 */
package com.raldebex.paris.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.raldebex.paris.R;
import com.raldebex.paris.activity.AccountsActivity;
import com.raldebex.paris.database.DataProvider;
import com.raldebex.paris.models.Comment;
import com.raldebex.paris.utils.Util;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds the comments of the polls (poll id -> comments, newest first) in static fields shared by
 * the whole process: memory, then the database, then the server.
 */
public class UpdatePollComments {

	/**
	 * Lists are handed out by reference: getList returns the stored list and morePollComments
	 * appends to it, so callers see the additions.
	 */
	public static HashMap<String, List<Comment>> hm = new HashMap<String, List<Comment>>();
	/**
	 * The poll shown now, set by callers; needSynchronization asks for a new synchronization
	 * whenever it differs from lastPollId.
	 */
	public static String currentPollId = null;
	public static Date lastUpdate = null;
	// The poll of the last synchronization
	private static String lastPollId = null;

	public static int timeToUpdate = 1000*10; // 10 seconds

	/**
	 * True when no synchronization has succeeded yet, when the last one is older than
	 * timeToUpdate, or when it was for another poll than currentPollId.
	 */
	public static boolean needSynchronization(Context context) {
		// Example: with lastUpdate at t and now at t+11000 ms, 11000 is past 10000, so the result
		// is true; at t+5000 it is false unless currentPollId is null or names another poll.
		Date dateNow = new Date();
		return (lastUpdate==null)||(dateNow.getTime()>(lastUpdate.getTime()+timeToUpdate))
				||(currentPollId==null)||!currentPollId.equals(lastPollId);
	}

	public static List<Comment> getList(Context context, String pollId) throws Exception {
		// getFromDatabase always sets a list, even an empty one, so the server is asked here only
		// when that list is still null; the fragments synchronize through needSynchronization
		if(hm.get(pollId)==null)
			getFromDatabase(context, pollId);
		if(hm.get(pollId)==null)
			synchronization(context, pollId);
		return hm.get(pollId);
	}

	public static void getFromDatabase(Context context, String pollId) throws Exception {
		Log.i("Paris Foot News", "Get Poll comments from DB");
		Cursor query;
		try {
			// Any failure of the query itself is replaced by the localized database error; the
			// stack trace is only logged.
			query = context.getContentResolver().query(DataProvider.URI_POLL_COMMENT, DataProvider.projection_poll_comment, "idPoll=?",
					new String[] { pollId }, null);
		} catch(Exception e) {
			e.printStackTrace();
			Log.e("Paris Foot News", "Failed to get the Poll comments in the database.");
			throw new Exception(context.getResources().getString(R.string.error_get_poll_comments_database));
		}
		List<Comment> listComments = new ArrayList<Comment>();
		try {
			while(query.moveToNext()) {
				listComments.add(new Comment(query.getString(query.getColumnIndex("id")), query.getString(query.getColumnIndex("idPoll")),
						query.getString(query.getColumnIndex("user")), query.getString(query.getColumnIndex("message")),
						query.getString(query.getColumnIndex("link")), new Date(query.getLong(query.getColumnIndex("date")))));
			}
			// The comments are sorted newest first here, because the cursor is queried with no
			// sort order.
			Collections.sort(listComments);
			hm.put(pollId, listComments);
		} catch(Exception e) {
			e.printStackTrace();
			Log.e("Paris Foot News", "Failed to get the Poll comments in the database.");
			throw new Exception(context.getResources().getString(R.string.error_get_poll_comments_database));
		} finally {
			query.close();
		}
	}

	public static void saveDatabase(final Context context, final String pollId, List<Comment> listComments) throws Exception {
		// This copy lets the background thread iterate a list that morePollComments, which appends
		// to the list in hm, cannot change under it.
		final List<Comment> listToSave = new ArrayList<Comment>(listComments);
		// Runs off the caller's thread and returns at once; a failure is only logged, and the
		// caller never learns of it.
		new Thread(new Runnable() {
			public void run() {
				Log.i("Paris Foot News", "Save Poll comments in the DB");
				try {
					// All stored rows of the poll are deleted before the new ones are inserted, so
					// the rows end up holding exactly this list.
					context.getContentResolver().delete(DataProvider.URI_POLL_COMMENT, "idPoll=?", new String[] { pollId });
					for(Comment comment : listToSave) {
						context.getContentResolver().insert(DataProvider.URI_POLL_COMMENT, DataProvider.addComment(comment));
					}
				} catch(Exception e) {
					e.printStackTrace();
					Log.e("Paris Foot News", "Failed to save the Poll comments in the database.");
				}
			}
		}).start();
	}

	private static String text(Element entry, String tag) {
		Node n = entry.getElementsByTagName(tag).item(0);
		// Returns null when the tag is absent or has no child node, so an empty element reads as
		// null rather than "".
		return (n==null)||(n.getFirstChild()==null) ? null : n.getTextContent();
	}

	/**
	 * Reads one page of the poll's comments from the server, from the min-th one, newest first.
	 */
	private static List<Comment> load(Context context, String pollId, String min) throws Exception {
		// min is appended as it is: "" for the first page, or for example "&min=20" from
		// morePollComments; only pollId is URL-encoded.
		URL url = new URL("https://sport-forums.appspot.com/secure/getPollComments?api_version=2&club=psg&language="+Util.getLanguage(context)
				+"&pollId="+URLEncoder.encode(pollId, "UTF-8")+min);
		HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
		// Any status other than 200 fails the page, with the code in the message.
		if (conn.getResponseCode()!=HttpURLConnection.HTTP_OK) {
			throw new Exception("HTTP " + conn.getResponseCode());
		}
		InputStream is = conn.getInputStream();
		NodeList nodeList = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getDocumentElement().getElementsByTagName("comment");
		List<Comment> listComments = new ArrayList<Comment>();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Element e = (Element) nodeList.item(i);
			String date = text(e, "date");
			String link = text(e, "link");
			// An empty or missing link or date becomes null; a date string is parsed by the
			// Date(String) constructor.
			listComments.add(new Comment(text(e, "id"), text(e, "idPoll"), text(e, "user"), text(e, "message"),
					(link==null)||link.equals("") ? null : link, (date==null)||date.equals("") ? null : new Date(date)));
		}
		Collections.sort(listComments);
		return listComments;
	}

	/**
	 * Gets the newest comments of the poll from the server and stores them in place of that poll's
	 * stored ones.
	 */
	public static void synchronization(Context context, String pollId) throws Exception {
		Log.i("Paris Foot News", "Synchronization of the Poll comments");
		try {
			List<Comment> listComments = load(context, pollId, "");
			// lastUpdate and lastPollId are set only after load succeeds, so a failed
			// synchronization leaves needSynchronization true.
			lastUpdate = new Date();
			lastPollId = pollId;
			// The server page replaces the whole list, dropping any pages added by
			// morePollComments.
			hm.put(pollId, listComments);
			saveDatabase(context, pollId, listComments);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("Paris Foot News", "Failed to Synchronize the Poll comments");
			throw new Exception(context.getResources().getString(R.string.error_synchronize_poll_comments));
		}
	}

	/**
	 * Appends the next comments of the poll, from the min-th one; they are not stored.
	 */
	public static void morePollComments(Context context, String pollId, int min) throws Exception {
		Log.i("Paris Foot News", "More Poll comments");
		try {
			List<Comment> listComments = load(context, pollId, "&min="+min);
			if (listComments.size()>0) {
				// The poll's list must already be in hm; without it this throws
				// NullPointerException, which is reported as the localized error below. Each page
				// is sorted only within itself.
				hm.get(pollId).addAll(listComments);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("Paris Foot News", "Failed to add more Poll comments");
			throw new Exception(context.getResources().getString(R.string.error_add_more_poll_comments));
		}
	}

	public static String addPollComment(Context context, String pollId, String message, String link, String device) {
		ArrayList<NameValuePair> attributes = new ArrayList<NameValuePair>();
		attributes.add(new BasicNameValuePair("pollId", pollId!=null ? pollId : ""));
		attributes.add(new BasicNameValuePair("message", message!=null ? message : ""));
		attributes.add(new BasicNameValuePair("link", link!=null ? link : ""));
		attributes.add(new BasicNameValuePair("device", device!=null ? device : ""));
		return send(context, "https://sport-forums.appspot.com/secure/addPollComment?", attributes);
	}

	public static String addAbuse(Context context, String commentId) {
		ArrayList<NameValuePair> attributes = new ArrayList<NameValuePair>();
		attributes.add(new BasicNameValuePair("commentId", commentId!=null ? commentId : ""));
		return send(context, "https://sport-forums.appspot.com/secure/addAbusePollComment?", attributes);
	}

	/**
	 * Sends the request with the session cookie. Returns "" on success, "unknown" after opening
	 * the login screen, or a localized error message.
	 */
	private static String send(Context context, String path, ArrayList<NameValuePair> attributes) {
		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			attributes.add(new BasicNameValuePair("club", "psg"));
			attributes.add(new BasicNameValuePair("language", Util.getLanguage(context)));
			// The parameters, including the club and language just added to the caller's list, go
			// into the query string after the path, URL-encoded as UTF-8.
			HttpGet request = new HttpGet(path + URLEncodedUtils.format(attributes, "UTF-8"));
			request.setHeader("Cookie", Util.getCookie(context));
			HttpResponse response = httpClient.execute(request);
			BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			// Only the first line of the answer is checked; a body with no line gives null, which
			// fails in contains and ends in the save error.
			String res = rd.readLine();
			// The checks run in order, so an answer containing both "banish" and "failed" gives
			// the banish message.
			if (res.contains("banish")) {
				return context.getResources().getString(R.string.error_banish);
			}
			if (res.contains("user unknown") || res.contains("not logged in")) {
				// An unknown or logged-out user is sent to the accounts screen, and the caller
				// gets "unknown" instead of a message.
				Intent intent = new Intent(context, AccountsActivity.class);
				context.startActivity(intent);
				return "unknown";
			}
			if (res.contains("failed")) {
				return context.getResources().getString(R.string.error_save);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return context.getResources().getString(R.string.error_save);
		}
		// Any other answer counts as success.
		return "";
	}
}
