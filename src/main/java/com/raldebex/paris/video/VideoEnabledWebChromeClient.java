package com.raldebex.paris.video;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Moves a page's full-screen video view into videoLayout, hiding nonVideoLayout meanwhile, and
 * reports both switches to the ToggledFullscreenCallback.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

    public interface ToggledFullscreenCallback {
        void toggledFullscreen(boolean fullscreen);
    }

    private View nonVideoLayout;
    private ViewGroup videoLayout;
    private View loadingView;
    private ToggledFullscreenCallback toggledFullscreenCallback;

    /**
     * The full-screen video view and the WebView's callback to leave full screen; null when no
     * video is full screen.
     */
    private View videoView;
    private CustomViewCallback videoViewCallback;

    /**
     * @param nonVideoLayout the layout holding the page, hidden while a video is full screen
     * @param videoLayout    the empty layout that receives the full-screen video
     * @param loadingView    shown by the WebView while a video loads
     * @param webView        the page's view, whose chrome client this becomes
     */
    public VideoEnabledWebChromeClient(View nonVideoLayout, ViewGroup videoLayout, View loadingView, VideoEnabledWebView webView) {
        this.nonVideoLayout = nonVideoLayout;
        this.videoLayout = videoLayout;
        this.loadingView = loadingView;
    }

    public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
        this.toggledFullscreenCallback = callback;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        videoView = view;
        videoViewCallback = callback;
        nonVideoLayout.setVisibility(View.INVISIBLE);
        videoLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        videoLayout.setVisibility(View.VISIBLE);
        if (toggledFullscreenCallback != null) {
            toggledFullscreenCallback.toggledFullscreen(true);
        }
    }

    @Override
    public void onHideCustomView() {
        // Telling the WebView below may call this method again, which then finds no video.
        if (videoView == null) {
            return;
        }
        View view = videoView;
        CustomViewCallback callback = videoViewCallback;
        videoView = null;
        videoViewCallback = null;
        videoLayout.setVisibility(View.INVISIBLE);
        videoLayout.removeView(view);
        nonVideoLayout.setVisibility(View.VISIBLE);
        callback.onCustomViewHidden();
        if (toggledFullscreenCallback != null) {
            toggledFullscreenCallback.toggledFullscreen(false);
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        return loadingView;
    }

    /**
     * Leaves full screen when a video is shown there.
     *
     * @return true if it did, false when there was nothing to leave
     */
    public boolean onBackPressed() {
        if (videoView == null) {
            return false;
        }
        onHideCustomView();
        return true;
    }
}
