/*
 * Shows the tweet list held in UpdateTwitter and lets the user extend it by scrolling. On activity
 * creation it loads the stored tweets synchronously and starts a background sync when
 * UpdateTwitter says one is due; the refresh menu item starts the same sync. Reaching the bottom
 * of a list longer than fifteen rows starts GetMoreTweets with the current row count. This happens
 * at most once every four seconds and never while one is running. Tapping a tweet opens the first
 * web link in its text.
 */
package com.raldebex.paris.fragment;

import android.app.ActionBar;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.raldebex.paris.R;
import com.raldebex.paris.activity.ContentActivity;
import com.raldebex.paris.adapters.TwitterListAdapter;
import com.raldebex.paris.fragment.content.MyContentListFragment;
import com.raldebex.paris.models.Tweet;
import com.raldebex.paris.service.UpdateTwitter;
import com.raldebex.paris.utils.AnalyticsUtils;
import com.raldebex.paris.utils.AsyncTaskNetwork;

import java.util.Date;

public class FragmentTwitter extends MyContentListFragment implements AbsListView.OnScrollListener{

    private TwitterListAdapter twitterListAdapter;
    public boolean lastRefreshState = false;
    private boolean isAddingMore = false;
    /**
     * Time of the last load-more request, used by onScroll to space requests at least four seconds
     * apart; null until the first one.
     */
    private Date lastDateAddingMore;
    /**
     * Row count captured when a load-more starts and read by GetMoreTweets on its background
     * thread.
     */
    private int totalItem;
    private Context context;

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
        ActionBar actionbar = getActivity().getActionBar();
        if (actionbar != null) actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        setHasOptionsMenu(true);

        getListView().setOnScrollListener(this);

        AnalyticsUtils.getInstance(context).trackPageView("/twitter");

        twitterListAdapter = new TwitterListAdapter(context);
        setListAdapter(twitterListAdapter);

        try{
            // Loading the stored tweets runs on the main thread; a failure is shown as the
            // exception message and the sync check still follows.
            UpdateTwitter.getList(context);
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();

        }

        if(UpdateTwitter.needSynchronization(context))
            new GetDataTaskTwitter().execute();
    }

    public void onListItemClick(ListView listView, View view, int position, long id) {
        // The click position is used directly as an index into UpdateTwitter.listTweets, so the
        // adapter's rows must be in that list's order.
        Tweet tweet = UpdateTwitter.listTweets.get(position);
        try {
            // Open the first link found in the tweet text
            String[] links = tweet.getText().split(" ");
            for (int i=0;i<links.length;i++){
                // The text is split on single spaces and the first token containing http is
                // opened; for a three-word tweet where only the second word contains http, that
                // word is used, and a tweet with no such token does nothing.
                if (links[i].contains("http")){
                    Intent defineIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(links[i]));
                    // The view intent is wrapped in a PendingIntent and sent at once; a cancelled
                    // PendingIntent is only logged.
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, defineIntent, 0);
                    pendingIntent.send();
                    break;
                }
            }
        }catch (PendingIntent.CanceledException canceledException) {
            canceledException.printStackTrace();
        }
    }

    public void back() {
        if (context instanceof ContentActivity) ((ContentActivity) context).finishActivity();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menu.clear();
        menuInflater.inflate(R.menu.menu_sync, menu);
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
                new GetDataTaskTwitter().execute();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return false;
    }


    private class GetDataTaskTwitter extends AsyncTaskNetwork<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            setRefreshActionItemState(true);
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            try {
                UpdateTwitter.synchronization(context);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (!result) Toast.makeText(context, context.getResources().getString(R.string.error_synchronize_twitter), Toast.LENGTH_SHORT).show();

            if (twitterListAdapter != null)
                twitterListAdapter.notifyDataSetChanged();
            setRefreshActionItemState(false);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Same trigger as the news list but needing more than fifteen rows: for example 6 rows
        // visible from position 10 out of 16 total qualifies, since 10 plus 6 reaches 16.
        boolean loadMore = !lastRefreshState && totalItemCount > 15 && !isAddingMore && (firstVisibleItem + visibleItemCount >= totalItemCount);
        if (loadMore) {
            Date now = new Date();
            if(lastDateAddingMore == null || (now.getTime()-lastDateAddingMore.getTime()) > 4*1000){
                lastDateAddingMore = now;
                totalItem = totalItemCount;
                Toast toastCommunity = Toast.makeText(context, R.string.add_more_community, Toast.LENGTH_SHORT);
                toastCommunity.show();
                try {
                    new GetMoreTweets().execute();
                } catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    private class GetMoreTweets extends AsyncTaskNetwork<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            setRefreshActionItemState(true);
            // Set before the background work starts, so further bottom-of-list scrolls are ignored
            // until onPostExecute clears it.
            isAddingMore = true;
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            try {
                // Passes the row count captured in onScroll; any exception turns into a false
                // result instead of ending the task.
                UpdateTwitter.getMore(context, totalItem);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (!result) Toast.makeText(context, context.getResources().getString(R.string.error_synchronize_twitter), Toast.LENGTH_SHORT).show();
            // The flag is cleared on failure too, so the next scroll to the bottom can retry once
            // the four-second gap has passed.
            isAddingMore = false;
            if (twitterListAdapter != null)
                twitterListAdapter.notifyDataSetChanged();
            setRefreshActionItemState(false);
        }
    }
}
