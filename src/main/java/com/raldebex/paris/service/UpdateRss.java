/*
 * Caches news items and their sources in static fields shared across the app, loaded from memory
 * or the content provider by getList, which never calls the server. synchronization fetches page 1
 * through NewsParser and keeps only the items whose site is enabled in shared preferences. It
 * builds the distinct source list from every fetched item and rewrites the local table on a
 * background thread. getMore appends later pages without filtering, sorting or saving.
 * needSynchronization reports whether fifteen minutes have passed since the last successful
 * synchronization.
 */
package com.raldebex.paris.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.raldebex.paris.R;
import com.raldebex.paris.database.DataProvider;
import com.raldebex.paris.models.RssItem;
import com.raldebex.paris.models.Source;
import com.raldebex.paris.parsers.NewsParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class UpdateRss {
	
	/**
	 * Null until loaded or after init; getList returns this same instance to callers.
	 */
	private static List<RssItem> listRssItems = null;
	public static List<Source> listRssSource = null;
	
	/**
	 * 900000 milliseconds.
	 */
	private static int timeToUpdate = 1000*60*15; // 15 mins
	public static Date lastUpdate = null;
	
	public static RssItem currentArticle = null;
	public static Boolean fromWidget = false;
	public static Integer currentPosition = 0;
	
	/**
	 * After this call, the next getList reads the database again and needSynchronization returns
	 * true; currentArticle, fromWidget and currentPosition are left as they are.
	 */
	public static void init() {
		listRssItems = null;
		listRssSource = null;
		lastUpdate = null;
	}
	
	public static void setRssList (List<RssItem> listRss) {
		listRssItems = listRss;
	}
	
	/**
	 * The list must be non-null here; the whole list is sorted again, so new items are merged into
	 * order.
	 */
	public static void addToRssList (List<RssItem> listRss) {
		listRssItems.addAll(listRss);
		Collections.sort(listRssItems);
	}
	
	public static List<RssItem> getRssList () {
		return listRssItems;
	}
	
	public static boolean needSynchronization(Context context) {
		Date dateNow = new Date();
		if((lastUpdate==null)||(dateNow.getTime()>(lastUpdate.getTime()+timeToUpdate)))
			return true;
		else {
			return false;
		}
	}
	
	/**
	 * getFromDatabase always assigns a list before reading, so an empty table returns an empty
	 * list here.
	 */
	public static List<RssItem> getList(Context context) throws Exception {
		// First we check if this object is null
		if(listRssItems!=null)
			return listRssItems;
		
		// Second we check if there is an entry in database
		getFromDatabase(context);
		if(listRssItems!=null)
			return listRssItems;
		else 
			return null;
	}
	
	public static void getFromDatabase(Context context) throws Exception {
		Log.i("Paris Foot News", "Get Rss from DB");
		Cursor query;
		try {
			query = context.getContentResolver().query(DataProvider.URI_RSS , DataProvider.projection_rss, null, null, null);
		} catch(Exception e) {
			e.printStackTrace();
			Log.e("Paris Foot News", "Failed to get the Rss in the database.");
			throw new Exception(context.getResources().getString(R.string.error_get_rss_database));
		}
		// Replaced before the rows are read; if a row fails, the items read so far stay in the
		// list while the exception propagates.
		listRssItems = new ArrayList<RssItem>();
		try {
			while(query.moveToNext()) {
				String title   = query.getString(query.getColumnIndex("title"));
				String description   = query.getString(query.getColumnIndex("description"));
				String link    = query.getString(query.getColumnIndex("link"));
				String site = query.getString(query.getColumnIndex("site"));
				// Stored as epoch milliseconds and turned back into a Date below.
				Long pubDateLong = query.getLong(query.getColumnIndex("pubDate"));
				String imageUrl = query.getString(query.getColumnIndex("image"));

				Date pubDate = new Date(pubDateLong);
				
				RssItem rssItem = new RssItem(title, description, pubDate, link, site, imageUrl);
				listRssItems.add(rssItem);
			}
			Collections.sort(listRssItems);
		} catch(Exception e) {
			e.printStackTrace();
			Log.e("Paris Foot News", "Failed to get the Rss in the database.");
			throw new Exception(context.getResources().getString(R.string.error_get_rss_database));
		} finally {
			query.close();
		}
	}
	
	public static void synchronization(final Context context) throws Exception {
		List<RssItem> listRssItemsTemp = null;
		try {
			listRssItemsTemp = NewsParser.getArticles(context, 1);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Log.e("Paris Foot News", "Failed to get the Rss from the server. (UnsupportedEncodingException)");
			throw new Exception(context.getResources().getString(R.string.error_synchronize_rss));
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("Paris Foot News", "Failed to get the Rss from the server. (IOException)");
			throw new Exception(context.getResources().getString(R.string.error_synchronize_rss));
		}
		// A null or empty result keeps the previous items, sources and lastUpdate.
		if ((listRssItemsTemp!=null)&&(listRssItemsTemp.size()>0)) {
			lastUpdate = new Date();
			listRssItems = new ArrayList<RssItem>();
			// The filtered items keep the order the parser returned; they are not sorted again
			// here.
			listRssItems = getActive(context, listRssItemsTemp);
			listRssSource = new ArrayList<Source>();
			// Built from the unfiltered items, so sites turned off in preferences still get a
			// Source.
			listRssSource = checkListSource(listRssItemsTemp);
			saveDatabase(context);
		}
	}

	public static void getMore(final Context context, int page) throws Exception {
		List<RssItem> listRssItemsTemp = null;
		try {
			listRssItemsTemp = NewsParser.getArticles(context, page);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Log.e("Paris Foot News", "Failed to get the Rss from the server. (UnsupportedEncodingException)");
			throw new Exception(context.getResources().getString(R.string.error_synchronize_rss));
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("Paris Foot News", "Failed to get the Rss from the server. (IOException)");
			throw new Exception(context.getResources().getString(R.string.error_synchronize_rss));
		}
		if ((listRssItemsTemp!=null)&&(listRssItemsTemp.size()>0)) {
			// Appended as fetched: not filtered by the site settings, not sorted and not saved.
			// listRssItems must already be non-null.
			listRssItems.addAll(listRssItemsTemp);
		}
	}

	/**
	 * Keeps one Source per distinct site in first-seen order, each with an empty second value; for
	 * example, sites A, B, A give [A, B].
	 */
	private static List<Source> checkListSource(List<RssItem> listRssItemsTemp) {
		List<Source> listRssSource = new ArrayList<Source>();
		for(RssItem rssItem : listRssItemsTemp) {
			boolean test = true;
			for(Source source : listRssSource) {
				if (rssItem.getSite().equals(source.getSite())) {
					test = false;
					break;
				}
			}
			if (test)
				listRssSource.add(new Source(rssItem.getSite(), ""));
		}
		return listRssSource;
	}
	
	private static List<RssItem> getActive(Context context, List<RssItem> listRssItemsTemp) {
		List<RssItem> listRssItemActive = new ArrayList<RssItem>();
		SharedPreferences settings = context.getSharedPreferences("Paris RaldeBexPrefsFile", Context.MODE_PRIVATE);
		for(RssItem rssItem : listRssItemsTemp) {
			// The site string is the preference key. An absent key defaults to "1", so new sites
			// are kept, and any stored value other than "1" drops the item.
			if (settings.getString(rssItem.getSite(),"1").equals("1"))
				listRssItemActive.add(rssItem);
		}
		return listRssItemActive;
	}
	
	public static void saveDatabase(final Context context) throws Exception {
		// A copy, so that the list is not read while a later page is added to it
		final List<RssItem> list = new ArrayList<RssItem>(listRssItems);
		// Runs on its own thread: the method returns at once, and delete-then-insert errors are
		// only logged, which can leave only part of the list in the table.
		Thread t = new Thread(new Runnable() {
			public void run() {
				Log.i("Paris Foot News", "Save Rss in the DB");
				// First we erase our database
				try {
					context.getContentResolver().delete(DataProvider.URI_RSS, null, null);
					for(RssItem rssItem : list) {
						context.getContentResolver().insert(DataProvider.URI_RSS, DataProvider.addRss(rssItem));
					}
				} catch(Exception e) {
					e.printStackTrace();
					Log.e("Paris Foot News", "Failed to save the Rss in the database.");
				}
			}

		});
		t.start();
	}

	
}
