/*
 * Serves the league table to the app from memory, the content provider or an XML download, in that
 * order, through getList. needSynchronization asks for a new download once a minute has passed
 * since the last one that brought rows. synchronization parses every rank element into a Rank,
 * sorts the list, sets lastUpdate at once and hands the list to the main thread to become
 * listTable. It then rewrites the stored rows on a thread of their own. Every failure reaches the
 * caller as an Exception carrying a localized message.
 */
package com.raldebex.paris.service;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.raldebex.paris.R;
import com.raldebex.paris.database.DataProvider;
import com.raldebex.paris.models.Rank;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds the league table in static fields shared by the whole process: memory, then the database,
 * then the server.
 */
public class UpdateTable {

	/**
	 * Each load assigns a new list object, so a caller holding the previous list keeps the
	 * previous rows.
	 */
	public static List<Rank> listTable = null;
	/**
	 * Set only by a synchronization that returned rows; a database load leaves it null, so
	 * needSynchronization still answers true after one.
	 */
	public static Date lastUpdate = null;
	/**
	 * In milliseconds.
	 */
	public static int timeToUpdate = 1000*60; // 1 min

	public static boolean needSynchronization(Context context) {
		Date dateNow = new Date();
		// With lastUpdate at 0 ms, a time of 60000 gives false and 60001 gives true.
		return (lastUpdate==null)||(dateNow.getTime()>(lastUpdate.getTime()+timeToUpdate));
	}

	public static List<Rank> getList(Context context) throws Exception {
		// getFromDatabase always sets a list, even an empty one, so the server is asked here only
		// when that list is still null; the fragments synchronize through needSynchronization
		if(listTable==null)
			getFromDatabase(context);
		if(listTable==null)
			synchronization(context);
		return listTable;
	}

	public static void getFromDatabase(Context context) throws Exception {
		Log.i("Paris Foot News", "Get Table from DB");
		Cursor query;
		try {
			// No selection, so every stored row comes back; the sort below sets the order.
			query = context.getContentResolver().query(DataProvider.URI_RANK, DataProvider.projection_rank, null, null, null);
		} catch(Exception e) {
			e.printStackTrace();
			Log.e("Paris Foot News", "Failed to get the Table in the database.");
			throw new Exception(context.getResources().getString(R.string.error_get_table_database));
		}
		// Assigned before the loop, so the rows go into listTable itself as they are read.
		listTable = new ArrayList<Rank>();
		try {
			while(query.moveToNext()) {
				listTable.add(new Rank(query.getInt(query.getColumnIndex("idClub")), query.getString(query.getColumnIndex("nom")),
						query.getInt(query.getColumnIndex("rang")), query.getInt(query.getColumnIndex("pts")), query.getInt(query.getColumnIndex("j")),
						query.getInt(query.getColumnIndex("g")), query.getInt(query.getColumnIndex("n")), query.getInt(query.getColumnIndex("p")),
						query.getInt(query.getColumnIndex("bm")), query.getInt(query.getColumnIndex("be")), query.getInt(query.getColumnIndex("diff"))));
			}
			// Uses Rank's own ordering, its compareTo.
			Collections.sort(listTable);
		} catch(Exception e) {
			e.printStackTrace();
			Log.e("Paris Foot News", "Failed to get the Table in the database.");
			throw new Exception(context.getResources().getString(R.string.error_get_table_database));
		} finally {
			// Runs whether reading the rows succeeded or not.
			query.close();
		}
	}

	/**
	 * Returns at once; the delete and inserts run on a new thread, and their failures are only
	 * logged, never thrown to the caller.
	 */
	public static void saveDatabase(final Context context, final List<Rank> listToSave) throws Exception {
		new Thread(new Runnable() {
			public void run() {
				Log.i("Paris Foot News", "Save Table in the DB");
				try {
					// Clearing every row first leaves exactly the rows of listToSave stored.
					context.getContentResolver().delete(DataProvider.URI_RANK, null, null);
					for(Rank rank : listToSave) {
						context.getContentResolver().insert(DataProvider.URI_RANK, DataProvider.addRank(rank));
					}
				} catch(Exception e) {
					e.printStackTrace();
					Log.e("Paris Foot News", "Failed to save the Table in the database.");
				}
			}
		}).start();
	}

	private static String text(Element entry, String tag) {
		Node n = entry.getElementsByTagName(tag).item(0);
		// A missing tag or an empty element such as <nom/> gives null.
		return (n==null)||(n.getFirstChild()==null) ? null : n.getTextContent();
	}

	private static int number(Element entry, String tag) {
		// A null text or a non-number throws here, and synchronization turns either into its
		// localized error.
		return Integer.valueOf(text(entry, tag).trim());
	}

	/**
	 * Gets the table from the server, sorted by rank. An empty answer keeps the table as it was.
	 * The new list becomes listTable on the UI thread, before the caller's task notifies the adapter.
	 */
	public static void synchronization(Context context) throws Exception {
		Log.i("Paris Foot News", "Synchronization of the Table");
		try {
			URL url = new URL("https://calendar-service.example/secure/classement?clubId=788");
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			conn.setConnectTimeout(7000);
			// Any status other than 200 ends in the catch below.
			if (conn.getResponseCode()!=HttpURLConnection.HTTP_OK) {
				throw new Exception("HTTP " + conn.getResponseCode());
			}
			InputStream is = conn.getInputStream();
			// Finds rank elements at any depth under the root.
			NodeList nodeList = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getDocumentElement().getElementsByTagName("rank");
			List<Rank> listTableTemp = new ArrayList<Rank>();
			for (int i = 0; i < nodeList.getLength(); i++) {
				Element e = (Element) nodeList.item(i);
				listTableTemp.add(new Rank(number(e, "idClub"), text(e, "nom"), number(e, "rang"), number(e, "pts"), number(e, "j"),
						number(e, "g"), number(e, "n"), number(e, "p"), number(e, "bm"), number(e, "be"), number(e, "diff")));
			}
			// With no rows, neither listTable nor lastUpdate changes, so needSynchronization keeps
			// asking for a download.
			if (listTableTemp.size()>0) {
				Collections.sort(listTableTemp);
				lastUpdate = new Date();
				// listTable changes only when the main thread runs this, while lastUpdate has
				// already moved on.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						listTable = listTableTemp;
					}
				});
				saveDatabase(context, listTableTemp);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("Paris Foot News", "Failed to Synchronize the Table");
			// The cause is only printed; the caller sees just the localized message.
			throw new Exception(context.getResources().getString(R.string.error_synchronize_table));
		}
	}
}
