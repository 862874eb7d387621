package com.skplanet.tad;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.skplanet.tad.controller.AdRequestTask;
import com.skplanet.tad.stub.AdServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Runs each test in an activity, with the ad server's stand-in started and the library pointed
 * at it. The listener records each callback by name, as "onAdFailed[NO_FILL]".
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Renderer.class)
public abstract class StubTest {

	static final String CLIENT = "known-client";

	AdServerStub stub;
	Activity activity;
	/**
	 * Callbacks may come on other threads while the test reads the list.
	 */
	final List<String> events = new CopyOnWriteArrayList<>();
	/**
	 * Records each callback as its name, with its arguments in brackets when it has any.
	 */
	final AdFloatingListener listener = (AdFloatingListener) Proxy.newProxyInstance(
			getClass().getClassLoader(), new Class<?>[] { AdFloatingListener.class },
			(proxy, method, args) -> {
				events.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
				return null;
			});

	@Before
	public void startStub() throws Exception {
		// Port 0 takes a free port; banners stay 15 s before the library asks again.
		stub = new AdServerStub(0, 15, CLIENT);
		// Set before the activity is built and any request sent, so the library uses the stub's
		// address.
		System.setProperty(AdRequestTask.SERVER_PROPERTY, stub.address());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stopStub() {
		stub.stop();
	}

	/** Runs the main looper until the condition holds, for 30 seconds at most. */
	void await(BooleanSupplier condition) throws InterruptedException {
		// Idles the main looper between checks so posted callbacks can run; fails with "timed out"
		// after 30 s.
		for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A last idle runs what the final callback posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	long count(String event) {
		// Counts exact matches, so failures must include their code, as "onAdFailed[NO_FILL]".
		return events.stream().filter(event::equals).count();
	}

	/** Plays the renderer and lets the show animation end. */
	void render() {
		Renderer.finishLoads();
		// One second of looper time lets the show animation end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** An AdView in the activity, loaded and shown. */
	AdView shownAdView() throws Exception {
		AdView adView = new AdView(activity);
		adView.setClientId(CLIENT);
		adView.setListener(listener);
		activity.setContentView(adView);
		adView.loadAd();
		await(() -> events.contains("onAdLoaded"));
		render();
		return adView;
	}
}
