package com.raldebex.paris.models;

/**
 * An event of a match (goal, card, substitution...). team tells the side; natural order is by
 * minute, a missing minute counting as 0.
 */
public class Incident implements Comparable<Incident> {

	private Integer matchRef;
	private String type;
	private String info;
	private String player;
	private String playerOut;
	private Integer minute;
	private Integer team;

	public Incident(Integer matchRef, String type, String info, String player, String playerOut, Integer minute, Integer team) {
		this.matchRef = matchRef;
		this.type = type;
		this.info = info;
		this.player = player;
		this.playerOut = playerOut;
		this.minute = minute;
		this.team = team;
	}

	public Integer getMatchRef() { return matchRef; }
	public String getType() { return type; }
	public String getPlayer() { return player; }
	public String getPlayerOut() { return playerOut; }
	public Integer getMinute() { return minute; }
	public Integer getTeam() { return team; }

	@Override
	public int compareTo(Incident other) {
		return (minute == null ? 0 : minute) - (other.minute == null ? 0 : other.minute);
	}
}
