/*
 * Holds the SQLite schema for the app's local store. It defines nine tables, each described by a
 * table-name constant and column-name constants that other code can reuse in queries.
 * SQLiteOpenHelper calls onCreate to build every table on a fresh database file, and calls
 * onUpgrade when the stored version is older than DATABASE_VERSION. onUpgrade drops all nine
 * tables and rebuilds them, so locally stored rows do not survive a version change. The
 * constructor opens a writable connection at once and keeps it in the public db field, which
 * close() shuts before the helper itself; getCount wraps Cursor.getCount with a -1 fallback.
 */
package com.raldebex.paris.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Define columns and tables.
 */
public class DbHelper extends SQLiteOpenHelper {
	// schema definition
	public static final String DATABASE_NAME = "Paris Foot_db.db";
	/**
	 * SQLiteOpenHelper compares this with the version recorded in the database file, so raising it
	 * makes the next open run onUpgrade, which wipes and recreates every table.
	 */
	public static final int DATABASE_VERSION = 112;
	// RSS table definition
	public static final String RSS_TABLE = "rss";
	public static final String RSS_COLUMN_ID = "id";
	public static final String RSS_COLUMN_TITLE = "title";
	public static final String RSS_COLUMN_DESCRIPTION = "description";
	public static final String RSS_COLUMN_LINK = "link";
	public static final String RSS_COLUMN_SITE = "site";
	public static final String RSS_COLUMN_PUBDATE = "pubDate";
	public static final String RSS_COLUMN_IMAGE = "image";
	// Rank table definition
	public static final String RANK_TABLE = "rank";
	public static final String RANK_COLUMN_ID = "id";
	public static final String RANK_COLUMN_IDCLUB = "idClub";
	public static final String RANK_COLUMN_NOM = "nom";
	public static final String RANK_COLUMN_RANG = "rang";
	public static final String RANK_COLUMN_PTS = "pts";
	public static final String RANK_COLUMN_J = "j";
	public static final String RANK_COLUMN_G = "g";
	public static final String RANK_COLUMN_N = "n";
	public static final String RANK_COLUMN_P = "p";
	public static final String RANK_COLUMN_BM = "bm";
	public static final String RANK_COLUMN_BE = "be";
	public static final String RANK_COLUMN_DIFF = "diff";
	// Match table definition
	public static final String MATCH_TABLE = "match";
	public static final String MATCH_COLUMN_ID = "id";
	public static final String MATCH_COLUMN_REF = "ref";
	public static final String MATCH_COLUMN_JOURNEE = "journee";
	public static final String MATCH_COLUMN_DATE = "date";
	public static final String MATCH_COLUMN_TEAMHOME = "clubDomicile";
	public static final String MATCH_COLUMN_TEAMAWAY = "clubExterieur";
	public static final String MATCH_COLUMN_NBGOALTEAMHOME = "nbButClubDomicile";
	public static final String MATCH_COLUMN_NBGOALTEAMAWAY = "nbButClubExterieur";
	public static final String MATCH_COLUMN_DATEMATCHREPORTE = "dateMatchReporte";
	public static final String MATCH_COLUMN_TV = "tv";
	public static final String MATCH_COLUMN_COMPETITION = "competition";
	// Community table definition
	public static final String COMMUNITY_TABLE = "community";
	public static final String COMMUNITY_COLUMN_ID = "id";
	public static final String COMMUNITY_COLUMN_USER = "user";
	public static final String COMMUNITY_COLUMN_MESSAGE = "message";
	public static final String COMMUNITY_COLUMN_LINK = "link";
	public static final String COMMUNITY_COLUMN_DATE = "date";
	// Twitter table definition
	public static final String TWITTER_TABLE = "twitter";
	public static final String TWITTER_COLUMN_ID = "id";
	public static final String TWITTER_COLUMN_USER = "user";
	public static final String TWITTER_COLUMN_TEXT = "text";
	public static final String TWITTER_COLUMN_DATE = "date";
	// Poll table definition
	public static final String POLL_TABLE = "poll";
	public static final String POLL_COLUMN_ID = "id";
	public static final String POLL_COLUMN_USER = "user";
	public static final String POLL_COLUMN_TITLE = "title";
	public static final String POLL_COLUMN_DATE = "date";
	public static final String POLL_COLUMN_LASTCOMMENT = "lastComment";
	public static final String POLL_COLUMN_ILIKENUM = "iLikeNum";
	public static final String POLL_COLUMN_IDISLIKENUM = "iDislikeNum";
	public static final String POLL_COLUMN_IDONTCARENUM = "iDontcareNum";
	public static final String POLL_COLUMN_NBCOMMENTS = "nbComments";
	// Poll comment table definition
	public static final String POLL_COMMENT_TABLE = "poll_comment";
	public static final String POLLCOMMENT_COLUMN_ID = "id";
	public static final String POLLCOMMENT_COLUMN_IDPOLL = "idPoll";
	public static final String POLLCOMMENT_COLUMN_USER = "user";
	public static final String POLLCOMMENT_COLUMN_MESSAGE = "message";
	public static final String POLLCOMMENT_COLUMN_LINK = "link";
	public static final String POLLCOMMENT_COLUMN_DATE = "date";
	// Incident table definition
	public static final String INCIDENT_TABLE = "incident";
	public static final String INCIDENT_COLUMN_ID = "id";
	public static final String INCIDENT_COLUMN_IDMATCH = "idMatch";
	public static final String INCIDENT_COLUMN_TYPE = "type";
	public static final String INCIDENT_COLUMN_INFO = "info";
	public static final String INCIDENT_COLUMN_PLAYER = "player";
	public static final String INCIDENT_COLUMN_PLAYEROUT = "playerOut";
	public static final String INCIDENT_COLUMN_MINUTE = "minute";
	public static final String INCIDENT_COLUMN_TEAM = "team";
	// Video table definition
	public static final String TABLE_VIDEO = "video";
	public static final String VIDEO_COLUMN_ID = "id";
	public static final String VIDEO_COLUMN_TITLE = "title";
	public static final String VIDEO_COLUMN_DESCRIPTION = "description";
	public static final String VIDEO_COLUMN_DATE = "date";
	public static final String VIDEO_COLUMN_THUMBNAIL = "thumbnail";
	public static final String VIDEO_COLUMN_CATEGORY = "category";
	public static final String VIDEO_COLUMN_LINK1 = "link1";
	public static final String VIDEO_COLUMN_LINK2 = "link2";
	public static final String VIDEO_COLUMN_LINK3 = "link3";
	public static final String VIDEO_COLUMN_LINK4 = "link4";
	public static final String VIDEO_COLUMN_LINK5 = "link5";
	public static final String VIDEO_COLUMN_LINK6 = "link6";
	// SQL create table command for Video
	public static final String CREATE_TABLE_VIDEO = "CREATE TABLE "
			+ TABLE_VIDEO
			+ " (" + VIDEO_COLUMN_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ VIDEO_COLUMN_TITLE
			+ " TEXT,"
			+ VIDEO_COLUMN_DESCRIPTION + " TEXT,"
			+ VIDEO_COLUMN_DATE + " INTEGER,"
			+ VIDEO_COLUMN_THUMBNAIL + " TEXT,"
			+ VIDEO_COLUMN_CATEGORY + " TEXT,"
			+ VIDEO_COLUMN_LINK1 + " TEXT,"
			+ VIDEO_COLUMN_LINK2 + " TEXT,"
			+ VIDEO_COLUMN_LINK3 + " TEXT,"
			+ VIDEO_COLUMN_LINK4 + " TEXT,"
			+ VIDEO_COLUMN_LINK5 + " TEXT,"
			+ VIDEO_COLUMN_LINK6 + " TEXT);";
	// database instance
	public SQLiteDatabase db;

	/**
	 * Calling getWritableDatabase here opens the file during construction, so onCreate or
	 * onUpgrade may run on the caller's thread inside this constructor; db is set before the
	 * constructor returns. Being protected, instances come only from subclasses or this package.
	 */
	protected DbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.db = this.getWritableDatabase();
	}

	/**
	 * Builds each table's CREATE TABLE statement from the constants and runs them one after
	 * another; SQLiteOpenHelper runs this in a transaction, so a failing statement aborts
	 * creation. The rss, rank, match, twitter and video ids use AUTOINCREMENT, so SQLite never
	 * hands out a deleted id again. The community, poll, poll_comment and incident ids are a plain
	 * INTEGER PRIMARY KEY, where SQLite may reuse a deleted row's id when none is given on insert.
	 * The video statement is the public CREATE_TABLE_VIDEO constant rather than a local string.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d("Paris Foot News", "DatabaseHelper onCreate called");
		// SQL create table command for RSS
		String CREATE_TABLE_RSS = "CREATE TABLE " + RSS_TABLE
				+ " (" + RSS_COLUMN_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ RSS_COLUMN_TITLE + " TEXT,"
				+ RSS_COLUMN_DESCRIPTION + " TEXT,"
				+ RSS_COLUMN_LINK + " TEXT,"
				+ RSS_COLUMN_SITE + " TEXT,"
				+ RSS_COLUMN_PUBDATE + " INTEGER,"
				+ RSS_COLUMN_IMAGE + " TEXT" + ");";
		db.execSQL(CREATE_TABLE_RSS);
		// SQL create table command for Ranks
		String CREATE_TABLE_RANK = "CREATE TABLE " + RANK_TABLE
				+ " (" + RANK_COLUMN_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ RANK_COLUMN_IDCLUB + " INTEGER,"
				+ RANK_COLUMN_NOM + " TEXT,"
				+ RANK_COLUMN_RANG + " INTEGER,"
				+ RANK_COLUMN_PTS + " INTEGER,"
				+ RANK_COLUMN_J + " INTEGER,"
				+ RANK_COLUMN_G + " INTEGER,"
				+ RANK_COLUMN_N + " INTEGER,"
				+ RANK_COLUMN_P + " INTEGER,"
				+ RANK_COLUMN_BM + " INTEGER,"
				+ RANK_COLUMN_BE + " INTEGER,"
				+ RANK_COLUMN_DIFF + " INTEGER" + ");";
		db.execSQL(CREATE_TABLE_RANK);
		// SQL create table command for Matchs
		String CREATE_TABLE_MATCH = "CREATE TABLE " + MATCH_TABLE
				+ " (" + MATCH_COLUMN_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ MATCH_COLUMN_REF + " INTEGER,"
				+ MATCH_COLUMN_JOURNEE + " INTEGER,"
				+ MATCH_COLUMN_DATE + " INTEGER,"
				+ MATCH_COLUMN_TEAMHOME + " TEXT,"
				+ MATCH_COLUMN_TEAMAWAY + " TEXT,"
				+ MATCH_COLUMN_NBGOALTEAMHOME + " INTEGER,"
				+ MATCH_COLUMN_NBGOALTEAMAWAY + " INTEGER,"
				+ MATCH_COLUMN_DATEMATCHREPORTE + " INTEGER,"
				+ MATCH_COLUMN_TV + " TEXT,"
				+ MATCH_COLUMN_COMPETITION + " TEXT" + ");";
		db.execSQL(CREATE_TABLE_MATCH);
		// SQL create table command for Community
		String CREATE_TABLE_COMMUNITY = "CREATE TABLE " + COMMUNITY_TABLE
				+ " (" + COMMUNITY_COLUMN_ID
				+ " INTEGER PRIMARY KEY,"
				+ COMMUNITY_COLUMN_USER + " TEXT,"
				+ COMMUNITY_COLUMN_MESSAGE + " TEXT,"
				+ COMMUNITY_COLUMN_LINK + " TEXT,"
				+ COMMUNITY_COLUMN_DATE + " INTEGER" + ");";
		db.execSQL(CREATE_TABLE_COMMUNITY);
		// SQL create table command for Twitter
		String CREATE_TABLE_TWITTER = "CREATE TABLE " + TWITTER_TABLE
				+ " (" + TWITTER_COLUMN_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ TWITTER_COLUMN_USER + " TEXT,"
				+ TWITTER_COLUMN_TEXT + " TEXT,"
				+ TWITTER_COLUMN_DATE + " INTEGER" + ");";
		db.execSQL(CREATE_TABLE_TWITTER);
		// SQL create table command for Poll
		String CREATE_TABLE_POLL = "CREATE TABLE " + POLL_TABLE
				+ " (" + POLL_COLUMN_ID
				+ " INTEGER PRIMARY KEY,"
				+ POLL_COLUMN_USER + " TEXT,"
				+ POLL_COLUMN_TITLE + " TEXT,"
				+ POLL_COLUMN_DATE + " INTEGER,"
				+ POLL_COLUMN_LASTCOMMENT + " INTEGER,"
				+ POLL_COLUMN_ILIKENUM + " INTEGER,"
				+ POLL_COLUMN_IDISLIKENUM + " INTEGER,"
				+ POLL_COLUMN_IDONTCARENUM + " INTEGER,"
				+ POLL_COLUMN_NBCOMMENTS + " INTEGER" + ");";
		db.execSQL(CREATE_TABLE_POLL);
		// SQL create table command for Poll comment
		String CREATE_TABLE_POLLCOMMENT = "CREATE TABLE " + POLL_COMMENT_TABLE
				+ " (" + POLLCOMMENT_COLUMN_ID
				+ " INTEGER PRIMARY KEY,"
				+ POLLCOMMENT_COLUMN_IDPOLL + " INTEGER,"
				+ POLLCOMMENT_COLUMN_USER + " TEXT,"
				+ POLLCOMMENT_COLUMN_MESSAGE + " TEXT,"
				+ POLLCOMMENT_COLUMN_DATE + " INTEGER,"
				+ POLLCOMMENT_COLUMN_LINK + " TEXT" + ");";
		// idPoll is a plain INTEGER column with no foreign-key constraint, so SQLite does not tie
		// a comment's lifetime to its poll row.
		db.execSQL(CREATE_TABLE_POLLCOMMENT);
		// SQL create table command for Incident
		String CREATE_TABLE_INCIDENT = "CREATE TABLE " + INCIDENT_TABLE
				+ " (" + INCIDENT_COLUMN_ID
				+ " INTEGER PRIMARY KEY,"
				+ INCIDENT_COLUMN_IDMATCH + " INTEGER,"
				+ INCIDENT_COLUMN_TYPE + " TEXT,"
				+ INCIDENT_COLUMN_INFO + " TEXT,"
				+ INCIDENT_COLUMN_PLAYER + " TEXT,"
				+ INCIDENT_COLUMN_PLAYEROUT + " TEXT,"
				+ INCIDENT_COLUMN_MINUTE + " INTEGER,"
				+ INCIDENT_COLUMN_TEAM + " INTEGER" + ");";
		// idMatch is likewise a plain INTEGER with no constraint, which is why the statements can
		// run in any order without dependency errors.
		db.execSQL(CREATE_TABLE_INCIDENT);
		// SQL create table command for Video
		db.execSQL(CREATE_TABLE_VIDEO);
	}

	/**
	 * Ignores oldVersion and newVersion and always drops all nine tables, then rebuilds them
	 * empty. For example, opening a file stored at version 111 with DATABASE_VERSION at 112
	 * discards every cached row. IF EXISTS keeps a drop from failing when an older schema lacks
	 * that table.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("Paris Foot News", "database upgrade requested, ignored.");
		db.execSQL("DROP TABLE IF EXISTS " + RSS_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + RANK_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + MATCH_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + COMMUNITY_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + TWITTER_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + POLL_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + POLL_COMMENT_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + INCIDENT_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_VIDEO);
		// Rebuilding through onCreate keeps one schema definition. Any table added to onCreate
		// also needs a DROP line above, or its CREATE TABLE fails with "table already exists" on
		// upgrade.
		this.onCreate(db);
	}

	/**
	 * Closes the connection opened in the constructor, then lets SQLiteOpenHelper release its own
	 * reference. The db field must not be used after this.
	 */
	@Override
	public synchronized void close() {
		// close database when closing helper
		this.db.close();
		super.close();
	}

	/**
	 * Returns the cursor's row count, or -1 if getCount throws; a null cursor also gives -1
	 * because the NullPointerException is caught and logged. Callers must treat -1 as failure,
	 * distinct from 0 rows.
	 */
	public int getCount(Cursor c) {
		int count;
		try {
			count = c.getCount();
		} catch (Exception e) {
			count = -1;
			Log.e("Paris Foot News", "database exception: " + e);
		}

		return count;
	}
}
