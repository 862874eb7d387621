/*
 * Robolectric tests of what a creative's mraid calls do to a shown AdView banner. expand and
 * resize must take the banner over and hand it back on close, with refresh held while expanded.
 * open must either start LandingActivity and count the click with the stub server, or hand a
 * non-web address to the system. Each call goes straight to the bridge object the banner
 * registered, and the main looper is idled before the effects are checked.
 */
package com.skplanet.tad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.skplanet.tad.mraid.view.MraidView;
import com.skplanet.tad.view.LandingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CreativeActionsTest extends StubTest {

	private AdView adView;
	private MraidView banner;

	/** A shown banner and its page's "mraid" object */
	private MraidView.Bridge page() throws Exception {
		adView = shownAdView();
		banner = (MraidView) adView.getChildAt(0);
		// The bridge is the object the banner registered under the name the page's script uses, so
		// calling it does what the script's calls would.
		return (MraidView.Bridge) shadowOf(banner).getJavascriptInterface("mraid");
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int px(int dp) {
		// Uses the library's own rounding so the widths compare exactly: 320 dp at density 1.5
		// gives 480 px.
		return (int) (dp * activity.getResources().getDisplayMetrics().density + 0.5f);
	}

	@Test
	public void expandFillsTheContentAreaAndHoldsRefreshUntilClosed() throws Exception {
		MraidView.Bridge page = page();
		page.expand();
		idle();
		assertTrue(events.contains("onAdExpanded"));
		// Expanding moves the creative out of the AdView into the activity's content frame.
		assertSame(activity.findViewById(android.R.id.content), banner.getParent());

		// Sleeping past the 15 second exposure time shows that refresh is held while expanded:
		// there is still only one load.
		Thread.sleep(16000);
		idle();
		assertEquals(1, count("onAdWillLoad"));

		page.close();
		idle();
		assertTrue(events.contains("onAdExpandClosed"));
		assertSame(adView, banner.getParent());
		assertEquals(px(320), banner.getLayoutParams().width);
		// Closing puts the banner back at its 320 dp size, and the held refresh then runs.
		await(() -> count("onAdWillLoad") == 2);
	}

	@Test
	public void resizeTakesTheSizeAndCloseGivesItBack() throws Exception {
		MraidView.Bridge page = page();
		page.resize(300, 250);
		idle();
		assertTrue(events.contains("onAdResized"));
		// resize(300, 250) sets the height to 250 dp, and close restores the 50 dp of the 320x50
		// answer.
		assertEquals(px(250), banner.getLayoutParams().height);

		page.close();
		idle();
		assertTrue(events.contains("onAdResizeClosed"));
		assertEquals(px(50), banner.getLayoutParams().height);
		// A banner's own close in its shown state keeps it.
		page.close();
		idle();
		assertSame(adView, banner.getParent());
	}

	@Test
	public void openOnAWebAddressShowsTheLandingPageAndCountsTheClick() throws Exception {
		page().open("http://landing.example/page");
		idle();
		// The click is reported before the landing screen is presented.
		assertEquals("[onAdWillLoad, onAdLoaded, onAdClicked, onAdPresentScreen]", events.toString());
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(LandingActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("http://landing.example/page", started.getDataString());
		// The click report reaches the stub in the background and is counted against the answer's
		// x_bypass token.
		await(() -> stub.clicks() == 1);

		// Destroying the landing activity ends the presented screen.
		Robolectric.buildActivity(LandingActivity.class, started).setup().destroy();
		assertTrue(events.contains("onAdDismissScreen"));
	}

	@Test
	public void openOnAnotherAddressLeavesTheApplication() throws Exception {
		page().open("market://details?id=some.app");
		idle();
		assertTrue(events.contains("onAdLeaveApplication"));
		Intent started = shadowOf(activity).getNextStartedActivity();
		// An address that is not a web address goes to the system as ACTION_VIEW instead of to
		// LandingActivity, and it is reported as leaving the application.
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("market://details?id=some.app", started.getDataString());
	}
}
