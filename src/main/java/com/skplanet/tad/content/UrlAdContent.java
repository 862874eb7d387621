package com.skplanet.tad.content;

/**
 * A MRAID creative given by its page's URL, with its size in dp (-1 when the server gives none).
 */
public class UrlAdContent extends Content {

	/**
	 * Width and height are fixed at construction and may be -1 for none given.
	 */
	private final int width;
	private final int height;
	private final String url;
	/**
	 * The only field that can change; null unless setBackfillColor is called.
	 */
	private String backfillColor;

	public UrlAdContent(int width, int height, String url) {
		this.width = width;
		this.height = height;
		this.url = url;
	}

	@Override
	public AD_TYPE getAdType() {
		return AD_TYPE.MRAID;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public String getUrl() {
		return url;
	}

	public String getBackfillColor() {
		return backfillColor;
	}

	public void setBackfillColor(String backfillColor) {
		this.backfillColor = backfillColor;
	}
}
