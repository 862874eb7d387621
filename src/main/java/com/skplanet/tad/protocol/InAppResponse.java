package com.skplanet.tad.protocol;

import org.json.JSONObject;

/**
 * The ad server's answer to an ad request. The field names are the answer's JSON keys.
 */
public class InAppResponse {

	/** The creative page's address */
	public String c_url;
	public InAppResponseRich c_data = new InAppResponseRich();
	/** Seconds before the next ad is asked for */
	public String c_exposure_time;
	/** The answer's token, sent back with the ad's clicks */
	public String x_bypass;

	/**
	 * @throws org.json.JSONException when the text is not an answer with a c_url
	 */
	public static InAppResponse parse(String json) throws org.json.JSONException {
		JSONObject object = new JSONObject(json);
		InAppResponse response = new InAppResponse();
		// getString throws JSONException when c_url is absent, so an answer without one fails the
		// whole parse.
		response.c_url = object.getString("c_url");
		// A missing or non-object c_data leaves its fields null; c_data itself is never null.
		JSONObject data = object.optJSONObject("c_data");
		if (data != null) {
			response.c_data.resolution = data.optString("resolution", null);
			response.c_data.backfill_color = data.optString("backfill_color", null);
		}
		// The null fallback keeps absent keys null rather than empty.
		response.c_exposure_time = object.optString("c_exposure_time", null);
		response.x_bypass = object.optString("x_bypass", null);
		return response;
	}
}
