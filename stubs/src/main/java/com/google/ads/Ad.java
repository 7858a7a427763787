package com.google.ads;

/**
 * Stand-in for the old AdMob library (see the README): something that shows an ad.
 */
public interface Ad {
}
