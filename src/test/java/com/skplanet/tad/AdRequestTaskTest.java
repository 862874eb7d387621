/*
 * Drives AdRequestTask directly against the stub server. The download listener appends one entry
 * per request to results: the parsed InAppResponse on success, "no ad" on no fill, or the error
 * code on failure. request() waits for that entry and removes it, so consecutive calls each see
 * their own result. A separate test checks that AdView.loadAd refuses an app whose manifest lacks
 * the landing activity or the permission.
 */
package com.skplanet.tad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.skplanet.tad.controller.AdDownloadListener;
import com.skplanet.tad.controller.AdRequestTask;
import com.skplanet.tad.protocol.InAppResponse;

import org.junit.Test;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

public class AdRequestTaskTest extends StubTest {

	private final List<Object> results = new ArrayList<>();
	private final AdDownloadListener downloadListener = new AdDownloadListener() {
		public void onFailed(AdRequest.ErrorCode errorCode) {
			results.add(errorCode);
		}

		public void onDownloaded(int adCount, Object element) {
			results.add(element);
		}

		public void onNoAd() {
			results.add("no ad");
		}
	};

	private Object request(String clientId) throws Exception {
		// Slot 2 is the one the stub answers with 320x50.
		new AdRequestTask(activity, downloadListener, clientId, 2, false, null).execute("");
		await(() -> !results.isEmpty());
		return results.remove(0);
	}

	@Test
	public void knownClientGetsAnAdUnknownNoneAndAStoppedServerAFailure() throws Exception {
		InAppResponse response = (InAppResponse) request(CLIENT);
		// The stub builds c_url from its own address and the client id; the exposure time is the
		// 15 seconds StubTest starts it with.
		assertTrue(response.c_url, response.c_url.startsWith(stub.address() + "/creative?client_id=" + CLIENT));
		assertEquals("320x50", response.c_data.resolution);
		assertEquals("15", response.c_exposure_time);
		assertTrue(response.x_bypass.length() > 0);

		// For an unknown client, the stub answers 204 with no body, and the task reports this as
		// no ad, not as a failure.
		assertEquals("no ad", request("unknown-client"));

		stub.stop();
		// With the server stopped, the connection fails and is reported as NETWORK_ERROR.
		assertEquals(AdRequest.ErrorCode.NETWORK_ERROR, request(CLIENT));
	}

	@Test
	public void stoppedTaskReportsNothing() throws Exception {
		AdRequestTask task = new AdRequestTask(activity, downloadListener, CLIENT, 2, false, null);
		task.execute("");
		// Stopping right after execute must silence every callback; the sleep gives the request
		// time to end, and the idle runs anything it posted.
		task.stop();
		Thread.sleep(500);
		Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(results.isEmpty());
	}

	@Test
	public void loadAdRefusesAnAppWithoutThePermissionOrTheActivity() throws Exception {
		android.content.pm.PackageInfo info = Shadows.shadowOf(activity.getPackageManager())
				.getInternalMutablePackageInfo(activity.getPackageName());
		android.content.pm.ActivityInfo[] activities = info.activities;
		// Emptying the package's activity list hides the landing activity; the original array is
		// put back before the permission case, so only one requirement is missing at a time.
		info.activities = new android.content.pm.ActivityInfo[0];
		assertLoadFails("The required activity is not defined in AndroidManifest.xml.");

		info.activities = activities;
		info.requestedPermissions = new String[0];
		assertLoadFails("The required permission is not defined in AndroidManifest.xml.");
	}

	private void assertLoadFails(String message) {
		AdView adView = new AdView(activity);
		adView.setClientId(CLIENT);
		try {
			adView.loadAd();
			fail();
		} catch (Exception e) {
			assertEquals(message, e.getMessage());
		}
		// Each refused view is destroyed before the next one is made.
		adView.destroyAd();
	}
}
