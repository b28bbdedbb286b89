/*
 * Holds one community message, fixed at construction, with the same newest-first ordering as
 * Comment.
 */
package com.raldebex.paris.models;

import java.util.Date;

/**
 * A community message; natural order is newest first.
 */
public class Community implements Comparable<Community> {

	private String id;
	private String user;
	private String message;
	private String link;
	private Date date;

	public Community(String id, String user, String message, String link, Date date) {
		this.id = id;
		this.user = user;
		this.message = message;
		this.link = link;
		this.date = date;
	}

	public String getId() { return id; }
	public String getUser() { return user; }
	public String getMessage() { return message; }
	public String getLink() { return link; }
	public Date getDate() { return date; }

	@Override
	public int compareTo(Community other) {
		// Calling other.date.compareTo(date) reverses the order, so a later date sorts earlier; if
		// either date is null the two compare equal.
		return date == null || other.date == null ? 0 : other.date.compareTo(date);
	}
}
