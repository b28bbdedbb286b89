/*
 * Plays the video held in UpdateVideo.currentVideo in a VideoView with a media controller, and
 * shows its title, date and description below it. A cancelable progress dialog and the refresh
 * indicator stay up until the player reports it is prepared. State is shared through UpdateVideo's
 * static currentVideo and quality, and, for a ContentActivity host, through the controller handed
 * to ContentActivity.setmMedia. onCreateView must run before onActivityCreated, which reads the
 * context and text views it sets. If no video is current, the host activity is finished and the
 * bare layout is returned.
 */
package com.raldebex.paris.fragment;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.raldebex.paris.R;
import com.raldebex.paris.activity.ContentActivity;
import com.raldebex.paris.fragment.content.MyContentFragment;
import com.raldebex.paris.service.UpdateVideo;

import java.text.SimpleDateFormat;

public class FragmentVideo extends MyContentFragment {

    private VideoView mVideoView;
    private TextView tvTitle;
    private TextView tvDescription;
    private View mContentView;
    /**
     * Abbreviated weekday and 24-hour time in the default locale; for example, a Tuesday at 20:45
     * formats as "Tue 20:45" in English.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EE HH:mm");

    ProgressDialog progressDialog;

    public void onResume() {

        super.onResume();

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mContentView = inflater.inflate(R.layout.fragment_video, null);

        try {
            // Any exception while reaching the action bar is swallowed so the rest of the view
            // setup still runs.
            ActionBar actionbar = getActivity().getActionBar();
            if (actionbar != null) {
                actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            }
        } catch (Exception e) {
        }

        tvTitle = (TextView) mContentView.findViewById(R.id.videoTitle);
        tvDescription = (TextView) mContentView.findViewById(R.id.videoDescription);
        mVideoView = (VideoView) mContentView.findViewById(R.id.videoView);

        context = getActivity();

        // Without a current video nothing can be played, so the host closes and the player, texts
        // and dialog are never set up.
        if (UpdateVideo.currentVideo == null) {
            getActivity().finish();
            return mContentView;
        }

        // UpdateVideo.quality picks which link of the current video is streamed.
        mVideoView.setVideoPath(UpdateVideo.currentVideo.getHtmlLink(UpdateVideo.quality));

        MediaController mMedia = new MediaController(getActivity());

        // The controller drives the video view and is anchored to it; a ContentActivity host also
        // gets a reference to it.
        mMedia.setMediaPlayer(mVideoView);
        mMedia.setAnchorView(mVideoView);
        mVideoView.setMediaController(mMedia);
        if (getActivity() instanceof ContentActivity) {
            ContentActivity.setmMedia(mMedia);
        }

        mVideoView.requestFocus();
        mVideoView.start();

        // Only the title view is checked, so a layout that has the title view is taken to have the
        // description view too.
        if (tvTitle != null) {
            // For example, a video titled "Final" dated on a Tuesday at 20:45 shows "Final (Tue
            // 20:45)".
            tvTitle.setText(UpdateVideo.currentVideo.getTitle() + " ("
                    + simpleDateFormat.format(UpdateVideo.currentVideo.getDate()) + ")");
            tvDescription.setText(UpdateVideo.currentVideo.getDescription());
        }

        // Indeterminate dialog shown while the stream buffers; it is made cancelable so the user
        // can dismiss it before playback is ready.
        progressDialog = ProgressDialog.show(getActivity(),
                getResources().getString(R.string.please_wait),
                getResources().getString(R.string.loading_video), true);
        progressDialog.setCancelable(Boolean.TRUE);

        setRefreshActionItemState(Boolean.TRUE);

        // Preparation ends the waiting state started above: the dialog closes and the refresh
        // indicator goes off.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                progressDialog.dismiss();
                setRefreshActionItemState(Boolean.FALSE);
            }
        });

        return mContentView;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        // In landscape the title and description are hidden so the video gets the room;
        // changeOrientation applies the same rule later.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            tvTitle.setVisibility(View.GONE);
            tvDescription.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        // A dialog still waiting for the video would outlive its window
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Reloads the current video at the current quality and restarts it; does nothing until
     * onCreateView has created the video view, and shows no progress dialog.
     */
    public void startVideo() {

        if (mVideoView != null) {
            mVideoView.setVideoPath(
                    UpdateVideo.currentVideo.getHtmlLink(UpdateVideo.quality));
            mVideoView.requestFocus();
            mVideoView.start();
        }

    }

    /**
     * Closes the host only when it is a ContentActivity; any other host is left open.
     */
    @Override
    public void back() {

        if (context instanceof ContentActivity) {
            ((ContentActivity) context).finishActivity();
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // The home button acts as back.
            case android.R.id.home:
                back();
                return false;

            default:
                return super.onOptionsItemSelected(item);

        }
    }

    /**
     * Needs the text views from onCreateView; true shows the title and description, false hides
     * them.
     */
    public void changeOrientation(boolean portrait) {
        if (portrait) {
            tvTitle.setVisibility(View.VISIBLE);
            tvDescription.setVisibility(View.VISIBLE);
        } else {
            tvTitle.setVisibility(View.GONE);
            tvDescription.setVisibility(View.GONE);
        }
    }

}
