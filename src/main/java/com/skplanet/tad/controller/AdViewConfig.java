package com.skplanet.tad.controller;

/**
 * What a MraidView needs to report its ad's clicks: who asked for the ad, and the answer's token.
 */
public class AdViewConfig {

	public String clientId;
	public String bypass;
	/**
	 * Kept as text, e.g. slot 103 as "103", the form the click report sends.
	 */
	public String slotNo;
	public boolean testMode;

	public static AdViewConfig create(String clientId, int slotNo, String bypass, boolean testMode) {
		AdViewConfig config = new AdViewConfig();
		config.clientId = clientId;
		config.slotNo = slotNo + "";
		config.bypass = bypass;
		config.testMode = testMode;
		return config;
	}
}
