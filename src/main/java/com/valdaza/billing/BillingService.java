package com.valdaza.billing;

import android.content.Context;

/**
 * Stands in for store billing (see the README): no store is reached, so billing is never
 * supported, nothing can be bought and no purchase is restored.
 */
public class BillingService {

	public BillingService() {
	}

	public void setContext(Context context) {
	}

	/**
	 * Always false. The two request methods below also always return false and do nothing.
	 */
	public boolean checkBillingSupported() {
		return false;
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		return false;
	}

	public boolean restoreTransactions() {
		return false;
	}

	public void unbind() {
	}

	/**
	 * Holds only a product id.
	 */
	public class RequestPurchase {
		public String mProductId;
	}

	public class RestoreTransactions {
	}
}
