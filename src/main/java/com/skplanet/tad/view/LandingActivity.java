package com.skplanet.tad.view;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The library's one activity: shows the landing page of a clicked ad, the URL in its intent's
 * data. An app that uses the library declares it in its manifest.
 */
public class LandingActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WebView webView = new WebView(this);
		// JavaScript is turned on here, unlike DetailDialog, whose page keeps the WebView default
		// of off.
		webView.getSettings().setJavaScriptEnabled(true);
		// With a client set, redirects stay in this activity.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getDataString());
		setContentView(webView);
	}
}
