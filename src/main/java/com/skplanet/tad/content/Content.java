package com.skplanet.tad.content;

/**
 * One downloaded ad: its type, the server's bypass token and its exposure time.
 */
public abstract class Content {

	/**
	 * MRAID is the only type.
	 */
	public enum AD_TYPE {
		MRAID
	}

	private String bypass;
	/**
	 * In seconds; 0 keeps the view's own interval.
	 */
	private int exposureTime;

	/**
	 * Says how the ad is shown; UrlAdContent answers MRAID.
	 */
	public abstract AD_TYPE getAdType();

	public String getBypass() {
		return bypass;
	}

	public void setBypass(String bypass) {
		this.bypass = bypass;
	}

	/**
	 * @param exposureTime seconds the ad stays before a refresh; 0 keeps the view's own interval
	 */
	public void setExposureTime(int exposureTime) {
		this.exposureTime = exposureTime;
	}
}
