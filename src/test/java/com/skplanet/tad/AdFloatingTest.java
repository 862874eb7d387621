/*
 * Robolectric tests of AdFloating's life cycle against the stub server. They cover loading,
 * showing over the activity's content, moving, closing, auto-close, the daily show cap, argument
 * checks and the creative's own close. Showing is a two-step wait: the ad is attached only after
 * Renderer finishes the creative's page load and the main looper runs. Each refused call is
 * checked by its exact exception message.
 */
package com.skplanet.tad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.skplanet.tad.mraid.view.MraidView;

import org.junit.Test;

import java.time.Duration;
import java.util.concurrent.Callable;

public class AdFloatingTest extends StubTest {

	/**
	 * Waits for onAdLoaded in the shared events list, so it must be called while that list holds
	 * no earlier onAdLoaded.
	 */
	private AdFloating loaded(int slotNo) throws Exception {
		AdFloating floating = new AdFloating(activity);
		floating.setClientId(CLIENT);
		floating.setSlotNo(slotNo);
		floating.setParentWindow(activity.getWindow());
		floating.setListener(listener);
		floating.loadAd();
		await(() -> events.contains("onAdLoaded"));
		return floating;
	}

	/**
	 * Uses slot 103, shows at the origin, then finishes the page load and drains the looper, so
	 * the ad is attached when this returns.
	 */
	private AdFloating shown(int dailyFrequency) throws Exception {
		AdFloating floating = loaded(103);
		floating.setDailyFrequency(dailyFrequency);
		floating.showAd(0, 0);
		Renderer.finishLoads();
		shadowOf(Looper.getMainLooper()).idle();
		return floating;
	}

	/**
	 * Passes only if the call throws an Exception with exactly this message. fail() raises an
	 * AssertionError, which is not an Exception, so a call that does not throw still fails the
	 * test.
	 */
	private void assertThrows(String message, Callable<?> call) {
		try {
			call.call();
			fail();
		} catch (Exception e) {
			assertEquals(message, e.getMessage());
		}
	}

	private FrameLayout.LayoutParams place(AdFloating floating) {
		return (FrameLayout.LayoutParams) floating.getLayoutParams();
	}

	@Test
	public void loadAdMakesItReady() throws Exception {
		AdFloating floating = loaded(101);
		assertEquals("[onAdWillLoad, onAdLoaded]", events.toString());
		assertTrue(floating.isReady());
	}

	@Test
	public void showAdPlacesItOverTheContentInsideTheScreen() throws Exception {
		AdFloating floating = loaded(103);
		floating.showAd(300, 10);
		// Until the creative's page finishes loading, nothing is attached.
		assertNull(floating.getParent());
		Renderer.finishLoads();
		shadowOf(Looper.getMainLooper()).idle();

		assertSame(activity.findViewById(android.R.id.content), floating.getParent());
		float density = activity.getResources().getDisplayMetrics().density;
		// The stub answers 100x100 for every slot except 2, so the side is 100 dp.
		int side = (int) (100 * density + 0.5f);
		assertEquals(side, place(floating).width);
		// The ad is kept on screen: for example, on a 320 px wide screen at density 1, x = 300
		// would overflow, so the left margin is clamped to 320 - 100 = 220.
		assertEquals(activity.getResources().getDisplayMetrics().widthPixels - side, place(floating).leftMargin);
		assertEquals((int) (10 * density + 0.5f), place(floating).topMargin);
		// A second show while the ad is attached is refused.
		assertThrows("Ad is already shown.", () -> { floating.showAd(0, 0); return null; });
	}

	@Test
	public void aFloatingAdFromALayoutLoadsAndShowsAtItsSize() throws Exception {
		// No slot is set here, so the layout supplies it; the 100 dp width expected below shows it
		// is not slot 2, which the stub sizes 320x50.
		AdFloating floating = (AdFloating) LayoutInflater.from(activity).inflate(R.layout.layout_floating, null);
		floating.setClientId(CLIENT);
		floating.setParentWindow(activity.getWindow());
		floating.setListener(listener);
		floating.setDailyFrequency(5);
		floating.loadAd();
		await(() -> events.contains("onAdLoaded"));
		floating.showAd(0, 0);
		Renderer.finishLoads();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals((int) (100 * activity.getResources().getDisplayMetrics().density + 0.5f), place(floating).width);
	}

	@Test
	public void showAdRefusesTheWrongState() throws Exception {
		AdFloating floating = new AdFloating(activity);
		// The parent window is checked before readiness. After destroyAd, the destroyed message
		// wins over the readiness one.
		assertThrows("The parent window is not found. You should set the parent window using setParentWindow() function.",
				() -> { floating.showAd(0, 0); return null; });
		floating.setParentWindow(activity.getWindow());
		assertThrows("Nothing is ready to show.", () -> { floating.showAd(0, 0); return null; });
		floating.destroyAd();
		assertThrows("The instance is already destroyed.", () -> { floating.showAd(0, 0); return null; });
	}

	@Test
	public void autoCloseTakesItDownUnlessTouched() throws Exception {
		AdFloating floating = loaded(103);
		floating.setAutoClose(3);
		floating.showAd(0, 0);
		Renderer.finishLoads();
		// The two idles bracket the expected removal between 4.9 and 5.1 seconds after the show.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
		assertTrue(floating.getParent() != null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertNull(floating.getParent());

		// After an auto-close, the same instance can load and show again.
		floating.loadAd();
		await(() -> floating.isReady());
		floating.showAd(0, 0);
		Renderer.finishLoads();
		shadowOf(Looper.getMainLooper()).idle();
		long now = SystemClock.uptimeMillis();
		// A touch on the creative cancels the auto-close: with no new setAutoClose call, the ad is
		// still attached 20 seconds later.
		floating.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertTrue(floating.getParent() != null);
	}

	@Test
	public void moveCloseAndDestroy() throws Exception {
		AdFloating floating = shown(5);
		// moveAd takes dp: at density 2, (20, 30) gives margins of 40 and 60 px.
		floating.moveAd(20, 30);
		float density = activity.getResources().getDisplayMetrics().density;
		assertEquals((int) (20 * density + 0.5f), place(floating).leftMargin);
		assertEquals((int) (30 * density + 0.5f), place(floating).topMargin);

		// closeAd detaches the ad and makes moveAd fail, but a new load may still follow; only
		// destroyAd ends the instance for good.
		floating.closeAd();
		assertNull(floating.getParent());
		assertThrows("Ad is not showing.", () -> { floating.moveAd(0, 0); return null; });
		floating.loadAd();
		await(() -> floating.isReady());

		floating.destroyAd();
		assertFalse(floating.isReady());
		assertThrows("The instance is already destroyed.", () -> { floating.loadAd(); return null; });
		assertThrows("The instance is already destroyed.", () -> { floating.moveAd(0, 0); return null; });
	}

	@Test
	public void theDailyFrequencyStopsLoadsUntilAnotherDay() throws Exception {
		AdFloating floating = shown(1);
		floating.closeAd();
		events.clear();
		floating.loadAd();
		// With a cap of 1, one show uses up the day, and the refusal is reported at once: the
		// events are checked without awaiting.
		assertEquals("[onAdFailed[NO_FILL]]", events.toString());

		// Backdating the stored last-shown date to an earlier day lifts the cap, so the next load
		// succeeds.
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putString("TAD_FLOATING_LAST_SHOWN_DATE", "2000-01-01").commit();
		floating.loadAd();
		await(() -> events.contains("onAdLoaded"));
	}

	@Test
	public void loadAdRefusesAnInvalidSlotOrClientId() {
		AdFloating floating = new AdFloating(activity);
		floating.setClientId(CLIENT);
		// With both values invalid, the client id message wins, so the client id is checked before
		// the slot.
		floating.setSlotNo(2);
		assertThrows("The slot no is invalid.", () -> { floating.loadAd(); return null; });
		floating.setClientId("");
		assertThrows("The client id is invalid.", () -> { floating.loadAd(); return null; });
	}

	@Test
	public void theCreativesCloseTakesItOffTheWindow() throws Exception {
		AdFloating floating = shown(5);
		// Calls the creative's mraid.close() directly through the bridge object that the view
		// registered with its page.
		MraidView view = (MraidView) floating.getChildAt(0);
		((MraidView.Bridge) shadowOf(view).getJavascriptInterface("mraid")).close();
		shadowOf(Looper.getMainLooper()).idle();
		// The creative's close both hides the creative view and detaches the floating ad.
		assertEquals(View.GONE, view.getVisibility());
		assertNull(floating.getParent());
	}
}
