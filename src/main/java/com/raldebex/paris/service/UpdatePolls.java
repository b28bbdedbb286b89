/*
 * Keeps one process-wide list of polls in static fields and fills it lazily: first from memory,
 * then from the content provider, then from the server. synchronization downloads the first page
 * of polls as XML and parses each poll element through parseData. It then sorts the result,
 * replaces the shared list and rewrites the local table on a background thread through
 * saveDatabase. morePolls appends later pages to the same list, so the list must already be loaded
 * before it runs. addPoll, addVote and addAbuse each send one GET with the session cookie and turn
 * the first line of the reply into a localized error, "unknown", or an empty string.
 */
package com.raldebex.paris.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.raldebex.paris.R;
import com.raldebex.paris.activity.AccountsActivity;
import com.raldebex.paris.database.DataProvider;
import com.raldebex.paris.models.Poll;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UpdatePolls {

	// More parameters
	public static Date lastUpdate = null;
	
	// Liste de données
	public static List<Poll> listPoll = null;

	/**
	 * Interval in milliseconds.
	 */
	public static int timeToUpdate = 1000*10; // 10 seconds
	
	/**
	 * Compares now against lastUpdate plus timeToUpdate, strictly. Example: lastUpdate at 100000
	 * ms gives false at 110000 and true from 110001 on.
	 */
	public static boolean needSynchronization(Context context) {
		Date dateNow = new Date();
		if((lastUpdate==null)||(dateNow.getTime()>(lastUpdate.getTime()+timeToUpdate)))
			return true;
		else {
			return false;
		}
	}
	
	public static List<Poll> getList(Context context) throws Exception {
		// First we check if this object is null
		if(listPoll!=null)
			return listPoll;
		
		// Second we check if there is an entry in database
		getFromDatabase(context);
		// getFromDatabase assigns a fresh list before reading rows, so an empty table gives a
		// non-null empty list that is returned here.
		if(listPoll!=null)
			return listPoll;
		
		// Last we need to get it from server
		synchronization(context);
		if(listPoll!=null)
			return listPoll;
		else 
			return null;
	}

	/**
	 * Replaces listPoll with every row of the poll table, sorted by Poll's natural order. A
	 * failure in the query or while reading rows is rethrown as an Exception carrying a localized
	 * message.
	 */
	public static void getFromDatabase(Context context) throws Exception {
		Log.i("Paris Foot News", "Get Poll from DB");
		Cursor query;
		try {
			query = context.getContentResolver().query(DataProvider.URI_POLL , DataProvider.projection_poll, null, null, null);
		} catch(Exception e) {
			e.printStackTrace();
			Log.e("Paris Foot News", "Failed to get the Poll in the database.");
			throw new Exception(context.getResources().getString(R.string.error_get_polls_database));
		}
		// The list is replaced before the rows are read, so if a row fails, listPoll keeps the
		// polls read up to that point while the exception propagates.
		listPoll = new ArrayList<Poll>();
		try {
			while(query.moveToNext()) {
				String id = null;
				// Text columns are checked for null first, so a missing value stays null instead
				// of being read.
				if (query.getString(query.getColumnIndex("id"))!=null)
					id = query.getString(query.getColumnIndex("id"));
				String user = null;
				if (query.getString(query.getColumnIndex("user"))!=null)
					user = query.getString(query.getColumnIndex("user"));
				String title = null;
				if (query.getString(query.getColumnIndex("title"))!=null)
					title = query.getString(query.getColumnIndex("title"));
				Date date = null;
				// Dates are stored as epoch milliseconds and are always rebuilt as Date objects,
				// with no null check unlike the other columns.
				Long dateLong = query.getLong(query.getColumnIndex("date"));
				date = new Date(dateLong);
				Date lastComment = null;
				Long lastCommentLong = query.getLong(query.getColumnIndex("lastComment"));
				lastComment = new Date(lastCommentLong);
				Integer iLikeNum = null;
				// Counts are tested as strings first, so an SQL NULL becomes a null Integer
				// instead of a number.
				if (query.getString(query.getColumnIndex("iLikeNum"))!=null)
					iLikeNum = query.getInt(query.getColumnIndex("iLikeNum"));
				Integer iDislikeNum = null;
				if (query.getString(query.getColumnIndex("iDislikeNum"))!=null)
					iDislikeNum = query.getInt(query.getColumnIndex("iDislikeNum"));
				Integer iDontcareNum = null;
				if (query.getString(query.getColumnIndex("iDontcareNum"))!=null)
					iDontcareNum = query.getInt(query.getColumnIndex("iDontcareNum"));
				Integer nbComments = null;
				if (query.getString(query.getColumnIndex("nbComments"))!=null)
					nbComments = query.getInt(query.getColumnIndex("nbComments"));
				Poll poll = new Poll(id, user, title, date, lastComment, iLikeNum, iDislikeNum, iDontcareNum, nbComments);
				listPoll.add(poll);
			}
			Collections.sort(listPoll);
		} catch(Exception e) {
			e.printStackTrace();
			Log.e("Paris Foot News", "Failed to get the Poll in the database.");
			throw new Exception(context.getResources().getString(R.string.error_get_polls_database));
		} finally {
			// Runs on success and on failure, so the cursor is released either way.
			query.close();
		}
	}

	public static void saveDatabase(final Context context) throws Exception {
		// A copy, so that the list is not read while a later page is added to it
		final List<Poll> list = new ArrayList<Poll>(listPoll);
		// Runs on its own thread, so the method returns before writing finishes and errors here
		// are only logged, never reported to the caller.
		Thread t = new Thread(new Runnable() {
			public void run() {
				Log.i("Paris Foot News", "Save Poll in the DB");
				// First we erase our database
				try {
					// Deleting before inserting makes the table mirror the snapshot; if an insert
					// fails partway, only the polls inserted before it remain.
					context.getContentResolver().delete(DataProvider.URI_POLL, null, null);
					for(Poll poll : list) {
						context.getContentResolver().insert(DataProvider.URI_POLL, DataProvider.addPoll(poll));
					}
				} catch(Exception e) {
					e.printStackTrace();
					Log.e("Paris Foot News", "Failed to save the Poll in the database.");
				}
			}

		});
		t.start();
	}

	/**
	 * Maps each poll element to a Poll by reading the first element of each named tag inside it;
	 * the order of the node list is kept.
	 */
	private static ArrayList<Poll> parseData(NodeList nodeList) {
		ArrayList<Poll> listPollsTemp = new ArrayList<Poll>();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Element entry = (Element) nodeList.item(i);
			Element idE = (Element) entry.getElementsByTagName("id").item(0);
			Element userE = (Element) entry.getElementsByTagName("user").item(0);
			Element titleE = (Element) entry.getElementsByTagName("title").item(0);
			Element dateE = (Element) entry.getElementsByTagName("date").item(0);
			Element lastCommentE = (Element) entry.getElementsByTagName("lastComment").item(0);
			Element iLikeNumE = (Element) entry.getElementsByTagName("iLikeNum").item(0);
			Element iDislikeNumE = (Element) entry.getElementsByTagName("iDislikeNum").item(0);
			Element iDontcareNumE = (Element) entry.getElementsByTagName("iDontcareNum").item(0);
			Element nbCommentsE = (Element) entry.getElementsByTagName("nbComments").item(0);

			String id = idE.getFirstChild().getNodeValue();
			String user = userE.getFirstChild().getNodeValue();
			// A text value can be split across several child nodes, so the siblings are
			// concatenated. Example: nodes "Allez " and "Paris" give "Allez Paris".
			if (userE.getChildNodes().getLength()>1) {
				Node n = userE.getFirstChild();
				n = n.getNextSibling();
				while (n!=null) {
					user = user + n.getNodeValue();
					n = n.getNextSibling();
				}
			}
			String title = titleE.getFirstChild().getNodeValue();
			if (titleE.getChildNodes().getLength()>1) {
				Node n = titleE.getFirstChild();
				n = n.getNextSibling();
				while (n!=null) {
					title = title + n.getNodeValue();
					n = n.getNextSibling();
				}
			}
			Date date = null;
			// Dates are optional: a missing element, an element with no child or empty text each
			// give null; otherwise the text goes to the Date(String) constructor.
			if ((dateE!=null)&&(dateE.getFirstChild()!=null)&&!dateE.getFirstChild().getNodeValue().equals(""))
				date = new Date(dateE.getFirstChild().getNodeValue());
			Date lastComment = null;
			if ((lastCommentE!=null)&&(lastCommentE.getFirstChild()!=null)&&!lastCommentE.getFirstChild().getNodeValue().equals(""))
				lastComment = new Date(lastCommentE.getFirstChild().getNodeValue());
			// Counts are parsed as decimal integers; non-numeric text throws
			// NumberFormatException, which synchronization and morePolls turn into their own
			// error.
			int iLikeNum = Integer.valueOf(iLikeNumE.getFirstChild().getNodeValue());
			int iDislikeNum = Integer.valueOf(iDislikeNumE.getFirstChild().getNodeValue());
			int iDontcareNum = Integer.valueOf(iDontcareNumE.getFirstChild().getNodeValue());
			int nbComments = Integer.valueOf(nbCommentsE.getFirstChild().getNodeValue());
			Poll poll = new Poll(id, user, title, date, lastComment, iLikeNum, iDislikeNum, iDontcareNum, nbComments);
			listPollsTemp.add(poll);
		}
		return listPollsTemp;
	}
	
	
	
	
	// -------------------------------------------------------------------------------------------------------------------------
	// Synchronisation
	// -------------------------------------------------------------------------------------------------------------------------
	
	public static void synchronization(final Context context) throws Exception {
		// Asks for the first page of polls. The list and lastUpdate change only when the reply
		// holds at least one poll; otherwise both keep their old values. Every failure, including
		// a non-200 status, leaves as one exception with a localized message.
		Log.i("Paris Foot News", "Synchronization of the Polls");
		HttpsURLConnection conn = null;
		try {
			URL url = new URL("https://sport-forums.appspot.com/secure/getPolls?api_version=2&club=psg&language="+Util.getLanguage(context));
			conn = (HttpsURLConnection) url.openConnection();
			
			// This throw is inside the try, so the catch below logs it again and rethrows it with
			// the same message.
			if (conn.getResponseCode()!=HttpURLConnection.HTTP_OK) {
				Log.e("Paris Foot News", "Failed to Synchronize the Polls");
				throw new Exception(context.getResources().getString(R.string.error_synchronize_polls)); 
			}
			
			ArrayList<Poll> listPollsTemp = new ArrayList<Poll>();
			InputStream is = conn.getInputStream();
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document document = db.parse(is);
			// getElementsByTagName matches poll elements at any depth under the root, not only
			// direct children.
			NodeList nodeList = document.getDocumentElement().getElementsByTagName("poll");
			if (nodeList.getLength()>0) {
				listPollsTemp = parseData(nodeList);
			}
			if ((listPollsTemp!=null)&&(listPollsTemp.size()>0)) {
				lastUpdate = new Date();
				// A new list is built rather than the old one being cleared, so a caller holding
				// the previous list sees it unchanged.
				listPoll = new ArrayList<Poll>();
				listPoll.addAll(listPollsTemp);
				Collections.sort(listPoll);
				// Called after the sort, so the snapshot handed to the background thread is
				// already in sorted order.
				saveDatabase(context);
			}
		}
		catch (Exception e) {
			Log.e("Paris Foot News", "Failed to Synchronize the Polls");
			e.printStackTrace();
			throw new Exception(context.getResources().getString(R.string.error_synchronize_polls)); 
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * Fetches the page the server picks from min and appends it. Each page is sorted on its own
	 * before being appended, so the whole list stays ordered only page by page. Nothing is saved
	 * and lastUpdate is not touched.
	 */
	public static void morePolls(Context context, int min) throws Exception {
		Log.i("Paris Foot News", "MorePolls");
		HttpsURLConnection conn = null;
		try {
			URL url = new URL("https://sport-forums.appspot.com/secure/getPolls?api_version=2&club=psg&language="+Util.getLanguage(context)+"&min="+min);
			conn = (HttpsURLConnection) url.openConnection();
			
			if (conn.getResponseCode()!=HttpURLConnection.HTTP_OK) {
				Log.e("Paris Foot News", "Failed to add more Polls");
				throw new Exception(context.getResources().getString(R.string.error_add_more_polls)); 
			}
			
			ArrayList<Poll> listPollsTemp = new ArrayList<Poll>();
			InputStream is = conn.getInputStream();
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document document = db.parse(is);
			NodeList nodeList = document.getDocumentElement().getElementsByTagName("poll");
			if (nodeList.getLength()>0) {
				listPollsTemp = parseData(nodeList);
			}
			if ((listPollsTemp!=null)&&(listPollsTemp.size()>0)) {
				Collections.sort(listPollsTemp);
				// listPoll must already be non-null here, filled earlier by getList or
				// synchronization.
				listPoll.addAll(listPollsTemp);
			}
		}
		catch (Exception e) {
			Log.e("Paris Foot News", "Failed to add more Polls");
			throw new Exception(context.getResources().getString(R.string.error_add_more_polls)); 
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * Sends a new poll title. A null title or device becomes an empty value. Returns the localized
	 * ban message, "unknown" after opening the accounts screen, the localized save error, or ""
	 * for any other reply.
	 */
	public static String addPoll(Context context, String title, String device) {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			ArrayList<NameValuePair> attributes = new ArrayList<NameValuePair>();
			if (title!=null)
				attributes.add(new BasicNameValuePair("title", title));
			else 
				attributes.add(new BasicNameValuePair("title", ""));
			if (device!=null)
				attributes.add(new BasicNameValuePair("device", device));
			else 
				attributes.add(new BasicNameValuePair("device", ""));
			attributes.add(new BasicNameValuePair("club", "psg"));
			attributes.add(new BasicNameValuePair("language", Util.getLanguage(context)));
		
			// URLEncodedUtils.format writes name=value pairs joined by '&' in form encoding, for
			// example a title of "Qui gagne ?" becomes title=Qui+gagne+%3F.
			String url = "https://sport-forums.appspot.com/secure/addPoll?" + URLEncodedUtils.format(attributes, "UTF-8");
			HttpGet request = new HttpGet(url);
			request.setHeader("Cookie", Util.getCookie(context));
		
			HttpResponse response = httpClient.execute(request);
		
			BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			// Only the first line of the reply is checked, in this order: "banish", then the login
			// texts, then "failed". So a line holding both "banish" and "failed" gives the ban
			// message.
			if (rd!=null) {
				String res = rd.readLine();
				if (res.contains("banish")) {
					return context.getResources().getString(R.string.error_banish);
				}
				if (res.contains("user unknown") || res.contains("not logged in")) {
					// The accounts screen is started from the given context before "unknown" is
					// returned.
					Intent intent = new Intent(context, AccountsActivity.class);
					context.startActivity(intent);
					return "unknown";
				}
				if (res.contains("failed")) {
					return context.getResources().getString(R.string.error_save);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return context.getResources().getString(R.string.error_save);
		} finally {
			// Runs on every path, including the early returns above, so the client's connections
			// are always released.
			httpClient.getConnectionManager().shutdown();
		}
		return "";
	}

	/**
	 * Same request and reply handling as addPoll, sending the poll id and the score as a decimal
	 * string; a null id or score is sent as an empty value.
	 */
	public static String addVote(Context context, String pollId, Integer score) {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			ArrayList<NameValuePair> attributes = new ArrayList<NameValuePair>();
			if (pollId!=null)
				attributes.add(new BasicNameValuePair("pollId", pollId.toString()));
			else 
				attributes.add(new BasicNameValuePair("pollId", ""));
			if (score!=null)
				attributes.add(new BasicNameValuePair("score", score.toString()));
			else 
				attributes.add(new BasicNameValuePair("score", ""));
			attributes.add(new BasicNameValuePair("club", "psg"));
			attributes.add(new BasicNameValuePair("language", Util.getLanguage(context)));
		
			String url = "https://sport-forums.appspot.com/secure/addVote?" + URLEncodedUtils.format(attributes, "UTF-8");
			HttpGet request = new HttpGet(url);
			request.setHeader("Cookie", Util.getCookie(context));
		
			HttpResponse response = httpClient.execute(request);
		
			BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			if (rd!=null) {
				String res = rd.readLine();
				if (res.contains("banish")) {
					return context.getResources().getString(R.string.error_banish);
				}

				if (res.contains("user unknown") || res.contains("not logged in")) {
					Intent intent = new Intent(context, AccountsActivity.class);
					context.startActivity(intent);
					return "unknown";
				}
				if (res.contains("failed")) {
					return context.getResources().getString(R.string.error_save);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return context.getResources().getString(R.string.error_save);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return "";
	}

	/**
	 * Same request and reply handling as addPoll, sending only the poll id to the abuse endpoint.
	 */
	public static String addAbuse(Context context, String pollId) {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			ArrayList<NameValuePair> attributes = new ArrayList<NameValuePair>();
			if (pollId!=null)
				attributes.add(new BasicNameValuePair("pollId", pollId.toString()));
			else 
				attributes.add(new BasicNameValuePair("pollId", ""));
			attributes.add(new BasicNameValuePair("club", "psg"));
			attributes.add(new BasicNameValuePair("language", Util.getLanguage(context)));
		
			String url = "https://sport-forums.appspot.com/secure/addAbusePoll?" + URLEncodedUtils.format(attributes, "UTF-8");
			HttpGet request = new HttpGet(url);
			request.setHeader("Cookie", Util.getCookie(context));
		
			HttpResponse response = httpClient.execute(request);
		
			BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			if (rd!=null) {
				String res = rd.readLine();
				if (res.contains("banish")) {
					return context.getResources().getString(R.string.error_banish);
				}

				if (res.contains("user unknown") || res.contains("not logged in")) {
					Intent intent = new Intent(context, AccountsActivity.class);
					context.startActivity(intent);
					return "unknown";
				}
				if (res.contains("failed")) {
					return context.getResources().getString(R.string.error_save);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return context.getResources().getString(R.string.error_save);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return "";
	}
	
}
