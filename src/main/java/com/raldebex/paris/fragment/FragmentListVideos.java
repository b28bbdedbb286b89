/*
 * Lists the videos of one category and loads more of them as the user scrolls to the bottom. The
 * category is fixed when newInstance builds the fragment. The adapter is filled from UpdateVideo's
 * database read there, again in updateList, or in onResume if no adapter exists yet. Scrolling to
 * the end starts GetMoreVideos, which asks UpdateVideo for more videos based on the current list
 * and hands the result to the adapter; isAddingMore and a four-second gap keep these requests from
 * piling up. Tapping a row stores the video in UpdateVideo and opens a ContentActivity to show it.
 */
package com.raldebex.paris.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.raldebex.paris.R;
import com.raldebex.paris.activity.ContentActivity;
import com.raldebex.paris.adapters.VideoListAdapter;
import com.raldebex.paris.fragment.content.MyContentListFragment;
import com.raldebex.paris.models.Video;
import com.raldebex.paris.service.UpdateVideo;

import java.util.Date;
import java.util.List;

public class FragmentListVideos extends MyContentListFragment implements AbsListView.OnScrollListener
{
	/**
	 * Replaced with a new instance by updateList and onResume, whereas GetMoreVideos calls
	 * updateList on the existing instance.
	 */
	private VideoListAdapter		videoListAdapter;
	/**
	 * Null until onActivityCreated; newInstance uses its own context parameter instead.
	 */
	private Context					context;

	/**
	 * True from GetMoreVideos.onPreExecute until its onPostExecute, which stops onScroll from
	 * starting another load.
	 */
	private boolean					isAddingMore	= false;
	/**
	 * Checked first in onScroll; while it is true, no more videos are loaded.
	 */
	public boolean                  lastRefreshState = false;

	/**
	 * Time the last load was started, compared with the current time in onScroll to keep loads at
	 * least 4000 ms apart.
	 */
	private Date                    lastDateAddingMore;
	private int                     totalItem;

    /**
     * Set only by newInstance and passed to every UpdateVideo call in this class.
     */
    private String                  category;

	//-------------------------------------------------------------------------------------------------------------------------------------- Creation
	public static FragmentListVideos newInstance(Context context, String category)
	{
		FragmentListVideos myFragment = new FragmentListVideos();
        myFragment.category = category;

		// A brand-new fragment never has an adapter, so the database read always runs here; a
		// failed read is only printed and leaves the fragment without an adapter, which onResume
		// then tries to build again.
		if(myFragment.videoListAdapter == null) {
		    try
			{
				myFragment.videoListAdapter = new VideoListAdapter(context, UpdateVideo.getFromDatabase(context, category));
				myFragment.setListAdapter(myFragment.videoListAdapter);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return myFragment;
	}
    //--------------------------------------------------------------------------------------------------------------------------------------
    public void updateList(){
        try
        {
            // Builds a fresh adapter from a new database read rather than updating the current
            // one; if the read throws, the old adapter stays in place.
            videoListAdapter = new VideoListAdapter(context, UpdateVideo.getFromDatabase(context, category));
            setListAdapter(videoListAdapter);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Runs even when the read failed, since it only touches the list view.
        getListView().setFooterDividersEnabled(false);
    }

	//-------------------------------------------------------------------------------------------------------------------------------------- Resume
	@Override
	public void onResume()
	{
		// Builds the adapter only when newInstance could not; the list view exists by onResume, so
		// getListView() can be called here.
		if(videoListAdapter == null) {
			try
			{
				videoListAdapter = new VideoListAdapter(context, UpdateVideo.getFromDatabase(context, category));
				setListAdapter(videoListAdapter);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			getListView().setFooterDividersEnabled(false);
		}
		
		super.onResume();
	}
	//-------------------------------------------------------------------------------------------------------------------------------------- Create
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// Init more data
		//--------------------------------------------------------------------------------------------------------------------------------------
		context = getActivity();
		
		// Default backgound color + cache
		//--------------------------------------------------------------------------------------------------------------------------------------
		getListView().setBackgroundColor(Color.TRANSPARENT);
		// A transparent cache hint keeps the list from painting a solid color behind the rows
		// while scrolling over the transparent background.
		getListView().setCacheColorHint(Color.TRANSPARENT);
		// Registers this fragment so that onScroll can trigger loading more videos.
		getListView().setOnScrollListener(this);
	}
	//--------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		// The position is used directly as an index into the adapter's video list, which matches
		// because this list adds no header view.
		super.onListItemClick(l, v, position, id);
		
		// Update current video to display details
		//--------------------------------------------------------------------------------------------------------------------------------------
		UpdateVideo.setCurrentVideo(videoListAdapter.getListVideos().get(position));
		
		// Show video details
		//--------------------------------------------------------------------------------------------------------------------------------------
		Intent intent = new Intent(context, ContentActivity.class);
		intent.putExtra("titleId", 9);
		startActivity(intent);
		// Applies the slide animation to the activity just started; it must come right after
		// startActivity to affect that transition.
		getActivity().overridePendingTransition(R.anim.right_to_left_in, R.anim.right_to_left_out);
	}
	//--------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}
	//--------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}
	//--------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void back()
	{
		// Only a ContentActivity host is finished; with any other host, back() does nothing.
		if (context instanceof ContentActivity) ((ContentActivity) context).finishActivity();
	}
	//-------------------------------------------------------------------------------------------------------------------------------------- On Scroll management
	@Override
	public void onScrollStateChanged(AbsListView absListView, int scrollState)
	{

	}
	//--------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		// Need more data ? (add more to the current list)
		//--------------------------------------------------------------------------------------------------------------------------------------
		if (!lastRefreshState && totalItemCount > 5 && isAddingMore == false && firstVisibleItem + visibleItemCount  >= totalItemCount)
		{
			// Reached only when the last row is on screen, more than 5 rows exist and no load is
			// running; for example, 20 rows with first visible 15 and 5 visible gives 15 + 5 = 20
			// >= 20.
			Date now = new Date();
			// onScroll fires many times while the list sits at the end, so a load starts only if
			// more than 4000 ms have passed since the last one: a load at 10000 ms blocks further
			// loads until 14001 ms.
			if (lastDateAddingMore == null || (now.getTime() - lastDateAddingMore.getTime()) > 4000)
			{
				// The timestamp is stored before the task starts, so even a failed load holds back
				// the next one for four seconds.
				lastDateAddingMore = now;
				totalItem = totalItemCount;
				
				// Show toast adding more videos
				//----------------------------------------------------------------------------------------------------------------------
				Toast toastCommunity = Toast.makeText(context, R.string.add_more_videos, Toast.LENGTH_SHORT);
				toastCommunity.show();
				
				// Get more videos
				//----------------------------------------------------------------------------------------------------------------------
                try
                {
                    // The try covers only starting the task; errors during loading are handled
                    // inside the task.
                    new GetMoreVideos().execute();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
			}
		}
	}
	//--------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void setRefreshActionItemState(Boolean refreshing)
	{
		// Forwards the refresh state to the hosting ContentActivity's progress bar; with any other
		// host, nothing is shown.
		if (context instanceof ContentActivity) ((ContentActivity) context).setProgressBar(refreshing);
	}
	
	// GetMoreVideos
	private class GetMoreVideos extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Result of getMore, written on the worker thread and read in onPostExecute; it stays null
		 * when getMore throws.
		 */
		private List<Video>	list;
		
		//-----------------------------------------------------------------------------------------------------------------------
		@Override
		protected void onPreExecute()
		{
			// Both steps run on the UI thread before the background work starts, so any later
			// scroll event already sees the load as running.
			setRefreshActionItemState(Boolean.TRUE);
			isAddingMore = true;
		}
		//-----------------------------------------------------------------------------------------------------------------------
		@Override
		protected Boolean doInBackground(Void... params)
		{
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			try
			{
				// getMore receives the adapter's current videos, so the request depends on what is
				// already shown.
				list = UpdateVideo.getMore(context, videoListAdapter.getListVideos(), category);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}
			return true;
		}
		
		//-----------------------------------------------------------------------------------------------------------------------
		@Override
		protected void onPostExecute(Boolean success)
		{
			if (!success)
			{
				Toast.makeText(context, "Erreur de synchronisation", Toast.LENGTH_SHORT).show();
			}
			videoListAdapter.updateList(list);
			setRefreshActionItemState(Boolean.FALSE);
			// Clearing isAddingMore lets onScroll start another load, still subject to the
			// four-second gap.
			isAddingMore = false;
		}
	}
}
