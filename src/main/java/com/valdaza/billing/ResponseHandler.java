package com.valdaza.billing;

/**
 * Stands in for store billing (see the README): holds the observer that store answers would go
 * to. The stand-in store sends none.
 */
public class ResponseHandler {

	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		// Only the registered observer is cleared, so a late unregister from an older screen
		// leaves a newer one in place.
		if (sPurchaseObserver == observer) sPurchaseObserver = null;
	}

	public static synchronized boolean isRegistered() {
		return sPurchaseObserver != null;
	}
}
