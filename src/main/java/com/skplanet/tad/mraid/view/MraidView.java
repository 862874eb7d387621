package com.skplanet.tad.mraid.view;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.skplanet.tad.common.Logger;
import com.skplanet.tad.controller.AdActionListener;
import com.skplanet.tad.controller.AdRequestTask;
import com.skplanet.tad.controller.AdViewConfig;
import com.skplanet.tad.view.LandingActivity;

/**
 * A WebView that shows one MRAID creative. Its page calls the object "mraid" to expand, resize,
 * close and open; the calls take effect once the view is placed (onAddedToLayout).
 */
public class MraidView extends WebView {

	/**
	 * On close, an INLINE ad stays in place and a FLOATING one is hidden.
	 */
	public enum PlacementType {
		INLINE, FLOATING
	}

	/**
	 * DEFAULT is placed at its own size. HIDDEN is a closed FLOATING ad or a cleaned-up view.
	 */
	enum ViewState {
		LOADING, DEFAULT, EXPANDED, RESIZED, HIDDEN
	}

	private final PlacementType placementType;
	private final AdViewConfig config;
	private final AdActionListener actionListener;
	private final MraidListener listener;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Starts LOADING: every creative call is ignored until onAddedToLayout.
	 */
	private ViewState viewState = ViewState.LOADING;
	/**
	 * cleanUp() sets it too, so its blank page is never reported as loaded.
	 */
	private boolean loadReported = false;

	// Where an expanded or resized creative goes back to on close
	private ViewGroup defaultParent;
	/**
	 * Index and params restore an expanded view; the width and height below restore a resized one.
	 */
	private int defaultIndex;
	private ViewGroup.LayoutParams defaultParams;
	private int defaultWidth;
	private int defaultHeight;

	public MraidView(Context context, PlacementType placementType, AdViewConfig config,
			AdActionListener actionListener, MraidListener listener) {
		super(context);
		this.placementType = placementType;
		this.config = config;
		this.actionListener = actionListener;
		this.listener = listener;

		// The page can reach "mraid" only with JavaScript on. Only Bridge methods marked
		// @JavascriptInterface are exposed.
		getSettings().setJavaScriptEnabled(true);
		addJavascriptInterface(new Bridge(), "mraid");
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Reported once; the blank page that cleanUp() leaves is not a creative.
				if (!loadReported) {
					loadReported = true;
					MraidView.this.listener.onLoaded(MraidView.this);
				}
			}
		});
	}

	/**
	 * @param width dp, or -1 for MATCH_PARENT
	 * @param height dp, or -1 for MATCH_PARENT
	 */
	public void setContentSize(int width, int height) {
		setLayoutParams(new ViewGroup.LayoutParams(dpToPx(width), dpToPx(height)));
	}

	private int dpToPx(int dp) {
		// Negative values pass through, so -1 stays MATCH_PARENT. E.g. 33 dp at density 1.5 gives
		// 49.5 + 0.5 = 50 px.
		return dp < 0 ? dp : (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Called once the view is in its layout: from here on the creative's calls take effect.
	 */
	public void onAddedToLayout() {
		// Only from LOADING: a HIDDEN view is not brought back.
		if (viewState == ViewState.LOADING) {
			viewState = ViewState.DEFAULT;
		}
	}

	/**
	 * Stops the creative and leaves a blank page.
	 */
	public void cleanUp() {
		// Set before loading about:blank so the blank page's finish isn't reported. HIDDEN makes
		// later open and close calls do nothing.
		loadReported = true;
		viewState = ViewState.HIDDEN;
		stopLoading();
		loadUrl("about:blank");
	}

	/**
	 * Takes the view out of its layout, if it is in one, and destroys the WebView.
	 */
	public void release() {
		// Removed from its parent before the WebView is destroyed.
		if (getParent() instanceof ViewGroup) {
			((ViewGroup) getParent()).removeView(this);
		}
		destroy();
	}

	private void expand() {
		// Only from DEFAULT and only when placed in a ViewGroup.
		if (viewState != ViewState.DEFAULT || !(getParent() instanceof ViewGroup)) {
			return;
		}
		// The window's content area: the expanded ad covers the activity's whole content.
		ViewGroup content = getRootView().findViewById(android.R.id.content);
		if (content == null) {
			Logger.error("MraidView.expand(), no content area.");
			return;
		}
		// Parent, index and params are saved before removal, since removal loses the index.
		defaultParent = (ViewGroup) getParent();
		defaultIndex = defaultParent.indexOfChild(this);
		defaultParams = getLayoutParams();
		defaultParent.removeView(this);
		// New params, so the saved defaultParams stay as they were.
		content.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		viewState = ViewState.EXPANDED;
		listener.onExpanded(this);
	}

	private void resize(int width, int height) {
		if (viewState != ViewState.DEFAULT) {
			return;
		}
		// The same params object is changed in place. The old width and height are saved for
		// close().
		ViewGroup.LayoutParams params = getLayoutParams();
		defaultWidth = params.width;
		defaultHeight = params.height;
		params.width = dpToPx(width);
		params.height = dpToPx(height);
		setLayoutParams(params);
		viewState = ViewState.RESIZED;
		listener.onResized(this);
	}

	private void close() {
		switch (viewState) {
		case EXPANDED:
			((ViewGroup) getParent()).removeView(this);
			defaultParent.addView(this, defaultIndex, defaultParams);
			viewState = ViewState.DEFAULT;
			listener.onExpandClosed(this);
			break;
		case RESIZED:
			ViewGroup.LayoutParams params = getLayoutParams();
			params.width = defaultWidth;
			params.height = defaultHeight;
			setLayoutParams(params);
			viewState = ViewState.DEFAULT;
			listener.onResizeClosed(this);
			break;
		// A DEFAULT banner ignores close.
		case DEFAULT:
			// A banner stays in its place; a floating ad goes away.
			if (placementType == PlacementType.FLOATING) {
				setVisibility(GONE);
				viewState = ViewState.HIDDEN;
				listener.onClosed(this);
			}
			break;
		// LOADING and HIDDEN ignore close.
		default:
			break;
		}
	}

	private void open(String url) {
		// Links work only in DEFAULT, EXPANDED and RESIZED.
		if (viewState == ViewState.LOADING || viewState == ViewState.HIDDEN) {
			return;
		}
		// The click is reported and onClicked called before the link opens, even if no app then
		// handles it.
		reportClick();
		listener.onClicked(this);

		Context context = getContext();
		Uri uri = Uri.parse(url);
		// http and https open in LandingActivity. Other schemes, and a URL with none (null
		// scheme), go to whichever app handles ACTION_VIEW.
		if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
			Intent intent = new Intent(context, LandingActivity.class).setData(uri);
			// Registered before the start so the landing page's destruction is seen.
			watchLandingPage((Application) context.getApplicationContext());
			startActivity(context, intent);
			// Reported right after the start, not when the landing page is shown.
			actionListener.onPresentScreen();
		} else {
			try {
				startActivity(context, new Intent(Intent.ACTION_VIEW, uri));
			} catch (ActivityNotFoundException e) {
				Logger.error("MraidView.open(), no app for " + url);
				// Nothing handles the link, so onLeaveApplication is not called.
				return;
			}
			actionListener.onLeaveApplication();
		}
	}

	private static void startActivity(Context context, Intent intent) {
		if (!(context instanceof Activity)) {
			// Starting an activity from a context that is not an Activity needs NEW_TASK; without
			// it the platform throws.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * Calls onDismissScreen() when the next landing page closes.
	 */
	private void watchLandingPage(final Application application) {
		application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityDestroyed(Activity activity) {
				// Fires on the first LandingActivity destroyed, then unregisters itself so it
				// fires once.
				if (activity instanceof LandingActivity) {
					application.unregisterActivityLifecycleCallbacks(this);
					actionListener.onDismissScreen();
				}
			}

			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			public void onActivityStarted(Activity activity) {
			}

			public void onActivityResumed(Activity activity) {
			}

			public void onActivityPaused(Activity activity) {
			}

			public void onActivityStopped(Activity activity) {
			}

			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}
		});
	}

	/**
	 * Tells the ad server of the click, with the answer's token, in the background.
	 */
	private void reportClick() {
		// Its own thread, because request() blocks on the network, which the main thread may not
		// do. A failure is only logged.
		new Thread(new Runnable() {
			public void run() {
				try {
					AdRequestTask.request("/click", "client_id", config.clientId, "slot_no",
							config.slotNo, "bypass", config.bypass, "test_mode", config.testMode + "");
				} catch (Exception e) {
					Logger.error("MraidView.reportClick(), " + e);
				}
			}
		}).start();
	}

	/**
	 * The page's "mraid" object. Its calls come on another thread and are run on the main one.
	 */
	public class Bridge {

		@JavascriptInterface
		public void expand() {
			// Views may only be changed on the main thread. Each call is queued there and checks
			// the view's state when it runs, not when the page calls.
			mainHandler.post(new Runnable() {
				public void run() {
					MraidView.this.expand();
				}
			});
		}

		@JavascriptInterface
		public void resize(final int width, final int height) {
			mainHandler.post(new Runnable() {
				public void run() {
					MraidView.this.resize(width, height);
				}
			});
		}

		@JavascriptInterface
		public void close() {
			mainHandler.post(new Runnable() {
				public void run() {
					MraidView.this.close();
				}
			});
		}

		@JavascriptInterface
		public void open(final String url) {
			mainHandler.post(new Runnable() {
				public void run() {
					MraidView.this.open(url);
				}
			});
		}
	}
}
