package com.skplanet.tad;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the renderer's part, which Robolectric's WebView leaves out: it finishes the page loads
 * that were begun.
 */
@Implements(WebView.class)
public class Renderer extends ShadowWebView {

	/**
	 * Static, so loads begun by any WebView are shared until finishLoads() empties the list.
	 */
	private static final List<WebView> loading = new ArrayList<>();

	@RealObject
	private WebView webView;

	@Implementation
	@Override
	protected void loadUrl(String url) {
		// super keeps the URL for getLastLoadedUrl.
		super.loadUrl(url);
		loading.add(webView);
	}

	/** Finishes every page load begun so far. */
	public static void finishLoads() {
		// Copied and cleared first: onPageFinished may begin new loads, which wait for the next
		// call rather than break this loop.
		List<WebView> views = new ArrayList<>(loading);
		loading.clear();
		for (WebView view : views) {
			shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
		}
	}
}
