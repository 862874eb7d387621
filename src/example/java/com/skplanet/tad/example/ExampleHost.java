package com.skplanet.tad.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.skplanet.tad.Renderer;
import com.skplanet.tad.controller.AdRequestTask;
import com.skplanet.tad.stub.AdServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * The host for ExampleActivity under Robolectric, not a test: it starts the ad server's
 * stand-in, runs the activity with the looper going until one banner refresh has happened,
 * finishing each page load as a renderer would, and prints the example's log.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Renderer.class)
public class ExampleHost {

	@Test
	public void run() throws Exception {
		AdServerStub stub = new AdServerStub(0, 15, ExampleActivity.CLIENT_ID);
		// Set before the activity is built. Each request reads this property when it is made.
		System.setProperty(AdRequestTask.SERVER_PROPERTY, stub.address());

		ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
		// Stops after two banner loads (the first and one refresh) or 60 s of real time. Each pass
		// finishes pending page loads and runs the paused main looper 50 ms ahead.
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end
				&& bannerLoads() < 2; Thread.sleep(50)) {
			Renderer.finishLoads();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		// One more pass, so loads started in the last step report before teardown.
		Renderer.finishLoads();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		controller.pause().stop().destroy();
		stub.stop();

		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ExampleActivity.TAG)) {
			System.out.println(item.msg);
		}
	}

	/**
	 * Counts only the exact message "banner onAdLoaded".
	 */
	private static long bannerLoads() {
		return ShadowLog.getLogsForTag(ExampleActivity.TAG).stream()
				.filter(item -> item.msg.equals("banner onAdLoaded")).count();
	}
}
