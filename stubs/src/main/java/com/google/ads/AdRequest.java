package com.google.ads;

import java.util.Set;

/**
 * Stand-in for the old AdMob library (see the README): what an ad is asked for with.
 */
public class AdRequest {

	public enum Gender {
		MALE
	}

	public enum ErrorCode {
		NO_FILL
	}

	public AdRequest() {
	}

	/**
	 * Ignored here; AdMob keeps it.
	 */
	public void setGender(Gender gender) {
	}

	public void setKeywords(Set<String> keywords) {
	}
}
