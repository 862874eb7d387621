package com.skplanet.tad.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps AdSettings in the app's preferences.
 */
public class SettingsManager {

	/**
	 * The file name and key are where stored flags live; renaming either leaves earlier flags
	 * unread.
	 */
	private static final String PREFERENCES = "com.skplanet.tad.settings";
	private static final String KEY_TERMS_FLAG = "TAD_TERMS_FLAG";

	private static SettingsManager instance;

	private final Context context;
	private final SharedPreferences prefs;

	private SettingsManager(Context context) {
		this.context = context;
		this.prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * @param context any context of the app; its application context is kept
	 */
	public static synchronized SettingsManager getInstance(Context context) {
		Context application = context.getApplicationContext();
		// Same rule as ManifestChecker: a different application context gets a new instance.
		if (instance == null || instance.context != application) {
			instance = new SettingsManager(application);
		}
		return instance;
	}

	/**
	 * @return the stored settings, or null when nothing was stored
	 */
	public AdSettings loadSettings() {
		String termsFlag = prefs.getString(KEY_TERMS_FLAG, null);
		// null means nothing was ever stored, unlike any stored flags text.
		if (termsFlag == null) {
			return null;
		}
		AdSettings settings = new AdSettings();
		settings.setTermsFlag(termsFlag);
		return settings;
	}

	public void saveSettings(AdSettings settings) {
		// commit() writes at once and blocks; SettingsSaveTask calls this off the main thread. A
		// null flag removes the key, so loadSettings then returns null.
		prefs.edit().putString(KEY_TERMS_FLAG, settings.getTermsFlag()).commit();
	}
}
