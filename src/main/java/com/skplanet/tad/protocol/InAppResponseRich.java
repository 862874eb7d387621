package com.skplanet.tad.protocol;

/**
 * The rich part (c_data) of the ad server's answer.
 */
public class InAppResponseRich {

	/** The creative's size in dp, as "320x50" */
	public String resolution;
	/** The colour behind the creative, as Color.parseColor reads it */
	public String backfill_color;
}
