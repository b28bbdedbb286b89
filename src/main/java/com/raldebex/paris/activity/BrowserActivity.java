package com.raldebex.paris.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.raldebex.paris.R;

/**
 * Shows the page of the extra "link" (push "link" messages, news articles).
 */
public class BrowserActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browser);
		WebView webView = (WebView) findViewById(R.id.webview);
		// Pages and their links stay in this view
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("link"));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A "link" notification reuses this screen when it is on top (FLAG_ACTIVITY_SINGLE_TOP)
		((WebView) findViewById(R.id.webview)).loadUrl(intent.getStringExtra("link"));
	}
}
