/*
 * Holds one poll and its counters as given to the constructor; no method changes them afterwards,
 * so new counts mean a new Poll.
 */
package com.raldebex.paris.models;

import java.util.Date;

/**
 * A poll with its vote counts (I like, I dislike, I don't care) and comment count; natural order
 * is newest first.
 */
public class Poll implements Comparable<Poll> {

	private String id;
	private String user;
	private String title;
	private Date date;
	/**
	 * The date of the poll's latest comment; it is kept apart from date, which alone decides the
	 * order.
	 */
	private Date lastComment;
	private Integer iLikeNum;
	private Integer iDislikeNum;
	private Integer iDontcareNum;
	private Integer nbComments;

	public Poll(String id, String user, String title, Date date, Date lastComment, Integer iLikeNum, Integer iDislikeNum,
			Integer iDontcareNum, Integer nbComments) {
		this.id = id;
		this.user = user;
		this.title = title;
		this.date = date;
		this.lastComment = lastComment;
		this.iLikeNum = iLikeNum;
		this.iDislikeNum = iDislikeNum;
		this.iDontcareNum = iDontcareNum;
		this.nbComments = nbComments;
	}

	public String getId() { return id; }
	public String getUser() { return user; }
	public String getTitle() { return title; }
	public Date getDate() { return date; }
	public Date getLastComment() { return lastComment; }
	public Integer getILikeNum() { return iLikeNum; }
	public Integer getIDislikeNum() { return iDislikeNum; }
	public Integer getIDontcareNum() { return iDontcareNum; }
	public Integer getNbComments() { return nbComments; }

	@Override
	public int compareTo(Poll other) {
		// Polls sort newest first by creation date: other.date.compareTo(date) is positive when
		// other is later, which puts it first; a null date on either side compares equal.
		return date == null || other.date == null ? 0 : other.date.compareTo(date);
	}
}
