/*
 * Declares the callbacks that an ad view's events reach; the example's LoggingListener implements
 * each one to log its name.
 */
package com.skplanet.tad;

/**
 * AdListener
 * 
 * AdView의 이벤트를 받는 리스너. 앱이 구현한다.
 */
public interface AdListener {

	void onAdWillLoad();

	void onAdLoaded();

	void onAdFailed(AdRequest.ErrorCode errorCode);

	void onAdClicked();

	void onAdResized();

	void onAdExpanded();

	void onAdResizeClosed();

	void onAdExpandClosed();

	void onAdPresentScreen();

	void onAdDismissScreen();

	void onAdLeaveApplication();
}
