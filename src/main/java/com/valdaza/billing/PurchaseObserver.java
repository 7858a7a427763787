package com.valdaza.billing;

import android.app.Activity;
import android.os.Handler;

/**
 * Stands in for store billing (see the README): what a purchase screen hears from the store.
 * The stand-in store never calls it.
 */
public abstract class PurchaseObserver {

	/**
	 * Neither argument is stored; subclasses that need them must keep their own references.
	 */
	public PurchaseObserver(Activity activity, Handler handler) {
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);

	/**
	 * RequestPurchase carries only mProductId; RestoreTransactions carries nothing.
	 */
	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode);
}
