package com.skplanet.tad.mraid.view;

/**
 * Told of a MraidView's life cycle and of its creative's actions.
 */
public interface MraidListener {

	void onLoaded(MraidView mraidView);

	void onResized(MraidView mraidView);

	void onExpanded(MraidView mraidView);

	/**
	 * Only a FLOATING ad closed from its default state. Expanded and resized ads end with
	 * onExpandClosed and onResizeClosed.
	 */
	void onClosed(MraidView mraidView);

	void onExpandClosed(MraidView mraidView);

	void onResizeClosed(MraidView mraidView);

	void onClicked(MraidView mraidView);
}
