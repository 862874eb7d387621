/*
 * Draws a small white "AD" label on a drawable background and, on a tap, opens a DetailDialog on
 * the terms page. It tells the optional LogoListener when that dialog opens and when it closes.
 * The listener field is read only when each event happens, so a listener set after construction
 * still gets both calls.
 */
package com.skplanet.tad.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.skplanet.tad.R;

/**
 * The mark on a banner's bottom-right corner. A tap shows the terms page.
 */
public class LogoView extends TextView {

	private static final String TERMS_URL = "http://www.policy.example/pinfo/policy/getTerms";

	private LogoListener listener = null;

	public LogoView(Context context) {
		super(context);
		setText("AD");
		setTextColor(Color.WHITE);
		setTextSize(10);
		setGravity(Gravity.CENTER);
		// Sets the normal background; the constructor depends on this call for the first drawable.
		setTestMode(false);

		setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showTerms();
			}
		});
	}

	public void setListener(LogoListener listener) {
		this.listener = listener;
	}

	/**
	 * Test mode shows the mark in another colour.
	 */
	public void setTestMode(boolean testMode) {
		setBackgroundResource(testMode ? R.drawable.tad_logo_test : R.drawable.tad_logo);
	}

	public int dpToPx(int dp) {
		// Adding 0.5 before the cast rounds to the nearest pixel: 50 dp at density 1.5 gives 75.5,
		// cast to 75.
		return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
	}

	private void showTerms() {
		DetailDialog dialog = new DetailDialog(getContext(), TERMS_URL);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				if (listener != null) {
					listener.onDismissTermsDialog();
				}
			}
		});
		// The present callback fires only after show() returns, while the dismiss callback comes
		// later through the listener set above.
		dialog.show();
		if (listener != null) {
			listener.onPresentTermsDialog();
		}
	}
}
