package com.raldebex.paris.models;

/**
 * A row of the league table: rank, points, played, won (g), drawn (n), lost (p), goals for (bm),
 * goals against (be) and goal difference. Natural order is by rank.
 */
public class Rank implements Comparable<Rank> {

	private int idClub;
	private String nom;
	private int rang;
	private int pts;
	private int j;
	private int g;
	private int n;
	private int p;
	private int bm;
	private int be;
	private int diff;

	public Rank(int idClub, String nom, int rang, int pts, int j, int g, int n, int p, int bm, int be, int diff) {
		this.idClub = idClub;
		this.nom = nom;
		this.rang = rang;
		this.pts = pts;
		this.j = j;
		this.g = g;
		this.n = n;
		this.p = p;
		this.bm = bm;
		this.be = be;
		this.diff = diff;
	}

	public int getIdClub() { return idClub; }
	public String getNom() { return nom; }
	public int getRang() { return rang; }
	public int getPts() { return pts; }
	public int getJ() { return j; }
	public int getG() { return g; }
	public int getN() { return n; }
	public int getP() { return p; }
	public int getBm() { return bm; }
	public int getBe() { return be; }
	public int getDiff() { return diff; }

	@Override
	public int compareTo(Rank other) {
		return rang - other.rang;
	}
}
