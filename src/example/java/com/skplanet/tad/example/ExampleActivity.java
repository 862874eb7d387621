/*
 * Builds a screen with a banner and a floating ad that both log to TAG, loads them, then reads the
 * consent flags, adds two and writes them back. The floating ad is shown only from its own load
 * callback. onDestroy logs where the floating ad was placed, reads the flags again to show what
 * the earlier write left, and destroys both ads before the activity goes.
 */
package com.skplanet.tad.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import com.skplanet.tad.AdAgreement;
import com.skplanet.tad.AdFloating;
import com.skplanet.tad.AdFloatingListener;
import com.skplanet.tad.AdRequest;
import com.skplanet.tad.AdView;

/**
 * An app's activity that uses the library: a banner, a floating ad and the consent flags.
 */
public class ExampleActivity extends Activity {

	/**
	 * ExampleHost gives CLIENT_ID to its server stub and reads the log under TAG, so both are
	 * package-visible.
	 */
	static final String CLIENT_ID = "demo-client";
	static final String TAG = "TadExample";

	private AdView adView;
	private AdFloating adFloating;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout layout = new FrameLayout(this);
		setContentView(layout);

		adView = new AdView(this);
		adView.setClientId(CLIENT_ID);
		// ExampleHost counts log lines equal to "banner onAdLoaded", so this name and the format
		// in log() must stay as they are.
		adView.setListener(new LoggingListener("banner"));
		layout.addView(adView);

		adFloating = new AdFloating(this);
		adFloating.setClientId(CLIENT_ID);
		adFloating.setSlotNo(103);
		adFloating.setParentWindow(getWindow());
		adFloating.setListener(new LoggingListener("floating") {
			@Override
			public void onAdLoaded() {
				// Logging first puts the load in the log before any failure of showAd.
				super.onAdLoaded();
				try {
					// The floating ad is shown only after it reports loaded. A failure here is
					// logged and does not leave the callback.
					adFloating.showAd(100, 100);
				} catch (Exception e) {
					Log.e(TAG, "floating showAd: " + e.getMessage());
				}
			}
		});

		// Both loads share one try, so if the banner's loadAd throws, the floating ad is not
		// loaded either.
		try {
			adView.loadAd();
			adFloating.loadAd();
		} catch (Exception e) {
			Log.e(TAG, "loadAd: " + e.getMessage());
		}

		AdAgreement agreement = new AdAgreement(this);
		agreement.read();
		Log.i(TAG, "consent flags read: " + agreement.getFlags());
		// The two flags are combined with a bitwise OR and passed as one value.
		agreement.addFlags(AdAgreement.FLAG_PROVIDE_PERSIONAL_INFO | AdAgreement.FLAG_RECEIVE_INFO_AD);
		agreement.write();
	}

	@Override
	protected void onDestroy() {
		// The placement is logged only while the floating ad is attached to a parent.
		if (adFloating.getParent() != null) {
			FrameLayout.LayoutParams place = (FrameLayout.LayoutParams) adFloating.getLayoutParams();
			Log.i(TAG, "floating placed at x=" + place.leftMargin + ", y=" + place.topMargin + " px, "
					+ place.width + "x" + place.height + " px");
		}
		// A new AdAgreement reads the flags again, so the log shows what the write in onCreate
		// left.
		AdAgreement agreement = new AdAgreement(this);
		agreement.read();
		Log.i(TAG, "consent flags read back: " + agreement.getFlags());

		// Both ads are destroyed before super.onDestroy() runs.
		adView.destroyAd();
		adFloating.destroyAd();
		super.onDestroy();
	}

	/** Logs each callback with the ad's name. */
	static class LoggingListener implements AdFloatingListener {

		private final String name;

		LoggingListener(String name) {
			this.name = name;
		}

		private void log(String callback) {
			Log.i(TAG, name + " " + callback);
		}

		public void onAdWillLoad() {
			log("onAdWillLoad");
		}

		public void onAdLoaded() {
			log("onAdLoaded");
		}

		public void onAdFailed(AdRequest.ErrorCode errorCode) {
			log("onAdFailed " + errorCode);
		}

		public void onAdClicked() {
			log("onAdClicked");
		}

		public void onAdResized() {
			log("onAdResized");
		}

		public void onAdExpanded() {
			log("onAdExpanded");
		}

		public void onAdResizeClosed() {
			log("onAdResizeClosed");
		}

		public void onAdExpandClosed() {
			log("onAdExpandClosed");
		}

		public void onAdPresentScreen() {
			log("onAdPresentScreen");
		}

		public void onAdDismissScreen() {
			log("onAdDismissScreen");
		}

		public void onAdLeaveApplication() {
			log("onAdLeaveApplication");
		}
	}
}
