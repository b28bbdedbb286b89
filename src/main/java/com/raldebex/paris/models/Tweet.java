/*
 * Holds one tweet's author, text and date, set once by the constructor and read through the
 * getters.
 */
package com.raldebex.paris.models;

import java.util.Date;

/**
 * A tweet about the club.
 */
public class Tweet {

	private String user;
	private String text;
	private Date date;

	public Tweet(String user, String text, Date date) {
		this.user = user;
		this.text = text;
		this.date = date;
	}

	public String getUser() { return user; }
	public String getText() { return text; }
	public Date getDate() { return date; }
}
