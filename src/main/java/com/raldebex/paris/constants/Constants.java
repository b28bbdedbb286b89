package com.raldebex.paris.constants;

/**
 * Values shared by the whole app.
 */
public class Constants {
	/**
	 * The club's colour (ARGB), used for the club's row in the league table.
	 */
	public static final int CLUB_COLOR = 0xFF004170;
}
