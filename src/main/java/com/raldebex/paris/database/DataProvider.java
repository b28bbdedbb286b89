package com.raldebex.paris.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.raldebex.paris.models.Comment;
import com.raldebex.paris.models.Community;
import com.raldebex.paris.models.Match;
import com.raldebex.paris.models.Poll;
import com.raldebex.paris.models.Rank;
import com.raldebex.paris.models.RssItem;
import com.raldebex.paris.models.Tweet;
import com.raldebex.paris.models.Video;

import java.util.Date;

/**
 * Gives the services the tables of DbHelper: one URI per table (content://AUTHORITY/table), plus
 * URI_INCIDENT/ref for the incidents of one match. Selections and their values are passed on as
 * given.
 */
public class DataProvider extends ContentProvider {

	/**
	 * Every URI below and every matcher rule are built from this string.
	 */
	public static final String AUTHORITY = "com.raldebex.paris.database.DataProvider";

	public static final Uri URI_RSS = uri(DbHelper.RSS_TABLE);
	public static final Uri URI_MATCH = uri(DbHelper.MATCH_TABLE);
	public static final Uri URI_INCIDENT = uri(DbHelper.INCIDENT_TABLE);
	public static final Uri URI_COMMUNITY = uri(DbHelper.COMMUNITY_TABLE);
	public static final Uri URI_POLL = uri(DbHelper.POLL_TABLE);
	public static final Uri URI_POLL_COMMENT = uri(DbHelper.POLL_COMMENT_TABLE);
	public static final Uri URI_TWITTER = uri(DbHelper.TWITTER_TABLE);
	public static final Uri URI_RANK = uri(DbHelper.RANK_TABLE);
	public static final Uri URI_VIDEO = uri(DbHelper.TABLE_VIDEO);

	/**
	 * Column lists that callers can pass to query as the projection, one per table, each starting
	 * with that table's id column.
	 */
	public static final String[] projection_rss = { DbHelper.RSS_COLUMN_ID, DbHelper.RSS_COLUMN_TITLE, DbHelper.RSS_COLUMN_DESCRIPTION,
			DbHelper.RSS_COLUMN_LINK, DbHelper.RSS_COLUMN_SITE, DbHelper.RSS_COLUMN_PUBDATE, DbHelper.RSS_COLUMN_IMAGE };
	public static final String[] projection_match = { DbHelper.MATCH_COLUMN_ID, DbHelper.MATCH_COLUMN_REF, DbHelper.MATCH_COLUMN_JOURNEE,
			DbHelper.MATCH_COLUMN_DATE, DbHelper.MATCH_COLUMN_TEAMHOME, DbHelper.MATCH_COLUMN_TEAMAWAY, DbHelper.MATCH_COLUMN_NBGOALTEAMHOME,
			DbHelper.MATCH_COLUMN_NBGOALTEAMAWAY, DbHelper.MATCH_COLUMN_DATEMATCHREPORTE, DbHelper.MATCH_COLUMN_TV, DbHelper.MATCH_COLUMN_COMPETITION };
	public static final String[] projection_incident = { DbHelper.INCIDENT_COLUMN_ID, DbHelper.INCIDENT_COLUMN_IDMATCH, DbHelper.INCIDENT_COLUMN_TYPE,
			DbHelper.INCIDENT_COLUMN_INFO, DbHelper.INCIDENT_COLUMN_PLAYER, DbHelper.INCIDENT_COLUMN_PLAYEROUT, DbHelper.INCIDENT_COLUMN_MINUTE,
			DbHelper.INCIDENT_COLUMN_TEAM };
	public static final String[] projection_community = { DbHelper.COMMUNITY_COLUMN_ID, DbHelper.COMMUNITY_COLUMN_USER, DbHelper.COMMUNITY_COLUMN_MESSAGE,
			DbHelper.COMMUNITY_COLUMN_LINK, DbHelper.COMMUNITY_COLUMN_DATE };
	public static final String[] projection_poll = { DbHelper.POLL_COLUMN_ID, DbHelper.POLL_COLUMN_USER, DbHelper.POLL_COLUMN_TITLE, DbHelper.POLL_COLUMN_DATE,
			DbHelper.POLL_COLUMN_LASTCOMMENT, DbHelper.POLL_COLUMN_ILIKENUM, DbHelper.POLL_COLUMN_IDISLIKENUM, DbHelper.POLL_COLUMN_IDONTCARENUM,
			DbHelper.POLL_COLUMN_NBCOMMENTS };
	public static final String[] projection_poll_comment = { DbHelper.POLLCOMMENT_COLUMN_ID, DbHelper.POLLCOMMENT_COLUMN_IDPOLL, DbHelper.POLLCOMMENT_COLUMN_USER,
			DbHelper.POLLCOMMENT_COLUMN_MESSAGE, DbHelper.POLLCOMMENT_COLUMN_LINK, DbHelper.POLLCOMMENT_COLUMN_DATE };
	public static final String[] projection_twitter = { DbHelper.TWITTER_COLUMN_ID, DbHelper.TWITTER_COLUMN_USER, DbHelper.TWITTER_COLUMN_TEXT,
			DbHelper.TWITTER_COLUMN_DATE };
	public static final String[] projection_rank = { DbHelper.RANK_COLUMN_ID, DbHelper.RANK_COLUMN_IDCLUB, DbHelper.RANK_COLUMN_NOM, DbHelper.RANK_COLUMN_RANG,
			DbHelper.RANK_COLUMN_PTS, DbHelper.RANK_COLUMN_J, DbHelper.RANK_COLUMN_G, DbHelper.RANK_COLUMN_N, DbHelper.RANK_COLUMN_P, DbHelper.RANK_COLUMN_BM,
			DbHelper.RANK_COLUMN_BE, DbHelper.RANK_COLUMN_DIFF };
	public static final String[] projection_video = { DbHelper.VIDEO_COLUMN_ID, DbHelper.VIDEO_COLUMN_TITLE, DbHelper.VIDEO_COLUMN_DESCRIPTION,
			DbHelper.VIDEO_COLUMN_DATE, DbHelper.VIDEO_COLUMN_THUMBNAIL, DbHelper.VIDEO_COLUMN_CATEGORY, DbHelper.VIDEO_COLUMN_LINK1,
			DbHelper.VIDEO_COLUMN_LINK2, DbHelper.VIDEO_COLUMN_LINK3, DbHelper.VIDEO_COLUMN_LINK4, DbHelper.VIDEO_COLUMN_LINK5,
			DbHelper.VIDEO_COLUMN_LINK6 };

	// The UriMatcher code of a table URI is the table's index here.
	private static final String[] TABLES = { DbHelper.RSS_TABLE, DbHelper.MATCH_TABLE, DbHelper.INCIDENT_TABLE, DbHelper.COMMUNITY_TABLE,
			DbHelper.POLL_TABLE, DbHelper.POLL_COMMENT_TABLE, DbHelper.TWITTER_TABLE, DbHelper.RANK_TABLE, DbHelper.TABLE_VIDEO };
	/**
	 * This code is kept above the table indexes 0 to 8 so it cannot clash with a table code.
	 */
	private static final int INCIDENTS_OF_MATCH = 100;
	/**
	 * With NO_MATCH, match() returns -1 for any URI that no rule covers.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		// Each table's code is its position in TABLES, and table() maps codes back through the
		// same array, so the two stay in step whatever the order.
		for (int i = 0; i < TABLES.length; i++) {
			uriMatcher.addURI(AUTHORITY, TABLES[i], i);
		}
		// The * matches one further path segment of any text, so the incident URI plus /42 or plus
		// /abc both match; the ref is not checked to be a number.
		uriMatcher.addURI(AUTHORITY, DbHelper.INCIDENT_TABLE + "/*", INCIDENTS_OF_MATCH);
	}

	private DbHelper dbHelper;

	private static Uri uri(String table) {
		return Uri.parse("content://" + AUTHORITY + "/" + table);
	}

	/**
	 * Resolves a URI to its table. The per-match form maps to the incident table, and a code from
	 * 0 up indexes TABLES. An unmatched URI throws IllegalArgumentException, and every operation
	 * below inherits that.
	 */
	private static String table(Uri uri) {
		int code = uriMatcher.match(uri);
		if (code == INCIDENTS_OF_MATCH) return DbHelper.INCIDENT_TABLE;
		if (code < 0) throw new IllegalArgumentException("Unknown URI " + uri);
		return TABLES[code];
	}

	/**
	 * A null date stays null, so the column is stored as NULL rather than 0; any other date
	 * becomes milliseconds since the epoch.
	 */
	private static Long time(Date date) {
		return date == null ? null : date.getTime();
	}

	@Override
	public boolean onCreate() {
		// The helper is built once here and shared by every operation below.
		dbHelper = new DbHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// For the per-match URI the caller's selection and arguments are replaced, not combined: a
		// URI ending in /42 queries only the rows whose match-id column equals 42.
		if (uriMatcher.match(uri) == INCIDENTS_OF_MATCH) {
			// URI_INCIDENT/ref: the incidents of the match ref.
			selection = DbHelper.INCIDENT_COLUMN_IDMATCH + "=?";
			selectionArgs = new String[] { uri.getLastPathSegment() };
		}
		// There is no grouping or having clause; the caller's sort order is passed through.
		return dbHelper.db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The new row id is appended to the URI given. SQLiteDatabase.insert returns -1 on
		// failure, so a failed insert yields a URI ending in -1 rather than an exception.
		return ContentUris.withAppendedId(uri, dbHelper.db.insert(table(uri), null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// A null selection deletes every row of the table. For a per-match incident URI the ref is
		// not applied here; only query uses it.
		return dbHelper.db.delete(table(uri), selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Returns the number of rows changed. As with delete, the per-match ref is ignored.
		return dbHelper.db.update(table(uri), values, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any URI.
		return null;
	}

	// Rows of the tables; dates are stored as milliseconds.

	public static ContentValues addRss(RssItem rssItem) {
		// No id column is put, so the row id comes from the table.
		ContentValues values = new ContentValues();
		values.put(DbHelper.RSS_COLUMN_TITLE, rssItem.getTitle());
		values.put(DbHelper.RSS_COLUMN_DESCRIPTION, rssItem.getDescription());
		values.put(DbHelper.RSS_COLUMN_LINK, rssItem.getLink());
		values.put(DbHelper.RSS_COLUMN_SITE, rssItem.getSite());
		values.put(DbHelper.RSS_COLUMN_PUBDATE, time(rssItem.getPubDate()));
		values.put(DbHelper.RSS_COLUMN_IMAGE, rssItem.getImage());
		return values;
	}

	/**
	 * No id column is put here either. The postponed date from getDateMatchReporte is stored like
	 * the match date, as NULL when absent.
	 */
	public static ContentValues addMatch(Match match) {
		ContentValues values = new ContentValues();
		values.put(DbHelper.MATCH_COLUMN_REF, match.getRef());
		values.put(DbHelper.MATCH_COLUMN_JOURNEE, match.getJournee());
		values.put(DbHelper.MATCH_COLUMN_DATE, time(match.getDate()));
		values.put(DbHelper.MATCH_COLUMN_TEAMHOME, match.getClubDomicile());
		values.put(DbHelper.MATCH_COLUMN_TEAMAWAY, match.getClubExterieur());
		values.put(DbHelper.MATCH_COLUMN_NBGOALTEAMHOME, match.getNbButClubDomicile());
		values.put(DbHelper.MATCH_COLUMN_NBGOALTEAMAWAY, match.getNbButClubExterieur());
		values.put(DbHelper.MATCH_COLUMN_DATEMATCHREPORTE, time(match.getDateMatchReporte()));
		values.put(DbHelper.MATCH_COLUMN_TV, match.getTv());
		values.put(DbHelper.MATCH_COLUMN_COMPETITION, match.getCompetition());
		return values;
	}

	public static ContentValues addCommunity(Community community) {
		ContentValues values = new ContentValues();
		// Unlike the RSS, match, tweet and rank rows, community, poll and comment rows keep the
		// server's id in the id column.
		values.put(DbHelper.COMMUNITY_COLUMN_ID, community.getId());
		values.put(DbHelper.COMMUNITY_COLUMN_USER, community.getUser());
		values.put(DbHelper.COMMUNITY_COLUMN_MESSAGE, community.getMessage());
		values.put(DbHelper.COMMUNITY_COLUMN_LINK, community.getLink());
		values.put(DbHelper.COMMUNITY_COLUMN_DATE, time(community.getDate()));
		return values;
	}

	public static ContentValues addPoll(Poll poll) {
		ContentValues values = new ContentValues();
		values.put(DbHelper.POLL_COLUMN_ID, poll.getId());
		values.put(DbHelper.POLL_COLUMN_USER, poll.getUser());
		values.put(DbHelper.POLL_COLUMN_TITLE, poll.getTitle());
		values.put(DbHelper.POLL_COLUMN_DATE, time(poll.getDate()));
		// Both the poll date and the last comment date are stored as milliseconds.
		values.put(DbHelper.POLL_COLUMN_LASTCOMMENT, time(poll.getLastComment()));
		values.put(DbHelper.POLL_COLUMN_ILIKENUM, poll.getILikeNum());
		values.put(DbHelper.POLL_COLUMN_IDISLIKENUM, poll.getIDislikeNum());
		values.put(DbHelper.POLL_COLUMN_IDONTCARENUM, poll.getIDontcareNum());
		values.put(DbHelper.POLL_COLUMN_NBCOMMENTS, poll.getNbComments());
		return values;
	}

	public static ContentValues addComment(Comment comment) {
		ContentValues values = new ContentValues();
		// Each comment row stores its own id and also its poll's id.
		values.put(DbHelper.POLLCOMMENT_COLUMN_ID, comment.getId());
		values.put(DbHelper.POLLCOMMENT_COLUMN_IDPOLL, comment.getIdPoll());
		values.put(DbHelper.POLLCOMMENT_COLUMN_USER, comment.getUser());
		values.put(DbHelper.POLLCOMMENT_COLUMN_MESSAGE, comment.getMessage());
		values.put(DbHelper.POLLCOMMENT_COLUMN_LINK, comment.getLink());
		values.put(DbHelper.POLLCOMMENT_COLUMN_DATE, time(comment.getDate()));
		return values;
	}

	public static ContentValues addTweet(Tweet tweet) {
		ContentValues values = new ContentValues();
		values.put(DbHelper.TWITTER_COLUMN_USER, tweet.getUser());
		values.put(DbHelper.TWITTER_COLUMN_TEXT, tweet.getText());
		values.put(DbHelper.TWITTER_COLUMN_DATE, time(tweet.getDate()));
		return values;
	}

	/**
	 * Eleven values, one per rank getter; no id column is put, as with RSS rows and tweets.
	 */
	public static ContentValues addRank(Rank rank) {
		ContentValues values = new ContentValues();
		values.put(DbHelper.RANK_COLUMN_IDCLUB, rank.getIdClub());
		values.put(DbHelper.RANK_COLUMN_NOM, rank.getNom());
		values.put(DbHelper.RANK_COLUMN_RANG, rank.getRang());
		values.put(DbHelper.RANK_COLUMN_PTS, rank.getPts());
		values.put(DbHelper.RANK_COLUMN_J, rank.getJ());
		values.put(DbHelper.RANK_COLUMN_G, rank.getG());
		values.put(DbHelper.RANK_COLUMN_N, rank.getN());
		values.put(DbHelper.RANK_COLUMN_P, rank.getP());
		values.put(DbHelper.RANK_COLUMN_BM, rank.getBm());
		values.put(DbHelper.RANK_COLUMN_BE, rank.getBe());
		values.put(DbHelper.RANK_COLUMN_DIFF, rank.getDiff());
		return values;
	}

	/**
	 * The server's video id is not stored: the table numbers its rows itself.
	 */
	public static ContentValues addVideo(Video video) {
		ContentValues values = new ContentValues();
		values.put(DbHelper.VIDEO_COLUMN_TITLE, video.getTitle());
		values.put(DbHelper.VIDEO_COLUMN_DESCRIPTION, video.getDescription());
		values.put(DbHelper.VIDEO_COLUMN_DATE, time(video.getDate()));
		values.put(DbHelper.VIDEO_COLUMN_THUMBNAIL, video.getThumbnail());
		values.put(DbHelper.VIDEO_COLUMN_CATEGORY, video.getCategory());
		values.put(DbHelper.VIDEO_COLUMN_LINK1, video.getLink1());
		values.put(DbHelper.VIDEO_COLUMN_LINK2, video.getLink2());
		values.put(DbHelper.VIDEO_COLUMN_LINK3, video.getLink3());
		values.put(DbHelper.VIDEO_COLUMN_LINK4, video.getLink4());
		values.put(DbHelper.VIDEO_COLUMN_LINK5, video.getLink5());
		values.put(DbHelper.VIDEO_COLUMN_LINK6, video.getLink6());
		return values;
	}
}
