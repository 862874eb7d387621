package com.skplanet.tad.controller;

/**
 * Told when a creative's action opens a screen or leaves the app.
 */
public interface AdActionListener {

	/**
	 * Paired with onDismissScreen, which comes when that landing page is destroyed.
	 */
	void onPresentScreen();

	void onDismissScreen();

	/**
	 * A link that opens another app instead of the landing page.
	 */
	void onLeaveApplication();
}
