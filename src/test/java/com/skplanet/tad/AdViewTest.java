/*
 * Robolectric tests of AdView against the stub server. They cover the banner and logo layout, the
 * backfill colour, refresh while hidden and shown, no-fill retries, errors, loading from a layout,
 * stopAd and destroyAd, argument checks and the logo's terms dialog. A load is reported before
 * anything is added: the creative and the logo appear only after render() finishes the page load
 * and the show animation. Most tests start from shownAdView(), whose banner is already displayed.
 */
package com.skplanet.tad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;

import com.skplanet.tad.mraid.view.MraidView;
import com.skplanet.tad.view.LogoView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class AdViewTest extends StubTest {

	@Test
	public void loadAdShowsTheBannerWithTheLogoAndBackfill() throws Exception {
		AdView adView = new AdView(activity);
		adView.setUseBackFill(true);
		adView.setClientId(CLIENT);
		adView.setListener(listener);
		activity.setContentView(adView);
		adView.loadAd();
		await(() -> events.contains("onAdLoaded"));
		assertEquals("[onAdWillLoad, onAdLoaded]", events.toString());
		// The load is reported before the banner is added; adding waits for the creative's page to
		// finish.
		assertEquals(0, adView.getChildCount());

		render();
		// Child 0 is the creative and child 1 is the logo.
		assertEquals(2, adView.getChildCount());
		MraidView banner = (MraidView) adView.getChildAt(0);
		assertTrue(shadowOf(banner).getLastLoadedUrl().startsWith(stub.address() + "/creative?client_id=" + CLIENT));
		// No slot is set, and the 320 dp width shows the default slot is 2, the only one the stub
		// sizes 320x50.
		assertEquals((int) (320 * activity.getResources().getDisplayMetrics().density + 0.5f), banner.getLayoutParams().width);
		assertTrue(adView.getChildAt(1) instanceof LogoView);
		// With backfill on, the view's background takes the answer's backfill_color, which is the
		// stub's non-test colour here.
		assertEquals(Color.parseColor("#E3F2FD"), ((ColorDrawable) adView.getBackground()).getColor());
	}

	@Test
	public void refreshPausesWhileHiddenAndSwapsInWhenShown() throws Exception {
		AdView adView = shownAdView();
		View first = adView.getChildAt(0);
		adView.setVisibility(View.INVISIBLE);
		Thread.sleep(1000);
		adView.setVisibility(View.VISIBLE);
		// Hiding and then showing the view again leads to a second load, which await waits for.
		await(() -> count("onAdLoaded") == 2);
		assertTrue(count("onAdWillLoad") == 2);

		adView.setVisibility(View.GONE);
		render();
		// A new banner that is ready while the view is GONE is not swapped in; it replaces the
		// first one only once the view is visible, and the logo stays beside it.
		assertSame(first, adView.getChildAt(0));
		adView.setVisibility(View.VISIBLE);
		render();
		assertNotSame(first, adView.getChildAt(0));
		assertEquals(2, adView.getChildCount());
		adView.destroyAd();
	}

	@Test
	public void noAdRemovesTheBannerAndRetriesAndAFailedRequestReportsItsCode() throws Exception {
		AdView adView = shownAdView();
		adView.setClientId("unknown-client");
		// Changing to an unknown client gets no fill, and the shown banner is removed.
		adView.loadAd();
		await(() -> events.contains("onAdFailed[NO_FILL]"));
		assertEquals(0, adView.getChildCount());

		stub.stop();
		// After a no fill the view retries by itself; with the server stopped, that third load
		// fails with NETWORK_ERROR.
		await(() -> count("onAdWillLoad") == 3);
		await(() -> events.contains("onAdFailed[NETWORK_ERROR]"));
		adView.destroyAd();
	}

	@Test
	public void anAdViewFromALayoutLoadsByItself() throws Exception {
		// The layout's attributes supply the client id and test mode, and attaching the view to
		// the window starts the load with no loadAd call.
		AdView adView = (AdView) LayoutInflater.from(activity).inflate(R.layout.layout_banner, null);
		adView.setListener(listener);
		activity.setContentView(adView);
		await(() -> events.contains("onAdLoaded"));
		render();
		assertEquals(2, adView.getChildCount());
		// The stand-in answers test mode with its own colour.
		assertEquals(Color.parseColor("#FFE0B2"), ((ColorDrawable) adView.getBackground()).getColor());
	}

	@Test
	public void stopAdStopsUntilTheNextLoadAndDestroyAdEndsIt() throws Exception {
		AdView adView = shownAdView();
		// stopAd removes the banner at once, and only a new loadAd brings one back.
		adView.stopAd();
		assertEquals(0, adView.getChildCount());
		adView.loadAd();
		await(() -> count("onAdLoaded") == 2);

		adView.destroyAd();
		assertLoadFails(adView, "The instance is already destroyed.");
	}

	@Test
	public void loadAdRefusesAnInvalidClientIdOrSlot() {
		AdView adView = new AdView(activity);
		// A new AdView has no valid client id; once it has one, slot 3 is refused.
		assertLoadFails(adView, "The client id is invalid.");
		adView.setClientId(CLIENT);
		adView.setSlotNo(3);
		assertLoadFails(adView, "The slot no is invalid.");
	}

	private void assertLoadFails(AdView adView, String message) {
		try {
			adView.loadAd();
			fail();
		} catch (Exception e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void aTapOnTheLogoOpensAndClosesTheTerms() throws Exception {
		AdView adView = shownAdView();
		// Child 1 is the logo; its terms dialog is reported to the ad listener as a presented and
		// then a dismissed screen.
		adView.getChildAt(1).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(events.contains("onAdPresentScreen"));

		ShadowDialog.getLatestDialog().onBackPressed();
		// The dismiss callback comes through the main looper, so the test idles it before
		// checking.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(events.contains("onAdDismissScreen"));
	}
}
