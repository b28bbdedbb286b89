package com.raldebex.paris.models;

/**
 * A news site of the feed, shown with a checkbox in the sources list; active at first.
 */
public class Source {

	private String site;
	private String link;
	private boolean active = true;

	public Source(String site, String link) {
		this.site = site;
		this.link = link;
	}

	public String getSite() { return site; }
	public String getLink() { return link; }
	public boolean isActive() { return active; }
	public void setActive(boolean active) { this.active = active; }
}
