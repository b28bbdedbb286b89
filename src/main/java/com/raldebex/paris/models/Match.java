/*
 * Holds one match exactly as given to the constructor, with no setters; whether the score fields
 * are null is what separates a played match from a fixture.
 */
package com.raldebex.paris.models;

import java.util.Date;

/**
 * A match of the club's calendar; a result when nbButClubDomicile is set, a fixture otherwise.
 * Natural order is by date, oldest first.
 */
public class Match implements Comparable<Match> {

	private Integer ref;
	private String journee;
	private Date date;
	private String clubDomicile;
	private String clubExterieur;
	private Integer nbButClubDomicile;
	private Integer nbButClubExterieur;
	private Date dateMatchReporte;
	private String tv;
	private String competition;

	public Match(Integer ref, String journee, Date date, String clubDomicile, String clubExterieur, Integer nbButClubDomicile,
			Integer nbButClubExterieur, Date dateMatchReporte, String tv, String competition) {
		this.ref = ref;
		this.journee = journee;
		this.date = date;
		this.clubDomicile = clubDomicile;
		this.clubExterieur = clubExterieur;
		this.nbButClubDomicile = nbButClubDomicile;
		this.nbButClubExterieur = nbButClubExterieur;
		this.dateMatchReporte = dateMatchReporte;
		this.tv = tv;
		this.competition = competition;
	}

	public Integer getRef() { return ref; }
	public String getJournee() { return journee; }
	public Date getDate() { return date; }
	public String getClubDomicile() { return clubDomicile; }
	public String getClubExterieur() { return clubExterieur; }
	public Integer getNbButClubDomicile() { return nbButClubDomicile; }
	public Integer getNbButClubExterieur() { return nbButClubExterieur; }
	public Date getDateMatchReporte() { return dateMatchReporte; }
	public String getTv() { return tv; }
	public String getCompetition() { return competition; }

	@Override
	public int compareTo(Match other) {
		// Matches sort ascending by date, so a match at time 100 comes before one at time 200.
		// Both matches need a date here, since, unlike the newest-first models, this comparison
		// has no null check.
		return date.compareTo(other.date);
	}
}
