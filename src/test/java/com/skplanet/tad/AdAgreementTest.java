/*
 * Robolectric tests of AdAgreement. One test checks that flags written by one instance are read
 * back by a fresh instance and reported to the stub server. The other checks that showDetail opens
 * a dialog on a flag's policy page and that Back closes it.
 */
package com.skplanet.tad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class AdAgreementTest extends StubTest {

	@Test
	public void writtenFlagsAreReadBackByANewInstanceAndReported() throws Exception {
		AdAgreement agreement = new AdAgreement(activity);
		agreement.read();
		assertEquals(0, agreement.getFlags());
		agreement.addFlags(AdAgreement.FLAG_PROVIDE_PERSIONAL_INFO | AdAgreement.FLAG_RECEIVE_INFO_AD);
		agreement.write();
		// write() reports in the background, so the test polls until the server has recorded the
		// flags; "9" is the OR of the two flags, as getFlags confirms below.
		await(() -> "9".equals(stub.termsFlag()));

		// A separate instance on the application context must find the stored flags, not the first
		// instance's memory.
		AdAgreement later = new AdAgreement(activity.getApplicationContext());
		later.read();
		assertEquals(9, later.getFlags());
		assertTrue(later.hasFlags(AdAgreement.FLAG_RECEIVE_INFO_AD));
		assertFalse(later.hasFlags(AdAgreement.FLAG_GATHER_LOCATION_INFO));
	}

	@Test
	public void showDetailOpensThePolicyPageOfTheFlag() {
		new AdAgreement(activity).showDetail(AdAgreement.FLAG_GATHER_LOCATION_INFO);

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The dialog's content frame holds the WebView as its first child, and the shadow records
		// the last URL it loaded.
		WebView page = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://m.policy.example/agreements2.asp", shadowOf(page).getLastLoadedUrl());
		dialog.onBackPressed();
		assertFalse(dialog.isShowing());
	}
}
