package com.raldebex.paris.parsers;

import android.content.Context;
import android.util.Log;

import com.raldebex.paris.models.RssItem;
import com.raldebex.paris.utils.Html2Text;
import com.raldebex.paris.utils.StringUtils;
import com.raldebex.paris.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a page of the news feed, as FragmentRss does through AQuery.
 */
public class NewsParser {

	private static Element first(Element entry, String tag) {
		return (Element) entry.getElementsByTagName(tag).item(0);
	}

	/**
	 * Title or content text: CDATA markers stripped, HTML turned to text, entities unescaped, then
	 * newlines and tabs removed.
	 */
	private static String clean(Element entry, String tag) {
		return StringUtils.unescapeHTML(Html2Text.htmlText(Html2Text.stripCDATA(first(entry, tag).getTextContent())))
				.replace("\n", "").replace("\t", "");
	}

	/**
	 * The articles of feed page (1 is the newest) in the app's language. A page that cannot be
	 * read or parsed gives an IOException.
	 */
	public static List<RssItem> getArticles(Context context, int page) throws IOException {
		String rssURL = "http://feeds.example/selfoss/rss/psg-" + Util.getLanguage(context) + "-" + page + ".xml";
		Log.i("Paris Foot News", "Get articles " + rssURL);
		HttpURLConnection conn = (HttpURLConnection) new URL(rssURL).openConnection();
		List<RssItem> rssItems = new ArrayList<RssItem>();
		InputStream is = conn.getInputStream();
		try {
			NodeList entries = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getElementsByTagName("entry");
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'z");
			for (int i = 0; i < entries.getLength(); i++) {
				Element entry = (Element) entries.item(i);
				RssItem rssItem = new RssItem();
				rssItem.setTitle(clean(entry, "title"));
				rssItem.setDescription(clean(entry, "content"));
				rssItem.setPubDate(simpleDateFormat.parse(first(entry, "published").getTextContent().trim()));
				if (first(entry, "link") != null) {
					rssItem.setLink(first(entry, "link").getAttribute("href"));
				}
				rssItem.setSite(first(entry, "name").getTextContent());
				if (first(entry, "enclosure") != null) {
					rssItem.setImage(first(entry, "enclosure").getAttribute("url"));
				}
				rssItems.add(rssItem);
			}
		} catch (Exception e) {
			throw new IOException(e);
		} finally {
			is.close();
		}
		return rssItems;
	}
}
