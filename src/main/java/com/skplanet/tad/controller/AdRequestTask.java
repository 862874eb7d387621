package com.skplanet.tad.controller;

import android.content.Context;
import android.os.AsyncTask;

import com.skplanet.tad.AdRequest;
import com.skplanet.tad.common.Logger;
import com.skplanet.tad.protocol.InAppResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Asks the ad server for one ad in the background and tells its AdDownloadListener on the main
 * thread. After stop() no callback comes.
 */
public class AdRequestTask extends AsyncTask<String, Void, Object> {

	/**
	 * The system property that points the library at an ad server, e.g. "http://127.0.0.1:8642".
	 */
	public static final String SERVER_PROPERTY = "tad.server";
	/**
	 * Used when SERVER_PROPERTY is unset. The property is read on every request, so a change
	 * applies to the next one.
	 */
	private static final String DEFAULT_SERVER = "http://localhost:8642";
	/**
	 * Applied to connecting and to reading separately. A read timeout covers each read, so a whole
	 * answer can take longer.
	 */
	private static final int TIMEOUT_MS = 10000;

	private final AdDownloadListener listener;
	private final String clientId;
	private final int slotNo;
	private final boolean testMode;

	public AdRequestTask(Context context, AdDownloadListener listener, String clientId, int slotNo,
			boolean testMode, AdRequest adRequest) {
		this.listener = listener;
		this.clientId = clientId;
		this.slotNo = slotNo;
		this.testMode = testMode;
	}

	public void stop() {
		Logger.debug("AdRequestTask.stop() is called.");
		// cancel(true) interrupts the worker. A cancelled AsyncTask gets onCancelled instead of
		// onPostExecute, so the listener hears nothing.
		cancel(true);
	}

	/**
	 * @return an InAppResponse, null for no ad, or the ErrorCode of a failed request
	 */
	@Override
	protected Object doInBackground(String... params) {
		try {
			String answer = request("/ad", "client_id", clientId, "slot_no", slotNo + "",
					"test_mode", testMode + "");
			// Any exception here, parse errors included, is reported as NETWORK_ERROR.
			return answer == null ? null : InAppResponse.parse(answer);
		} catch (Exception e) {
			Logger.error("AdRequestTask.doInBackground(), " + e);
			return AdRequest.ErrorCode.NETWORK_ERROR;
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		// The result's type picks the callback: null → onNoAd, an InAppResponse → onDownloaded
		// with a count of 1, an ErrorCode → onFailed.
		if (result == null) {
			listener.onNoAd();
		} else if (result instanceof InAppResponse) {
			listener.onDownloaded(1, result);
		} else {
			listener.onFailed((AdRequest.ErrorCode) result);
		}
	}

	/**
	 * Sends a GET to the ad server that SERVER_PROPERTY names.
	 * 
	 * @param path the server's path, e.g. "/ad"
	 * @param params names and values in turn
	 * @return the answer's body, or null when the server answers 204 (nothing for this request)
	 * @throws IOException when the server can't be reached or does not answer 200 or 204
	 */
	public static String request(String path, String... params) throws IOException {
		StringBuilder url = new StringBuilder(System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER));
		url.append(path);
		// Names and values in pairs: a null value is sent empty ("bypass="), and an unpaired last
		// name is dropped.
		for (int i = 0; i + 1 < params.length; i += 2) {
			url.append(i == 0 ? '?' : '&').append(params[i]).append('=')
					.append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
		}

		HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		try {
			int code = connection.getResponseCode();
			// 204 is checked first: it means no ad, not an error.
			if (code == HttpURLConnection.HTTP_NO_CONTENT) {
				return null;
			}
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " for " + path);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
			in.close();
			// Decoded as UTF-8, whatever charset the server names.
			return body.toString("UTF-8");
		} finally {
			// Runs on every path, including the throws above.
			connection.disconnect();
		}
	}
}
