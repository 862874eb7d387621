package com.skplanet.tad.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.skplanet.tad.view.LandingActivity;

/**
 * Checks that the app is set up for the library, and keeps what the live ad views share: the
 * app's package information, read once by the first view and dropped after the last.
 */
public class ManifestChecker {

	/**
	 * One instance per application context; a different one replaces it (see getInstance).
	 */
	private static ManifestChecker instance;

	private final Context context;
	private int liveAdViews = 0;
	private PackageInfo packageInfo = null;

	private ManifestChecker(Context context) {
		this.context = context;
	}

	public static synchronized ManifestChecker getInstance(Context context) {
		Context application = context.getApplicationContext();
		// Compared by identity, so a new application context gets a fresh instance with a zero
		// count.
		if (instance == null || instance.context != application) {
			instance = new ManifestChecker(application);
		}
		return instance;
	}

	public synchronized void onAdViewCreated() {
		// Post-increment: only the first live view reads the package info (0→1 reads, 1→2 does
		// not).
		if (liveAdViews++ == 0) {
			packageInfo = readPackageInfo();
		}
	}

	public synchronized void onAdViewDestroyed() {
		// Guarded so extra destroy calls never take the count below 0. The last view's destroy
		// drops the cached info.
		if (liveAdViews > 0 && --liveAdViews == 0) {
			packageInfo = null;
		}
	}

	private synchronized PackageInfo getPackageInfo() {
		// With no live view, the info is read from the package manager on every call.
		return packageInfo != null ? packageInfo : readPackageInfo();
	}

	private PackageInfo readPackageInfo() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_PERMISSIONS | PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			Logger.error("ManifestChecker, package not found : " + e);
			// An empty PackageInfo has null permissions and activities, so both checks below
			// answer false.
			return new PackageInfo();
		}
	}

	/**
	 * @return true when the app's manifest requests every permission the library needs
	 */
	public boolean hasRequiredPermissions() {
		String[] permissions = getPackageInfo().requestedPermissions;
		if (permissions != null) {
			for (String permission : permissions) {
				// INTERNET is the only permission looked for.
				if (Manifest.permission.INTERNET.equals(permission)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @return true when the app's manifest declares the library's landing-page activity
	 */
	public boolean hasRequiredActivities() {
		ActivityInfo[] activities = getPackageInfo().activities;
		if (activities != null) {
			for (ActivityInfo activity : activities) {
				if (LandingActivity.class.getName().equals(activity.name)) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isValidClientId(String clientId) {
		// null and "" are refused; any other text, even blanks, passes.
		return clientId != null && clientId.length() > 0;
	}

	/**
	 * @return false when code shrinking has stripped the classes the server's answer is read into
	 */
	public static boolean isProguardSettingValid() {
		try {
			// Both classes must be loadable for true.
			Class.forName("com.skplanet.tad.protocol.InAppResponse");
			Class.forName("com.skplanet.tad.protocol.InAppResponseRich");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * @param resolution "320x50"
	 * @return 320, or -1 when the text is not a resolution
	 */
	public int parseWidth(String resolution) {
		return parseDimension(resolution, 0);
	}

	/**
	 * @param resolution "320x50"
	 * @return 50, or -1 when the text is not a resolution
	 */
	public int parseHeight(String resolution) {
		return parseDimension(resolution, 1);
	}

	private int parseDimension(String resolution, int index) {
		// "320x50" gives ["320","50"]. " 320 x 50" trims to 320 and 50. "320" gives one part, so
		// -1. "axb" fails parsing, so -1. split drops trailing empties, so "320x50x" still gives
		// 320 and 50. A null resolution throws NullPointerException.
		String[] parts = resolution.split("x");
		try {
			return parts.length == 2 ? Integer.parseInt(parts[index].trim()) : -1;
		} catch (NumberFormatException e) {
			Logger.error("ManifestChecker.parseDimension(), NumberFormatException : " + resolution);
			return -1;
		}
	}
}
