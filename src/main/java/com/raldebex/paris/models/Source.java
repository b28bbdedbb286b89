package com.raldebex.paris.models;

/**
 * A news site of the feed, shown with a checkbox in the sources list; active at first.
 */
public class Source {

	private String site;
	private boolean active = true;

	public Source(String site, String link) {
		this.site = site;
	}

	public String getSite() { return site; }
	public boolean isActive() { return active; }
	public void setActive(boolean active) { this.active = active; }
}
