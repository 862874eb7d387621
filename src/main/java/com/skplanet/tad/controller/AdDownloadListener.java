package com.skplanet.tad.controller;

import com.skplanet.tad.AdRequest;

/**
 * Told on the main thread how an AdRequestTask ended.
 */
public interface AdDownloadListener {

	void onFailed(AdRequest.ErrorCode errorCode);

	/**
	 * @param adCount the number of ads in the answer
	 * @param element the server's answer, an InAppResponse
	 */
	void onDownloaded(int adCount, Object element);

	/**
	 * The server answered 204: nothing for this request, which is not a failure.
	 */
	void onNoAd();
}
