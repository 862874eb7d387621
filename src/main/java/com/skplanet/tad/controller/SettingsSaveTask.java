/*
 * Stores, in the background, the first integer passed to execute() as the consent flags' text
 * through SettingsManager. It then sends that text and the test-mode flag to the server's
 * /agreement path.
 */
package com.skplanet.tad.controller;

import android.content.Context;
import android.os.AsyncTask;

import com.skplanet.tad.common.AdSettings;
import com.skplanet.tad.common.Logger;
import com.skplanet.tad.common.SettingsManager;

import java.io.IOException;

/**
 * Stores the consent flags given to execute() and reports them to the ad server.
 */
public class SettingsSaveTask extends AsyncTask<Integer, Void, Void> {

	private final Context context;
	private final boolean testMode;

	public SettingsSaveTask(Context context, boolean testMode) {
		this.context = context;
		this.testMode = testMode;
	}

	@Override
	protected Void doInBackground(Integer... flags) {
		AdSettings settings = new AdSettings();
		// execute() must be given at least one integer, and only the first one is kept.
		settings.setTermsFlag(String.valueOf(flags[0]));
		SettingsManager.getInstance(context).saveSettings(settings);

		// The local save comes first, so a failed report still leaves the flags stored and is only
		// logged.
		try {
			AdRequestTask.request("/agreement", "terms_flag", settings.getTermsFlag(),
					"test_mode", testMode + "");
		} catch (IOException e) {
			Logger.error("SettingsSaveTask, the flags are not reported : " + e);
		}
		return null;
	}
}
