package com.raldebex.paris.models;

import java.util.Date;

/**
 * A video clip of a category, with up to six links (link1 to link6), one per quality.
 */
public class Video {

	private String id;
	private String title;
	private String description;
	private Date date;
	private String thumbnail;
	private String category;
	private String[] links;

	public Video(String id, String title, String description, Date date, String thumbnail, String category,
			String link1, String link2, String link3, String link4, String link5, String link6) {
		this.id = id;
		this.title = title;
		this.description = description;
		this.date = date;
		this.thumbnail = thumbnail;
		this.category = category;
		this.links = new String[] { link1, link2, link3, link4, link5, link6 };
	}

	public String getTitle() { return title; }
	public String getDescription() { return description; }
	public Date getDate() { return date; }
	public String getThumbnail() { return thumbnail; }
	public String getCategory() { return category; }
	public String getLink1() { return links[0]; }
	public String getLink2() { return links[1]; }
	public String getLink3() { return links[2]; }
	public String getLink4() { return links[3]; }
	public String getLink5() { return links[4]; }
	public String getLink6() { return links[5]; }

	/**
	 * The link of that quality (1 to 6), or else the nearest one that exists, the lower quality
	 * first; null when the video has no link.
	 */
	public String getHtmlLink(int quality) {
		for (int d = 0; d < links.length; d++) {
			for (int q : new int[] { quality - d, quality + d }) {
				if (q >= 1 && q <= links.length && links[q - 1] != null && !links[q - 1].equals("")) {
					return links[q - 1];
				}
			}
		}
		return null;
	}
}
