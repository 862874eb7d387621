/*
 * Shows a page in a dialog with no title bar; the dialog's whole content is a WebView, and its
 * plain WebViewClient keeps followed links inside that view.
 */
package com.skplanet.tad.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a policy or terms page. Back closes it.
 */
public class DetailDialog extends Dialog {

	public DetailDialog(Context context, String url) {
		super(context);
		// Android requires window features to be requested before setContentView, so this call
		// comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		WebView webView = new WebView(context);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);
		setContentView(webView);
	}
}
