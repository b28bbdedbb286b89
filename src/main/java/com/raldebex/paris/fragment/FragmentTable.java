/*
 * Shows the league table list from UpdateTable under a fixed header row. On activity creation it
 * loads the stored table synchronously, then starts a background sync if UpdateTable says one is
 * due; the refresh menu item starts the same sync. The sync task turns the action-bar refresh
 * indicator on and off around the network work. Afterwards it only notifies the adapter, which is
 * given no list here, that its data changed.
 */
package com.raldebex.paris.fragment;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.raldebex.paris.R;
import com.raldebex.paris.activity.ContentActivity;
import com.raldebex.paris.adapters.TableListAdapter;
import com.raldebex.paris.fragment.content.MyContentListFragment;
import com.raldebex.paris.service.UpdateTable;
import com.raldebex.paris.utils.AnalyticsUtils;
import com.raldebex.paris.utils.AsyncTaskNetwork;

public class FragmentTable extends MyContentListFragment {

    private Context context;
    private TableListAdapter tableListAdapter;
    private ViewGroup header;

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
        lv = getListView();
        // The header is inflated against the list for its layout params but not attached, then
        // added as a non-selectable header before setListAdapter, the order older ListView
        // versions require.
        header = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.header_table,lv, false);
        lv.addHeaderView(header, null, false);

        AnalyticsUtils.getInstance(context).trackPageView("/table");
        header.setVisibility(View.VISIBLE);
        tableListAdapter = new TableListAdapter(context);
        setListAdapter(tableListAdapter);

        try{
            // This stored-data load runs on the main thread; a failure only shows the exception
            // message, and the sync check below still runs.
            UpdateTable.getList(context);
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(context,e.getMessage(),Toast.LENGTH_SHORT).show();
        }

        if(UpdateTable.needSynchronization(context))
            new GetDataTaskTable().execute();
    }

    public void onListItemClick(ListView listView, View view, int position, long id) {

    }

    public void back() {
        // Only finishes the host when it is a ContentActivity; anywhere else the home button does
        // nothing.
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
                new GetDataTaskTable().execute();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return false;
    }


    private class GetDataTaskTable extends AsyncTaskNetwork<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            setRefreshActionItemState(true);

        }

        @Override
        protected Boolean doInBackground(Void... args) {
            // The sync thread runs at lowest priority so the UI thread is favoured while it works.
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            try {
               UpdateTable.synchronization(context);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // On failure a toast appears, but the adapter is still refreshed and the indicator
            // cleared, so whatever UpdateTable holds is shown.
            if (!result) Toast.makeText(context, context.getResources().getString(R.string.error_synchronize_table), Toast.LENGTH_SHORT).show();

            if (tableListAdapter != null)
                    tableListAdapter.notifyDataSetChanged();

            setRefreshActionItemState(false);

       }
    }

}
