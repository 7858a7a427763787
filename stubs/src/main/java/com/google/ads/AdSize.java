package com.google.ads;

/**
 * Stand-in for the old AdMob library (see the README): the size of a banner.
 */
public class AdSize {

	public static final AdSize SMART_BANNER = new AdSize();

	private AdSize() {
	}
}
