package com.skplanet.tad;

/**
 * AdRequest
 * 
 * 광고 요청 정보와 실패 코드를 정의한다.
 */
public class AdRequest {

	/**
	 * onAdFailed()로 전달되는 실패 코드
	 */
	public enum ErrorCode {
		/** The server has no ad for this request. */
		NO_FILL,
		/** The library failed inside. */
		INTERNAL_ERROR,
		/** The server could not be reached or answered badly. */
		NETWORK_ERROR
	}
}
