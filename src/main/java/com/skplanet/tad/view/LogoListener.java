package com.skplanet.tad.view;

/**
 * Told when the logo's terms dialog opens and closes.
 */
public interface LogoListener {

	/**
	 * LogoView calls this right after show().
	 */
	void onPresentTermsDialog();

	/**
	 * Called from the dialog's dismiss listener, including a back press.
	 */
	void onDismissTermsDialog();
}
