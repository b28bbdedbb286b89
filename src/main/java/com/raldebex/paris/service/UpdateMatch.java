/*
 * Keeps a match calendar in two static in-memory lists, played matches with a score and upcoming
 * fixtures, and loads the incidents of single matches. The lists are filled either lazily from the
 * content provider on first access or by synchronization. Synchronization downloads an XML feed
 * over HTTPS, parses it into temporary lists, swaps them in, stamps lastUpdate and rewrites the
 * database on a background thread. needSynchronization compares lastUpdate with timeToUpdate so
 * callers can decide when to call synchronization. Incidents for one match are read either from
 * the provider by match reference or from the server feed, each returned as a fresh sorted list
 * that is not cached.
 */
package com.raldebex.paris.service;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.raldebex.paris.R;
import com.raldebex.paris.database.DataProvider;
import com.raldebex.paris.models.Incident;
import com.raldebex.paris.models.Match;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * All members are static, so the cached lists and timestamp are shared by every caller for the
 * life of the process.
 */
public class UpdateMatch {

    /**
     * Time of the last successful synchronization; it is null until synchronization completes once
     * in this process, which makes needSynchronization return true.
     */
    public static Date lastUpdate;
    /**
     * Played matches, meaning those with a home score; null until loaded, and replaced as a whole
     * by each loader rather than edited in place.
     */
    private static List<Match> listResults;
    /**
     * Upcoming matches without a score, always filled together with listResults by both loaders.
     */
    private static List<Match> listFixtures;



    public static Match currentMatch;

    // périodicité des synchronisations en ms
    public static int timeToUpdate = 1 * 60 * 1000; // 1 min

    /**
     * Returns the cache as it is, without loading, so it may be null where getListResults would
     * first try the database.
     */
    public static List<Match> getResults()
    {
        return listResults;
    }
    public static List<Match> getFixtures()
    {
        return listFixtures;
    }

    /**
     * Whether the calendar has never been synchronized or the last
     * synchronization is older than timeToUpdate.
     */
    public static boolean needSynchronization(Context context){

        Date now = new Date();

        // The comparison is strict: with lastUpdate at 12:00:00.000 and the 60000 ms period, a
        // call at 12:01:00.000 still returns false and one a millisecond later returns true.
        if (lastUpdate == null || now.getTime() > lastUpdate.getTime() + timeToUpdate) {

            return true;

        }else{

            return false;

        }

    }

    /**
     * Loads from the database only when the cache is null; an empty table yields an empty list,
     * which is cached and stops later reloads.
     */
    public static List<Match> getListResults(final Context context)
    {
        if (listResults != null) {

            return listResults;

        } else {

            try {
                // Errors are swallowed here, so callers see null rather than an exception.
                getFromDatabase(context);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if(listResults != null){

                return listResults;
            }
            else{

                return null;

            }
        }

    }

    /**
     * Mirror of getListResults; one database load fills both lists, so a later call to the other
     * getter returns from the cache.
     */
    public static List<Match> getListFixtures(final Context context)
    {
        if(listFixtures != null) {

            return listFixtures;

        } else {


            try {
                getFromDatabase(context);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (listFixtures != null){

                return listFixtures;

            } else{

                return null;

            }

        }
    }

    // Match en base
    public static void getFromDatabase(Context context) throws Exception {


        Log.i("Paris Foot News", "Get Calendar from DB");

        try {

            // Reads every match row with no selection or sort order; the final ordering comes from
            // the sorts after the loop.
            Cursor c = context.getContentResolver().query(DataProvider.URI_MATCH, DataProvider.projection_match, null, null, null);


            // Both lists are replaced before reading; a failure in the loop leaves them null, so
            // the next call reads the database again.
            listResults = new ArrayList<>();
            listFixtures = new ArrayList<>();

            try {

                while (c.moveToNext()) {

                    Integer ref = null;
                    // The string read tests for SQL NULL, since getInt alone cannot report it; a
                    // NULL ref stays null instead of becoming a number.
                    if (c.getString(c.getColumnIndex("ref")) != null)
                        ref = c.getInt(c.getColumnIndex("ref"));

                    String journee = null;
                    if (c.getString(c.getColumnIndex("journee")) != null)
                        journee = c.getString(c.getColumnIndex("journee"));

                    // date has no NULL check and is read as epoch milliseconds.
                    Long d = c.getLong(c.getColumnIndex("date"));
                    Date date = new Date(d);

                    String clubDomicile = c.getString(c.getColumnIndex("clubDomicile"));
                    String clubExterieur = c.getString(c.getColumnIndex("clubExterieur"));

                    Integer nbButClubDomicile = null;
                    Integer nbButClubExterieur = null;
                    // Only the home score is tested; when it is present the away score is read
                    // too, and the home score then decides below whether the match is a result.
                    if (c.getString(c.getColumnIndex("nbButClubDomicile")) != null) {
                        nbButClubDomicile = c.getInt(c.getColumnIndex("nbButClubDomicile"));
                        nbButClubExterieur = c.getInt(c.getColumnIndex("nbButClubExterieur"));
                    }

                    Date dateMatchReporte = null;
                    // A postponed date is taken only when the column is neither NULL nor empty
                    // text, and is stored as epoch milliseconds like date.
                    if (c.getString(c.getColumnIndex("dateMatchReporte")) != null && !c.getString(c.getColumnIndex("dateMatchReporte")).equals("")) {
                        Long dmr = c.getLong(c.getColumnIndex("dateMatchReporte"));
                        dateMatchReporte = new Date(dmr);
                    }

                    String tv = null;
                    if (c.getString(c.getColumnIndex("tv")) != null && !c.getString(c.getColumnIndex("tv")).equals(""))
                        tv = c.getString(c.getColumnIndex("tv"));

                    String competition = null;
                    if (c.getString(c.getColumnIndex("competition")) != null && !c.getString(c.getColumnIndex("competition")).equals(""))
                        competition = c.getString(c.getColumnIndex("competition"));

                    Match match = new Match(ref, journee, date, clubDomicile, clubExterieur, nbButClubDomicile, nbButClubExterieur, dateMatchReporte, tv, competition);

                    // insertion des match dans une des 2 listes
                    if (nbButClubDomicile != null) {

                        listResults.add(match);

                    } else {

                        listFixtures.add(match);

                    }

                }
                // Trie des liste
                Collections.sort(listResults, Collections.reverseOrder());
                // Fixtures use Match's natural order while results use its reverse, the same
                // sorting that synchronization applies.
                Collections.sort(listFixtures);

            } catch (Exception e) {

                e.printStackTrace();
                Log.e("Paris Foot News", "Failed to get the Calendar in the database.");
                listResults = null;
                listFixtures = null;
                // The cause is only printed; callers get a localized message from resources
                // instead.
                throw new Exception(context.getResources().getString(R.string.error_get_calendar_database));

            } finally {

                // The cursor is closed on both paths, after the catch has already cleared the
                // lists.
                c.close();

            }
        } catch (InterruptedException e) {

            e.printStackTrace();
            Log.e("Paris Foot News", "Failed to get the Calendar in the database.");
            throw new Exception(context.getResources().getString(R.string.error_get_calendar_database));

        }
    }


    /**
     * Returns at once because the work runs on a new thread; any failure there is only logged and
     * never reaches the caller through the throws clause.
     */
    public static void saveDatabase(final Context context) throws Exception {

        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i("Paris Foot News", "Save Canlendar in the DB");
                try {
                    // Deletes every match row first, then inserts results followed by fixtures, so
                    // a full run leaves the table mirroring both lists, while a failure midway
                    // leaves it partly filled.
                    context.getContentResolver().delete(DataProvider.URI_MATCH, null, null);
                    for (Match match : listResults) {
                        context.getContentResolver().insert(DataProvider.URI_MATCH, DataProvider.addMatch(match));
                    }
                    // Only logs; the loop below still runs.
                    if (listFixtures == null || listFixtures.isEmpty()) {
                        Log.i("Paris Foot News", "listFixtures is empty !");
                    }
                    for (Match match : listFixtures) {
                        context.getContentResolver().insert(DataProvider.URI_MATCH, DataProvider.addMatch(match));
                    }

                } catch (Exception e) {

                    Log.e("Paris Foot News", e.getMessage(), e);
                }
            }
        }).start();

    }


    /**
     * Synchronize the Calendar with the server.
     * Records the time of the update.
     */
    public static void synchronization(Context context) throws Exception {
        Log.i("Paris Foot News", "Synchronization of the Calendar");
        HttpsURLConnection conn = null;
        try {
            URL url = new URL("https://calendar-service.example/secure/rencontres?clubId=788");
            conn = (HttpsURLConnection) url.openConnection();
            // Only the connect timeout is set, at 7 seconds; getResponseCode below opens the
            // connection and performs the request.
            conn.setConnectTimeout(7000);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {


                // Parsed matches collect in these temporaries, so a failure partway through leaves
                // listResults, listFixtures and lastUpdate as they were.
                ArrayList<Match> listResultsTemp = new ArrayList<>();
                ArrayList<Match> listFixturesTemp = new ArrayList<>();
                InputStream is = conn.getInputStream();

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // Entity references are kept as nodes instead of being replaced by their text.
                dbf.setExpandEntityReferences(false);

                DocumentBuilder db;
                db = dbf.newDocumentBuilder();

                Document document = db.parse(is);
                Element element = document.getDocumentElement();

                // getElementsByTagName searches all descendants in document order, and each field
                // below takes the first matching descendant of its match element.
                NodeList nodeList = element.getElementsByTagName("match");

                if (nodeList.getLength() > 0) {

                    for (int i = 0; i < nodeList.getLength(); i++) {

                        Element entry = (Element) nodeList.item(i);

                        Element refE = (Element) entry.getElementsByTagName("ref").item(0);
                        Element journeeE = (Element) entry.getElementsByTagName("journee").item(0);
                        Element dateE = (Element) entry.getElementsByTagName("date").item(0);
                        Element clubDomicileE = (Element) entry.getElementsByTagName("clubDomicile").item(0);
                        Element clubExterieurE = (Element) entry.getElementsByTagName("clubExterieur").item(0);
                        Element nbButClubDomicileE = (Element) entry.getElementsByTagName("nbButClubDomicile").item(0);
                        Element nbButClubExterieurE = (Element) entry.getElementsByTagName("nbButClubExterieur").item(0);
                        Element dateMatchReporteE = (Element) entry.getElementsByTagName("dateMatchReporte").item(0);
                        Element tvE = (Element) entry.getElementsByTagName("tv").item(0);
                        Element competitionE = (Element) entry.getElementsByTagName("competition").item(0);

                        Integer ref = null;
                        // ref, the scores and dateMatchReporte count as absent only when the
                        // element is missing or empty; any other text goes straight to
                        // Integer.valueOf or Date, and a non-numeric value throws and fails the
                        // whole synchronization.
                        if (refE != null && refE.getFirstChild() != null)
                            ref = Integer.valueOf(refE.getFirstChild().getNodeValue());

                        String journee = null;
                        // For journee, tv and competition the literal text "null" also counts as
                        // absent.
                        if (journeeE != null && journeeE.getFirstChild() != null && !journeeE.getFirstChild().getNodeValue().equals("null"))
                            journee = journeeE.getFirstChild().getNodeValue();

                        // date and both club names are required: a missing element throws a
                        // NullPointerException, which is caught below as a synchronization
                        // failure. The text is parsed by Date's string constructor.
                        Date date = new Date(dateE.getFirstChild().getNodeValue());

                        String clubDomicile = clubDomicileE.getFirstChild().getNodeValue();
                        String clubExterieur = clubExterieurE.getFirstChild().getNodeValue();

                        Integer nbButClubDomicile = null;
                        Integer nbButClubExterieur = null;
                        if (nbButClubDomicileE != null && nbButClubDomicileE.getFirstChild() != null) {
                            nbButClubDomicile = Integer.valueOf(nbButClubDomicileE.getFirstChild().getNodeValue());
                            // The away score is read whenever a home score exists, so a match with
                            // a home score but no away element throws.
                            nbButClubExterieur = Integer.valueOf(nbButClubExterieurE.getFirstChild().getNodeValue());
                        }

                        Date dateMatchReporte = null;
                        if (dateMatchReporteE != null && dateMatchReporteE.getFirstChild() != null)
                            dateMatchReporte = new Date(dateMatchReporteE.getFirstChild().getNodeValue());

                        String tv = null;
                        if (tvE != null && tvE.getFirstChild() != null && !tvE.getFirstChild().getNodeValue().equals("null"))
                            tv = tvE.getFirstChild().getNodeValue();

                        String competition = null;
                        if (competitionE != null && competitionE.getFirstChild() != null && !competitionE.getFirstChild().getNodeValue().equals("null"))
                            competition = competitionE.getFirstChild().getNodeValue();

                        Match match = new Match(ref, journee, date, clubDomicile, clubExterieur, nbButClubDomicile, nbButClubExterieur, dateMatchReporte, tv, competition);

                        // insertion des match dans une des 2 listes
                        if (match.getNbButClubDomicile() != null) {

                            listResultsTemp.add(match);

                        } else {

                            listFixturesTemp.add(match);

                        }

                    }
                }

                if(listResultsTemp != null && listFixturesTemp != null) {

                    // lastUpdate is stamped before the lists are replaced; a feed with no match
                    // elements makes both lists empty, and the saved table is then emptied too.
                    UpdateMatch.lastUpdate = new Date();

                    listResults = new ArrayList<>();
                    listResults.addAll(listResultsTemp);
                    Collections.sort(listResults, Collections.reverseOrder());

                    listFixtures = new ArrayList<>();
                    listFixtures.addAll(listFixturesTemp);
                    Collections.sort(listFixtures);

                    // Starts the background rewrite and returns without waiting for it.
                    saveDatabase(context);

                }

            } else {
                Log.e("Paris Foot News", "Failed to Synchronize the Calendar");
                // This throw is caught by the catch just below, which rethrows the same message,
                // so every failure reaches the caller as one generic exception.
                throw new Exception(context.getResources().getString(R.string.error_synchronize_calendar));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Paris Foot News", "Failed to Synchronize the Calendar");
            throw new Exception(context.getResources().getString(R.string.error_synchronize_calendar));
        } finally {
            if (conn != null) {
                // Releases the connection on success and on failure.
                conn.disconnect();
            }
        }
    }

    /**
     * Reads the stored incidents of one match, appending the reference as the last path segment of
     * the incident URI.
     */
    public static List<Incident> getIncidentsFromDatabase(Context context, Integer matchRef) throws Exception {

        Log.i("Paris Foot News", "Get Incidents from DB");

        try {

            Uri uri = Uri.parse(DataProvider.URI_INCIDENT+"/"+matchRef);
            Cursor c = context.getContentResolver().query(uri, DataProvider.projection_incident, null, null, null);


            List<Incident> listIncidents = new ArrayList<>();

            try {

                while (c.moveToNext()) {

                    String type = null;
                    // Each column stays null when SQL NULL; minute and team use the string test
                    // because getInt cannot report NULL.
                    if (c.getString(c.getColumnIndex("type")) != null)
                        type = c.getString(c.getColumnIndex("type"));

                    String info = null;
                    if (c.getString(c.getColumnIndex("info")) != null)
                        info = c.getString(c.getColumnIndex("info"));

                    String player = null;
                    if (c.getString(c.getColumnIndex("player")) != null)
                        player = c.getString(c.getColumnIndex("player"));

                    String playerOut = null;
                    if (c.getString(c.getColumnIndex("playerOut")) != null)
                        playerOut = c.getString(c.getColumnIndex("playerOut"));

                    Integer minute = null;
                    if (c.getString(c.getColumnIndex("minute")) != null)
                        minute = c.getInt(c.getColumnIndex("minute"));

                    Integer team = null;
                    if (c.getString(c.getColumnIndex("team")) != null)
                        team = c.getInt(c.getColumnIndex("team"));

                    // Every incident carries the matchRef argument rather than a value from the
                    // row.
                    Incident incident = new Incident(matchRef, type, info, player, playerOut, minute, team);
                    listIncidents.add(incident);

                }
                // Sort incidents
                Collections.sort(listIncidents);

            } catch (Exception e) {

                e.printStackTrace();
                Log.e("Paris Foot News", "Failed to get the Incidents in the database.");
                // Failures reuse the calendar database error message.
                throw new Exception(context.getResources().getString(R.string.error_get_calendar_database));

            } finally {

                c.close();

            }

            // Sorted by Incident's natural order; a match with no rows gives an empty list, not
            // null.
            return listIncidents;

        } catch (InterruptedException e) {

            e.printStackTrace();
            Log.e("Paris Foot News", "Failed to get the Incidents in the database.");
            throw new Exception(context.getResources().getString(R.string.error_get_calendar_database));
        }

    }

    /**
     * Downloads the incidents of one match without caching or saving them; unlike synchronization,
     * network and parse exceptions propagate unwrapped.
     */
    public static List<Incident> loadIncidents(Context context, Integer ref) throws Exception {

        URL url = new URL("https://calendar-service.example/secure/incidents?matchRef="+ref);
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        // Only the connect timeout is set; getResponseCode below performs the request.
        conn.setConnectTimeout(7000);
        List<Incident> listIncidents = new ArrayList<>();

        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {


            InputStream is = conn.getInputStream();

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setExpandEntityReferences(false);

            DocumentBuilder db = dbf.newDocumentBuilder();

            Document document = db.parse(is);
            Element element = document.getDocumentElement();

            NodeList nodeListIncident = element.getElementsByTagName("incident");

            if (nodeListIncident.getLength() > 0) {

                for (int i = 0; i < nodeListIncident.getLength(); i++) {

                    Element entry = (Element) nodeListIncident.item(i);

                    Element typeE = (Element) entry.getElementsByTagName("type").item(0);
                    Element infoE = (Element) entry.getElementsByTagName("info").item(0);
                    Element playerE = (Element) entry.getElementsByTagName("player").item(0);
                    Element playerOutE = (Element) entry.getElementsByTagName("playerOut").item(0);
                    Element minuteE = (Element) entry.getElementsByTagName("minute").item(0);
                    Element teamE = (Element) entry.getElementsByTagName("team").item(0);

                    String type = null;
                    // Each field here treats a missing element, an empty element or the literal
                    // text "null" as absent; a non-numeric minute or team makes Integer.valueOf
                    // throw out of the method.
                    if (typeE != null && typeE.getFirstChild() != null && !typeE.getFirstChild().getNodeValue().equals("null"))
                        type = typeE.getFirstChild().getNodeValue();

                    String info = null;
                    if (infoE != null && infoE.getFirstChild() != null && !infoE.getFirstChild().getNodeValue().equals("null"))
                        info = infoE.getFirstChild().getNodeValue();

                    String player = null;
                    if (playerE != null && playerE.getFirstChild() != null && !playerE.getFirstChild().getNodeValue().equals("null"))
                        player = playerE.getFirstChild().getNodeValue();

                    String playerOut = null;
                    if (playerOutE != null && playerOutE.getFirstChild() != null && !playerOutE.getFirstChild().getNodeValue().equals("null"))
                        playerOut = playerOutE.getFirstChild().getNodeValue();

                    Integer minute = null;
                    if (minuteE != null && minuteE.getFirstChild() != null && !minuteE.getFirstChild().getNodeValue().equals("null"))
                        minute = Integer.valueOf(minuteE.getFirstChild().getNodeValue());

                    Integer team = null;
                    if (teamE != null && teamE.getFirstChild() != null && !teamE.getFirstChild().getNodeValue().equals("null"))
                        team = Integer.valueOf(teamE.getFirstChild().getNodeValue());

                    // Each incident is tagged with the ref argument, as in the database reader.
                    Incident incident = new Incident(ref, type, info, player, playerOut, minute, team);
                    listIncidents.add(incident);
                }
                // Trie des incidents
                Collections.sort(listIncidents);
            }
        } else {
            // A non-OK status reuses the calendar synchronization log line and error message.
            Log.e("Paris Foot News", "Failed to Synchronize the Calendar");
            throw new Exception(context.getResources().getString(R.string.error_synchronize_calendar));
        }



        // A feed with no incident elements gives an empty list, not null.
        return listIncidents;
    }

}
