/*
 * Holds one news article. NewsParser builds it with the empty constructor and the setters, while
 * the other constructor takes all fields at once; getDisplayDate and compareTo both allow a null
 * pubDate.
 */
package com.raldebex.paris.models;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A news article of the feed; natural order is newest first.
 */
public class RssItem implements Comparable<RssItem> {

	private String title;
	private String description;
	private Date pubDate;
	private String link;
	private String site;
	private String image;

	public RssItem() {
	}

	public RssItem(String title, String description, Date pubDate, String link, String site, String image) {
		this.title = title;
		this.description = description;
		this.pubDate = pubDate;
		this.link = link;
		this.site = site;
		this.image = image;
	}

	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public Date getPubDate() { return pubDate; }
	public void setPubDate(Date pubDate) { this.pubDate = pubDate; }
	public String getLink() { return link; }
	public void setLink(String link) { this.link = link; }
	public String getSite() { return site; }
	public void setSite(String site) { this.site = site; }
	public String getImage() { return image; }
	public void setImage(String image) { this.image = image; }

	/**
	 * The publication date as shown in the lists, e.g. "18/12/2026 10:00"; "" without a date.
	 */
	public String getDisplayDate() {
		// Each call makes a new SimpleDateFormat, in the default locale and time zone, so no
		// formatter is shared between calls.
		return pubDate == null ? "" : new SimpleDateFormat("dd/MM/yyyy HH:mm").format(pubDate);
	}

	@Override
	public int compareTo(RssItem other) {
		// The reversed comparison puts the later pubDate first; if either date is null the result
		// is 0 and the two count as equal.
		return pubDate == null || other.pubDate == null ? 0 : other.pubDate.compareTo(pubDate);
	}
}
