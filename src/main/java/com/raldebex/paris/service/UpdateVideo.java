package com.raldebex.paris.service;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.raldebex.paris.R;
import com.raldebex.paris.database.DataProvider;
import com.raldebex.paris.models.Video;
import com.raldebex.paris.utils.Util;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The video clips of each category: the server's pages are stored in the database, which the
 * lists read. Also holds the clip being played and the quality to play it in.
 */
public class UpdateVideo {

	public static Video currentVideo = null;
	/**
	 * The link (1 to 6) played; Video.getHtmlLink falls back to the nearest one that exists.
	 */
	public static int quality = 3;

	public static void setCurrentVideo(Video video) {
		currentVideo = video;
	}

	/**
	 * The stored videos of that category, newest first.
	 */
	public static List<Video> getFromDatabase(Context context, String category) throws Exception {
		Log.i("Paris Foot News", "Get Videos from DB");
		Cursor query;
		try {
			query = context.getContentResolver().query(DataProvider.URI_VIDEO, DataProvider.projection_video, "category=?",
					new String[] { category }, "date DESC");
		} catch(Exception e) {
			e.printStackTrace();
			Log.e("Paris Foot News", "Failed to get the Videos in the database.");
			throw new Exception(context.getResources().getString(R.string.error_get_videos_database));
		}
		List<Video> listVideos = new ArrayList<Video>();
		try {
			while(query.moveToNext()) {
				listVideos.add(new Video(query.getString(query.getColumnIndex("id")), query.getString(query.getColumnIndex("title")),
						query.getString(query.getColumnIndex("description")), new Date(query.getLong(query.getColumnIndex("date"))),
						query.getString(query.getColumnIndex("thumbnail")), query.getString(query.getColumnIndex("category")),
						query.getString(query.getColumnIndex("link1")), query.getString(query.getColumnIndex("link2")),
						query.getString(query.getColumnIndex("link3")), query.getString(query.getColumnIndex("link4")),
						query.getString(query.getColumnIndex("link5")), query.getString(query.getColumnIndex("link6"))));
			}
		} catch(Exception e) {
			e.printStackTrace();
			Log.e("Paris Foot News", "Failed to get the Videos in the database.");
			throw new Exception(context.getResources().getString(R.string.error_get_videos_database));
		} finally {
			query.close();
		}
		return listVideos;
	}

	private static String text(Element entry, String tag) {
		Node n = entry.getElementsByTagName(tag).item(0);
		return (n==null)||(n.getFirstChild()==null) ? null : n.getTextContent();
	}

	/**
	 * Reads one page of the category's videos from the server, from the min-th one, newest first.
	 */
	private static List<Video> load(Context context, String category, int min) throws Exception {
		URL url = new URL("https://app-backend.example/secure/getVideos?api_version=2&club=psg&category="+URLEncoder.encode(category, "UTF-8")
				+"&min="+min);
		HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
		if (conn.getResponseCode()!=HttpURLConnection.HTTP_OK) {
			throw new Exception("HTTP " + conn.getResponseCode());
		}
		InputStream is = conn.getInputStream();
		NodeList nodeList = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getDocumentElement().getElementsByTagName("video");
		List<Video> listVideos = new ArrayList<Video>();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Element e = (Element) nodeList.item(i);
			String date = text(e, "date");
			listVideos.add(new Video(text(e, "id"), text(e, "title"), text(e, "description"), (date==null)||date.equals("") ? null : new Date(date),
					text(e, "thumbnail"), category, text(e, "link1"), text(e, "link2"), text(e, "link3"), text(e, "link4"), text(e, "link5"),
					text(e, "link6")));
		}
		return listVideos;
	}

	/**
	 * Gets the first page of the category from the server and stores it in place of that category's
	 * stored videos, before returning. An empty answer keeps them as they were.
	 */
	public static void synchronization(Context context, String category) throws Exception {
		Log.i("Paris Foot News", "Synchronization of the Videos");
		try {
			List<Video> listVideos = load(context, category, 0);
			if (listVideos.size()>0) {
				context.getContentResolver().delete(DataProvider.URI_VIDEO, "category=?", new String[] { category });
				for (Video video : listVideos) {
					context.getContentResolver().insert(DataProvider.URI_VIDEO, DataProvider.addVideo(video));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("Paris Foot News", "Failed to Synchronize the Videos");
			throw new Exception(context.getResources().getString(R.string.error_synchronize_videos));
		}
	}

	/**
	 * Gets the videos that follow the current ones from the server, stores them and returns the
	 * current ones followed by them.
	 */
	public static List<Video> getMore(Context context, List<Video> current, String category) throws Exception {
		Log.i("Paris Foot News", "More Videos");
		try {
			List<Video> listVideos = load(context, category, current.size());
			for (Video video : listVideos) {
				context.getContentResolver().insert(DataProvider.URI_VIDEO, DataProvider.addVideo(video));
			}
			List<Video> res = new ArrayList<Video>(current);
			res.addAll(listVideos);
			return res;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("Paris Foot News", "Failed to add more Videos");
			throw new Exception(context.getResources().getString(R.string.error_add_more_videos));
		}
	}
}
