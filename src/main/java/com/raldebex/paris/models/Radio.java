/*
 * Holds one station for the radio list; name, link and logo are fixed, while enEcoute and loading
 * are the only fields with setters, so they carry the station's changing state.
 */
package com.raldebex.paris.models;

import android.graphics.drawable.Drawable;

/**
 * A radio station: name, stream link, logo, and whether it is playing (enEcoute) or loading.
 */
public class Radio {

	private String nom;
	private String lien;
	private Drawable image;
	/**
	 * Both flags start from the constructor arguments; RadioList passes false for both.
	 */
	private boolean enEcoute;
	private boolean loading;

	public Radio(String nom, String lien, Drawable image, boolean enEcoute, boolean loading) {
		this.nom = nom;
		this.lien = lien;
		this.image = image;
		this.enEcoute = enEcoute;
		this.loading = loading;
	}

	public String getNom() { return nom; }
	public String getLien() { return lien; }
	public Drawable getImage() { return image; }
	public boolean isEnEcoute() { return enEcoute; }
	public void setEnEcoute(boolean enEcoute) { this.enEcoute = enEcoute; }
	public boolean isLoading() { return loading; }
	public void setLoading(boolean loading) { this.loading = loading; }
}
