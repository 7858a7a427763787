package com.valdaza.billing;

/**
 * Stands in for store billing (see the README): the constants the purchase callbacks use.
 */
public class Consts {

	/**
	 * A compile-time false, so code under if (DEBUG) is compiled out.
	 */
	public static final boolean DEBUG = false;

	public enum PurchaseState {
		PURCHASED, REFUNDED
	}

	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED
	}
}
