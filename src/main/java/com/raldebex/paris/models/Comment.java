/*
 * Holds one poll comment as read from the database or the server; its fields are set only by the
 * constructor, and comments sort by date.
 */
package com.raldebex.paris.models;

import java.util.Date;

/**
 * A comment of the poll idPoll; natural order is newest first.
 */
public class Comment implements Comparable<Comment> {

	private String id;
	private String idPoll;
	private String user;
	private String message;
	private String link;
	private Date date;

	public Comment(String id, String idPoll, String user, String message, String link, Date date) {
		this.id = id;
		this.idPoll = idPoll;
		this.user = user;
		this.message = message;
		this.link = link;
		this.date = date;
	}

	public String getId() { return id; }
	public String getIdPoll() { return idPoll; }
	public String getUser() { return user; }
	public String getMessage() { return message; }
	public String getLink() { return link; }
	public Date getDate() { return date; }

	@Override
	public int compareTo(Comment other) {
		// The comparison is reversed: with this comment at time 100 and other at 200 the result is
		// positive, so the newer one sorts first; a missing date on either side compares equal.
		return date == null || other.date == null ? 0 : other.date.compareTo(date);
	}
}
