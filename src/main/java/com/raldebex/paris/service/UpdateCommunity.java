/*
 * Keeps the club's community messages in a static in-memory list, fills it from the local content
 * provider or from the backend's XML feed, and sends new messages and abuse reports back to the
 * backend. getList tries memory first, then the database, then a network synchronization.
 * synchronization replaces the list with freshly parsed, sorted items and writes a copy to the
 * database on a background thread, while moreCommunity appends a further page to the same list.
 * The static fields are shared by every caller, so the list must already exist before
 * moreCommunity appends to it. The two posting methods send GET requests carrying the session
 * cookie and turn the first line of the reply into a status string.
 */
package com.raldebex.paris.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.raldebex.paris.R;
import com.raldebex.paris.activity.AccountsActivity;
import com.raldebex.paris.database.DataProvider;
import com.raldebex.paris.models.Community;
import com.raldebex.paris.utils.Util;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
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
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UpdateCommunity {
    /**
     * Sorted list shared by all callers; null until the database or the network first fills it,
     * and replaced wholesale by synchronization rather than edited in place.
     */
    public static List<Community> listCommunity = null;
    /**
     * Time of the last synchronization that returned at least one message; only synchronization
     * sets it, so loading from the database leaves it null.
     */
    public static Date lastUpdate = null;
    /**
     * Interval in milliseconds, compared with Date.getTime() values; 1000 means a synchronization
     * becomes due one second after the last one.
     */
    public static int timeToUpdate = 1000;

    /**
     * Reports whether a synchronization is due: true when none has succeeded yet, or when the
     * current time is past lastUpdate plus timeToUpdate. With lastUpdate at 10000 ms and
     * timeToUpdate at 1000, a call at 11000 returns false and one at 11001 returns true, since the
     * test is strictly greater.
     */
    public static boolean needSynchronization(Context context) {
        boolean res = false;
        Date now = new Date();
        if(lastUpdate == null) {
            res = true;
        }
        else if(now.getTime() > (lastUpdate.getTime() + timeToUpdate)) {
            res = true;
        }
        return res;
    }

    /**
     * Returns the shared list by trying memory, then the database, then the network, in that
     * order, so each later source is used only while the field is still null. Null is returned
     * only if all three leave it null, and exceptions from the database or the network pass
     * through with their localized message.
     */
    public static List<Community> getList(Context context) throws Exception {
        if(listCommunity != null) {
            return UpdateCommunity.listCommunity;
        } else {
            // getFromDatabase assigns a new list before reading, so an empty table yields an
            // empty, non-null list here.
            getFromDatabase(context);
            if (listCommunity != null) {
                return UpdateCommunity.listCommunity;
            } else {
                synchronization(context);
                if (listCommunity != null) {
                    return UpdateCommunity.listCommunity;
                }
            }
        }
        return null;
    }

    /**
     * Rebuilds listCommunity from every row of the community table and sorts it by Community's
     * natural order; any failure while reading is logged and rethrown as a localized message.
     */
    public static void getFromDatabase(Context context) throws Exception {
        Log.i("Paris Foot News", "Get Community from DB");
        final Cursor cCommunity = context.getContentResolver().query(DataProvider.URI_COMMUNITY, DataProvider.projection_community, null, null, null);
        listCommunity = new ArrayList<>();
        try {
            while (cCommunity.moveToNext()) {
                String idMessage = null;
                // Text columns stay null when the stored value is null; each column index is
                // looked up by name on every row.
                if (cCommunity.getString(cCommunity.getColumnIndex("id")) != null) {
                    idMessage = cCommunity.getString(cCommunity.getColumnIndex("id"));
                }
                String user = null;
                if (cCommunity.getString(cCommunity.getColumnIndex("user")) != null) {
                    user = cCommunity.getString(cCommunity.getColumnIndex("user"));
                }
                String message = null;
                if (cCommunity.getString(cCommunity.getColumnIndex("message")) != null) {
                    message = cCommunity.getString(cCommunity.getColumnIndex("message"));
                }
                String link = null;
                if (cCommunity.getString(cCommunity.getColumnIndex("link")) != null) {
                    link = cCommunity.getString(cCommunity.getColumnIndex("link"));
                }
                // The date column is read as epoch milliseconds and wrapped in a Date.
                Long longDate = cCommunity.getLong(cCommunity.getColumnIndex("date"));
                Date date = new Date(longDate);
                Community communityTemp = new Community(idMessage, user, message, link, date);
                listCommunity.add(communityTemp);
            }
            Collections.sort(listCommunity);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Paris Foot News", "Failed to get the Community in the database.");
            throw new Exception(context.getResources().getString(R.string.error_get_community_database));
        } finally {
            // Closed in finally so the cursor is released whether the rows load or the exception
            // is rethrown.
            cCommunity.close();
        }
    }

    /**
     * Replaces the whole community table with the current list on a new thread and returns at
     * once, so the rows may not be written yet when the caller continues. Failures inside the
     * thread are only logged and never reach the caller.
     */
    public static void saveDatabase(final Context context) throws Exception {
        // A copy, so that the list is not read while a later page is added to it
        final List<Community> list = new ArrayList<>(listCommunity);
        final Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //Clear the previous Community
                    context.getContentResolver().delete(DataProvider.URI_COMMUNITY, null, null);
                    //Save each Community
                    for (Community communityTemp : list) {
                        // The delete runs first, so the table ends up holding exactly the snapshot
                        // taken above, one row per Community as built by
                        // DataProvider.addCommunity.
                        ContentValues data = DataProvider.addCommunity(communityTemp);
                        context.getContentResolver().insert(DataProvider.URI_COMMUNITY, data);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("Paris Foot News", "Failed to save the Community in the database.");
                }
            }
        });
        th.start();
    }

    /**
     * Turns each community element into a Community, reading the first id, user, message, date and
     * link child elements and keeping the input order; callers sort afterwards. A missing id, user
     * or message element, or one with no text, throws, and the calling network method turns that
     * into its own error message.
     */
    private static ArrayList<Community> parseData(NodeList items) {
        ArrayList<Community> listCommunityTemp = new ArrayList<>();
        for (int i = 0; i < items.getLength(); i++) {
            Element node = (Element) items.item(i);
            Element elementIdMessage = (Element) node.getElementsByTagName("id").item(0);
            Element elementUser = (Element) node.getElementsByTagName("user").item(0);
            Element elementMessage = (Element) node.getElementsByTagName("message").item(0);
            Element elementDate = (Element) node.getElementsByTagName("date").item(0);
            Element elementLink = null;
            if(node.getElementsByTagName("link") != null) {
                elementLink = (Element) node.getElementsByTagName("link").item(0);
            }
            Element elementVerifiedUser = (Element) node.getElementsByTagName("verifiedUser").item(0);
            String idMessage = elementIdMessage.getFirstChild().getNodeValue();
            String user = elementUser.getFirstChild().getNodeValue();
            // Text can arrive split over several child nodes, for example text beside a CDATA
            // section. The loop appends every sibling after the first, so the parts "Hello " and
            // "world" give "Hello world".
            if (elementUser.getChildNodes().getLength() > 1) {
                Node nodeTemp = elementUser.getFirstChild();
                Node nodeNext = nodeTemp.getNextSibling();
                while (nodeNext != null) {
                    user += nodeNext.getNodeValue();
                    nodeNext = nodeNext.getNextSibling();
                }
            }
            String message = elementMessage.getFirstChild().getNodeValue();
            if (elementMessage.getChildNodes().getLength() > 1) {
                Node nodeTemp = elementMessage.getFirstChild();
                Node nodeNext = nodeTemp.getNextSibling();
                while (nodeNext != null) {
                    message += nodeNext.getNodeValue();
                    nodeNext = nodeNext.getNextSibling();
                }
            }
            Date date = null;
            // The date stays null when the element is absent or empty. Otherwise the text is
            // parsed by the Date(String) constructor, which throws IllegalArgumentException on a
            // format it cannot read.
            if (elementDate != null && elementDate.getFirstChild() != null && !elementDate.getFirstChild().getNodeValue().equals("")) {
                date = new Date(elementDate.getFirstChild().getNodeValue());
            }
            String link = null;
            // The link is optional: it is null when the element is missing or has no children, and
            // is otherwise joined from all its text parts.
            if (elementLink != null && elementLink.getFirstChild() != null) {
                link = elementLink.getFirstChild().getNodeValue();
                if (elementLink.getChildNodes().getLength() > 1) {
                    Node nodeTemp = elementLink.getFirstChild();
                    Node nodeNext = nodeTemp.getNextSibling();
                    while (nodeNext != null) {
                        link += nodeNext.getNodeValue();
                        nodeNext = nodeNext.getNextSibling();
                    }
                }
            }
            Community communityTemp = new Community(idMessage, user, message, link, date);
            listCommunityTemp.add(communityTemp);
        }
        return listCommunityTemp;
    }

    /**
     * Downloads the full feed for the current language and parses every community element. If at
     * least one was found, it replaces the shared list, stamps lastUpdate and saves the list. An
     * empty feed leaves the old list and timestamp in place. Any failure, whether from the status
     * check, I/O or parsing, surfaces as the one localized synchronization error.
     */
    public static void synchronization(Context context) throws Exception {
        Log.i("Paris Foot News", "Synchronization of the Community");
        HttpsURLConnection conn = null;
        try {
            URL url = new URL("https://app-backend.example/secure/getCommunity?api_version=2&club=psg&language=" + Util.getLanguage(context));
            conn = (HttpsURLConnection) url.openConnection();
            // Any status other than 200 aborts before the body is read; this exception is itself
            // caught below and rethrown with the same message.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e("Paris Foot News", "Failed to Synchronize the Community");
                throw new Exception(context.getResources().getString(R.string.error_synchronize_community));
            }
            ArrayList<Community> listCommunityTemp = new ArrayList<>();
            InputStream is = conn.getInputStream();
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document document = db.parse(is);
            Element element = document.getDocumentElement();
            NodeList items = element.getElementsByTagName("community");
            if (items.getLength() > 0) {
                listCommunityTemp = parseData(items);
            }

            if (listCommunityTemp != null && listCommunityTemp.size() > 0) {
                lastUpdate = new Date();
                // A new list is built rather than the old one cleared, so a list already handed
                // out by getList is not emptied under its holder.
                listCommunity = new ArrayList<>();
                listCommunity.addAll(listCommunityTemp);
                // Sorted before saving, so the database copy keeps the same order.
                Collections.sort(listCommunity);
                //Save the database
                saveDatabase(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Paris Foot News", "Failed to Synchronize the Community");
            throw new Exception(context.getResources().getString(R.string.error_synchronize_community));
        } finally {
            // conn stays null if building the URL or opening the connection fails, hence the check
            // before disconnecting.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Fetches the feed again with the min parameter and appends the returned items to the shared
     * list. The page is sorted on its own and added at the end, so the whole list is not
     * re-sorted. Nothing is saved to the database and lastUpdate does not change.
     */
    public static void moreCommunity(Context context, int min) throws Exception {
        Log.i("Paris Foot News", "More Communities");
        HttpsURLConnection conn = null;
        try {
            URL url = new URL("https://app-backend.example/secure/getCommunity?api_version=2&club=psg&language=" + Util.getLanguage(context) + "&min=" + min);
            conn = (HttpsURLConnection) url.openConnection();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e("Paris Foot News", "Failed to add more communities");
                throw new Exception(context.getResources().getString(R.string.error_add_more_community));
            }
            ArrayList<Community> listCommunityTemp = new ArrayList<>();
            InputStream is = conn.getInputStream();
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document document = db.parse(is);
            Element element = document.getDocumentElement();
            NodeList items = element.getElementsByTagName("community");
            if (items.getLength() > 0) {
                listCommunityTemp = parseData(items);
            }

            if (listCommunityTemp != null && listCommunityTemp.size() > 0) {
                Collections.sort(listCommunityTemp);
                // Requires listCommunity to be non-null, as it is after getList; an empty page
                // adds nothing.
                listCommunity.addAll(listCommunityTemp);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Paris Foot News", "Failed to add more communities");
            throw new Exception(context.getResources().getString(R.string.error_add_more_community));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Posts a message through a GET request whose query is built from the arguments, with null
     * ones sent as empty strings, plus the club and language. It returns an empty string on
     * success, "unknown" after opening the login screen, or a localized error for a ban or a
     * failed save.
     */
    public static String addCommunity(Context context, String message, String link, String device) {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            List<NameValuePair> params = new ArrayList<>();
            if (message != null) {
                params.add(new BasicNameValuePair("message", message));
            } else {
                params.add(new BasicNameValuePair("message", ""));
            }
            if (link != null) {
                params.add(new BasicNameValuePair("link", link));
            } else {
                params.add(new BasicNameValuePair("link", ""));
            }
            if (device != null) {
                params.add(new BasicNameValuePair("device", device));
            } else {
                params.add(new BasicNameValuePair("device", ""));
            }
            params.add(new BasicNameValuePair("club", "psg"));
            params.add(new BasicNameValuePair("language", Util.getLanguage(context)));
            // URLEncodedUtils encodes names and values as UTF-8, so spaces and symbols in the
            // message survive in the query string.
            String path = "https://app-backend.example/secure/addCommunity?" + URLEncodedUtils.format(params, "UTF-8");
            HttpGet httpGet = new HttpGet(path);
            // The stored cookie is sent with the request; replies naming an unknown user or no
            // login send the user to AccountsActivity below.
            httpGet.setHeader("Cookie", Util.getCookie(context));
            HttpResponse httpResponse = httpClient.execute(httpGet);
            BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
            if (reader != null) {
                // Only the first line of the reply is checked, with the tests in this order, so a
                // line containing both banish and failed is reported as a ban. A body with no line
                // gives null here, which ends in the catch and the save error.
                String result = reader.readLine();
                if (result.contains("banish")) {
                    return context.getResources().getString(R.string.error_banish);
                } else if (result.contains("user unknown") || result.contains("not logged in")) {
                    // Started from the passed context. A first line matching none of the phrases
                    // falls through to the empty-string success result.
                    Intent intentToLogin = new Intent(context, AccountsActivity.class);
                    context.startActivity(intentToLogin);
                    return "unknown";
                } else if (result.contains("failed")) {
                    return context.getResources().getString(R.string.error_save);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return context.getResources().getString(R.string.error_save);
        } finally {
            // Runs after every return path, closing the client's connections.
            httpClient.getConnectionManager().shutdown();
        }
        return "";
    }

    /**
     * Reports a message by its id in the same way as addCommunity, checking the same reply phrases
     * and returning the same values; only the endpoint and the parameters differ.
     */
    public static String addAbuse(Context context, String messageId, String device) {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            List<NameValuePair> params = new ArrayList<>();
            if (messageId != null) {
                params.add(new BasicNameValuePair("messageId", messageId));
            } else {
                params.add(new BasicNameValuePair("messageId", ""));
            }
            if (device != null) {
                params.add(new BasicNameValuePair("device", device));
            } else {
                params.add(new BasicNameValuePair("device", ""));
            }
            params.add(new BasicNameValuePair("club", "psg"));
            params.add(new BasicNameValuePair("language", Util.getLanguage(context)));
            String path = "https://app-backend.example/secure/addAbuse?" + URLEncodedUtils.format(params, "UTF-8");
            HttpGet httpGet = new HttpGet(path);
            httpGet.setHeader("Cookie", Util.getCookie(context));
            HttpResponse httpResponse = httpClient.execute(httpGet);
            BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
            if (reader != null) {
                String result = reader.readLine();
                if (result.contains("banish")) {
                    return context.getResources().getString(R.string.error_banish);
                }
                else if (result.contains("user unknown") || result.contains("not logged in")) {
                    Intent intentToLogin = new Intent(context, AccountsActivity.class);
                    context.startActivity(intentToLogin);
                    return "unknown";
                }
                else if (result.contains("failed")) {
                    return context.getResources().getString(R.string.error_save);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return context.getResources().getString(R.string.error_save);
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        return "";
    }
}
