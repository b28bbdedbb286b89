/*
 * Shows a web page of videos in a VideoEnabledWebView whose chrome client can move playing video
 * from the normal layout into a separate video layout. onCreateView builds the view and client and
 * publishes both in static fields, which onDestroyView clears again. When the client toggles
 * fullscreen, the callback sets or clears fullscreen and keep-screen-on flags on the activity
 * window. MyWebViewClient keeps link navigation inside the WebView and turns the refresh indicator
 * on and off around page loads, and the refresh menu item reloads the page.
 */
package com.raldebex.paris.fragment;

import android.app.ActionBar;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.raldebex.paris.R;
import com.raldebex.paris.fragment.content.MyContentFragment;
import com.raldebex.paris.video.VideoEnabledWebChromeClient;
import com.raldebex.paris.video.VideoEnabledWebView;

public class FragmentVideoPager extends MyContentFragment {

    /**
     * Static so other classes can reach the current client and view; each onCreateView replaces
     * both, and onDestroyView clears them.
     */
    public static VideoEnabledWebChromeClient webChromeClient;
    public static VideoEnabledWebView webView;

    private View mContentView;

    public void onResume() {

        super.onResume();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mContentView = inflater.inflate(R.layout.fragment_pager_video, null);

        webView = (VideoEnabledWebView) mContentView.findViewById(R.id.webView_video);

        View nonVideoLayout = mContentView.findViewById(R.id.nonVideoLayout);
        ViewGroup videoLayout = (ViewGroup) mContentView.findViewById(R.id.videoLayout);
        // Inflated separately and handed to the chrome client together with both layouts and the
        // web view.
        View loadingView = getActivity().getLayoutInflater().inflate(R.layout.view_loading_video, null);

        // The empty override means progress callbacks have no effect here.
        webChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, loadingView, webView) {

            public void onProgressChanged(WebView view, int progress) {

            }
        };

        // Entering fullscreen ORs the flags into the window attributes and leaving clears them
        // with AND NOT, so other flags on the window are kept.
        webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
            @Override
            public void toggledFullscreen(boolean fullscreen) {
                // A failure here, such as getActivity returning null once the fragment is
                // detached, is logged instead of crashing the callback.
                try {
                    if (fullscreen) {
                        WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
                        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                        attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                        getActivity().getWindow().setAttributes(attrs);
                        // The system UI visibility call runs only on Ice Cream Sandwich or later;
                        // entering fullscreen dims the system bars to low profile, leaving
                        // restores them.
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                        }
                    } else {
                        WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
                        attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                        attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                        getActivity().getWindow().setAttributes(attrs);
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                        }
                    }
                } catch (Exception e) {
                    Log.e(FragmentVideoPager.class.getName(), e.getMessage(), e);
                }
            }
        });

        // Both clients are installed before the first load so that page's fullscreen video and
        // link handling already use them.
        webView.setWebChromeClient(webChromeClient);

        webView.setWebViewClient(new MyWebViewClient());
        // Fixed page of videos with a club query parameter.
        webView.loadUrl("http://www.matchs.tv/applis/videos.php?club=ClubIDForVideo");

        return mContentView;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The inherited context is set here, after the view has been created.
        context = getActivity();

        ActionBar actionbar = getActivity().getActionBar();
        if (actionbar != null) {
            actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }

        setHasOptionsMenu(true);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Else they would keep the views and the activity alive
        webChromeClient = null;
        webView = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Together these two callbacks bracket each navigation: the indicator goes on when a link is
     * followed and off when a page finishes.
     */
    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL into the same view and returning true keeps followed links in this
            // WebView instead of handing them to another app.
            setRefreshActionItemState(Boolean.TRUE);
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            setRefreshActionItemState(Boolean.FALSE);
        }
    }

    /**
     * Back does nothing on this screen.
     */
    @Override
    public void back() {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items other fragments added, so only the sync menu shows; the menu
        // is kept in the inherited mOptionsMenu field.
        menu.clear();
        inflater.inflate(R.menu.menu_sync, menu);
        mOptionsMenu = menu;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.menu_refresh:
                // Reloads the page in the static web view and returns false.
                webView.reload();
                return false;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
