/*
 * Shows the RSS news list held in UpdateRss and keeps it filled. On attach, a background task
 * loads the stored list. It then fetches page 1 from the feed when UpdateRss says a sync is due,
 * and the refresh menu item does the same fetch. Scrolling to the bottom of a list longer than
 * eight rows requests the next page, at most once every four seconds. Every fetch goes through
 * AQuery to callbackRss, which parses the entries, replaces or extends the shared list in
 * UpdateRss and pushes it into the adapter.
 */
package com.raldebex.paris.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.XmlDom;
import com.raldebex.paris.R;
import com.raldebex.paris.activity.FragmentContentActivity;
import com.raldebex.paris.adapters.RssListAdapter;
import com.raldebex.paris.adapters.SourceListAdapter;
import com.raldebex.paris.fragment.content.MyContentListFragment;
import com.raldebex.paris.models.RssItem;
import com.raldebex.paris.models.Source;
import com.raldebex.paris.service.UpdateRss;
import com.raldebex.paris.utils.AnalyticsUtils;
import com.raldebex.paris.utils.AsyncTaskIO;
import com.raldebex.paris.utils.AsyncTaskNetwork;
import com.raldebex.paris.utils.Html2Text;
import com.raldebex.paris.utils.StringUtils;
import com.raldebex.paris.utils.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

public class FragmentRss extends MyContentListFragment implements AbsListView.OnScrollListener{

    private RssListAdapter rssListAdapter;
    public boolean lastRefreshState = false; /** If there is a loading content on the list view **/

    private boolean isAddingMore = false;
    /**
     * Time of the last load-more request; onScroll ignores bottom-of-list triggers within four
     * seconds of it, and null means none has been made yet.
     */
    private Date lastDateAddingMore;
    private Context context;

    private Dictionary<Integer, Integer> listViewItemHeights = new Hashtable<Integer, Integer>();

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        context = getActivity();

        setHasOptionsMenu(true);
        // When UpdateRss flags that the app was entered from the widget, the article at
        // UpdateRss.currentPosition is opened at once, before the list is set up.
        if(UpdateRss.fromWidget){
            Intent intent = new Intent(getActivity(), FragmentContentActivity.class);
            intent.putExtra("Type", 1);
            intent.putExtra("position", UpdateRss.currentPosition);
            startActivity(intent);
        }

        AnalyticsUtils.getInstance(context).trackPageView("/rss");

        rssListAdapter = new RssListAdapter(context, UpdateRss.getRssList());
        setListAdapter(rssListAdapter);
        getListView().setOnScrollListener(this);
        getListView().setClickable(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        context = activity;

        // The database load starts here, before onActivityCreated has built the adapter, which is
        // why its onPostExecute checks rssListAdapter for null.
        new GetDataFromDBTaskRss().execute();
    }

    public void onListItemClick(ListView listView, View view, int position, long id) {
        Intent intent = new Intent(getActivity(), FragmentContentActivity.class);
        intent.putExtra("Type", 1);
        intent.putExtra("position", position);
        startActivity(intent);
    }

    public void back() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void synchronizeContent(){
        // A manual or scheduled refresh always asks for page 1, so callbackRss replaces the whole
        // list rather than appending to it.
        loadRss(context, 1);
    }

	/**
	 * Load Rss
	 * 
	 * @param context context
	 * @param page page to load
	 *
	 */
    public void loadRss(Context context, int page) {
        AQuery aq = new AQuery(context);
        Date d = new Date();
        String URL_PREFIXE_RSS = "http://feeds.example/selfoss/rss/psg-";
        String URL_SUFFIXE_RSS = ".xml";
        String URL_PARAM_LASTTIME = "?time=";
        String LANGUAGE = Util.getLanguage(context);

        // For example, with language code eng and page 2 the URL ends in psg-eng-2.xml?time=
        // followed by the current time in milliseconds, so no two requests share a URL.
        String rssURL  = URL_PREFIXE_RSS + LANGUAGE + "-" + page + URL_SUFFIXE_RSS + URL_PARAM_LASTTIME +  d.getTime();

        setRefreshActionItemState(true);
        Log.w("TEST", rssURL);
        // AQuery calls back the public method named callbackRss on this object with the url,
        // parsed XML and status, so renaming that method breaks the fetch.
        aq.ajax(rssURL, XmlDom.class, this, "callbackRss");
    }

    /**
     * Manage the xml content
     *
     * @param url url
     * @param xml xml
     * @param status status
     *
     */

	public void callbackRss(String url, XmlDom xml, AjaxStatus status)
			throws ParseException {
		// No XML when the request failed (no network, a server error): the list stays as it is.
		if (xml == null) {
			setRefreshActionItemState(false);
			return;
		}
		ArrayList<RssItem> rssItems = new ArrayList<RssItem>();
		List<XmlDom> entries = xml.tags("entry");
		for (XmlDom entry : entries) {
			String title = entry.tag("title").text();
			// Title and content go through the same pipeline: CDATA markers stripped, HTML turned
			// to text, entities unescaped, then newlines and tabs removed so each fits on one
			// line.
			title = StringUtils.unescapeHTML(
					Html2Text.htmlText(Html2Text.stripCDATA(title)))
					.replace("\n", "").replace("\t", "");
			String content = entry.tag("content").text();
			content = StringUtils.unescapeHTML(
					Html2Text.htmlText(Html2Text.stripCDATA(content)))
					.replace("\n", "").replace("\t", "");
			// The published text must match this pattern, a literal Z followed by a time zone; a
			// mismatch throws ParseException out of callbackRss, and none of the page's entries
			// reach UpdateRss.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss'Z'z");
			String d = entry.tag("published").text();
			Date date = simpleDateFormat.parse(d);
			String link = null;
			if (entry.tag("link") != null) {
				link = entry.tag("link").attr("href");
			}
			String site = entry.tag("name").text();

			String image = null;
			if (entry.tag("enclosure") != null) {
				image = entry.tag("enclosure").attr("url");
			}
			RssItem rssItem = new RssItem();
			rssItem.setTitle(title);
			rssItem.setDescription(content);
			rssItem.setPubDate(date);
			rssItem.setSite(site);
			rssItem.setLink(link);
			rssItem.setImage(image);
			rssItems.add(rssItem);
		}
		// The page is read back from the URL: one ending in -1.xml is page 1 and replaces the
		// shared list, while any other page is appended to it.
		if (url.contains("-1.xml")) {
			UpdateRss.setRssList(rssItems);
		} else {
			UpdateRss.addToRssList(rssItems);
		}
		if (rssListAdapter != null) {
			rssListAdapter.updateList(UpdateRss.getRssList());
		}
		setRefreshActionItemState(false);
	}

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // A load-more fires only when no refresh is flagged, the list has more than eight rows, no
        // load-more is flagged as running, and the last row is on screen; for example first 5 plus
        // 6 visible of 11 total qualifies.
        boolean loadMore = !lastRefreshState && totalItemCount > 8 && !isAddingMore && (firstVisibleItem + visibleItemCount >= totalItemCount);
        if (loadMore) {
            Date now = new Date();
            // A trigger 3 seconds after the last request is ignored; one 5 seconds after goes
            // through and restarts the clock.
            if(lastDateAddingMore == null || (now.getTime()-lastDateAddingMore.getTime()) > 4*1000){
                lastDateAddingMore = now;
                /** Add more articles with actual page search **/
                try{
                    // The next page is the item count divided by ten in integer arithmetic, plus
                    // one: 10 items give page 2, 20 items and 25 items both give page 3.
                    int page = Math.round(UpdateRss.getRssList().size()/10) + 1;
                    loadRss(context, page);
                }catch( Exception e ){
                    e.printStackTrace();
                }
            }
        }
    }

    /* Looks at how far down the list has been scrolled to calc a scrollY value */
    private int getScrolly() {
        View c = getListView().getChildAt(0);
        // Starts from how far the top visible row has slid past the list's top edge, then adds the
        // cached heights of every row above it; rows never measured add nothing.
        int scrollY = -c.getTop();
        listViewItemHeights.put(getListView().getFirstVisiblePosition(), c.getHeight());
        for (int i = 0; i < getListView().getFirstVisiblePosition(); ++i) {
            if (listViewItemHeights.get(i) != null) // (this is a sanity check)
            {
                scrollY += listViewItemHeights.get(i); // add all heights of the views that are gone
            }
        }
        return scrollY;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menu.clear();
        menuInflater.inflate(R.menu.menu_rss, menu);
        mOptionsMenu = menu;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                back();
                break;
            case R.id.menu_refresh:
                synchronizeContent();
                break;
            case R.id.menu_sources:
                new SourcesTask(true).execute();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return false;
    }


    /**
     * Before the sources dialog (first): synchronizes when there are no sources yet, then shows
     * their checkboxes. After it (closing): synchronizes again, so the unticked sites are gone.
     */
    private class SourcesTask extends AsyncTaskNetwork<Void, Void, Boolean> {
        private final boolean first;

        SourcesTask(boolean first) {
            this.first = first;
        }

        @Override
        protected void onPreExecute() {
            setRefreshActionItemState(true);
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            try {
                if (!first || UpdateRss.listRssSource == null) UpdateRss.synchronization(context);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            setRefreshActionItemState(false);
            if (!result) Toast.makeText(context, context.getResources().getString(R.string.error_synchronize_rss), Toast.LENGTH_SHORT).show();
            if (!first) {
                rssListAdapter.updateList(UpdateRss.getRssList());
                return;
            }
            if (UpdateRss.listRssSource != null) {
                // A synchronization lists every site as active: the ticks come from the "0" or "1"
                // stored under each site's name.
                for (Source source : UpdateRss.listRssSource)
                    source.setActive(!"0".equals(Util.getSharedPreferences(context).getString(source.getSite(), "1")));
            }
            AlertDialog dialog = new AlertDialog.Builder(context).setTitle(R.string.Sources)
                    .setAdapter(new SourceListAdapter(context), null).setPositiveButton(android.R.string.ok, null).create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    new SourcesTask(false).execute();
                }
            });
            dialog.show();
        }
    }

    private class GetDataFromDBTaskRss extends AsyncTaskIO<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            try {
                UpdateRss.getList(context);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!result) Toast.makeText(context, context.getResources().getString(R.string.error_get_rss_database), Toast.LENGTH_SHORT).show();
            if (rssListAdapter != null)
                rssListAdapter.updateList(UpdateRss.getRssList());
            // After the stored list is shown, a network fetch of page 1 follows when UpdateRss
            // says one is due, whether or not the load succeeded.
            if (UpdateRss.needSynchronization(context)) {
                synchronizeContent();
            }
        }
    }
}
