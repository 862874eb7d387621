package com.skplanet.tad.common;

/**
 * What the library keeps for the app between starts: the consent flags, as text.
 */
public class AdSettings {

	/**
	 * The int flags as decimal text, e.g. 3 as "3"; null until set.
	 */
	private String termsFlag;

	public String getTermsFlag() {
		return termsFlag;
	}

	public void setTermsFlag(String termsFlag) {
		this.termsFlag = termsFlag;
	}
}
