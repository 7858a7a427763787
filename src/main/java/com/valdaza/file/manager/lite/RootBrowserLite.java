/*
 * The lite edition of the root file browser screen, which adds ads and an in-app purchase that
 * removes them. onCreate reads the stored remove-ads flag into the static ENABLE_ADS and sets up
 * the billing service and purchase observer. It then checks whether billing is supported and,
 * while ads are enabled, picks an ad source. The options menu opens a dialog of two products: one
 * opens a market listing, the other starts a purchase request. The observer callbacks store
 * purchase and restore state in the default shared preferences and hide the ad once ads are bought
 * away.
 */
package com.valdaza.file.manager.lite;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.adhelper.Ad;
import com.valdaza.adhelper.AdHelper;
import com.valdaza.apps.R;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.billing.BillingService;
import com.valdaza.billing.Consts;
import com.valdaza.billing.PurchaseObserver;
import com.valdaza.billing.ResponseHandler;
import com.valdaza.file.manager.RootBrowser;

import java.util.ArrayList;
import java.util.List;

public class RootBrowserLite extends RootBrowser {

    /**
     * Shared by every instance because it is static. onCreate sets it from preferences, a
     * remove-ads purchase clears it, and unsupported billing forces it back on. It decides whether
     * an ad is built and whether the billing menu item appears.
     */
    private static boolean ENABLE_ADS = true;

    private static final String TAG = "RootBrowserLite";
    private static final String ADMOB_PUBLISHER_ID = "YOUR_ADMOB_PUBLISHER_ID";

    protected SharedPreferences mPrefs;

    /**
     * Created when the class is first loaded and handed to the purchase observer, so every
     * activity instance shares it.
     */
    private static final Handler mHandler = new Handler();

    // Billing
    private static final String ID_REMOVE_ADS = "remove_ads_in_root_browser";
    private static final String ID_ROM_TOOLBOX = "com.example.suite.pro";
    private static final String BASE_KEY = "ic_";
    /**
     * Preference keys carry the BASE_KEY prefix. The remove-ads flag is stored under BASE_KEY +
     * ID_REMOVE_ADS, and onCreate reads the same key that onPurchaseStateChange writes.
     */
    private static final String KEY_RESTORED_TRANSACTIONS = BASE_KEY + "restored_the_transactions";
    /**
     * onOptionsItemSelected handles this id before delegating, so it must not collide with an id
     * the superclass menu uses.
     */
    private static final int MENU_BILLING = 153;
    private BillingService mBillingService;
    private RootBrowserPurchaseObserver mPurchaseObserver;
    private boolean mBillingSupported;

    // Ads
    private Ad mAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get preferences
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Remove ads?
        ENABLE_ADS = !mPrefs.getBoolean(BASE_KEY + ID_REMOVE_ADS, false);

        // Billing
        mPurchaseObserver = new RootBrowserPurchaseObserver(mHandler);
        mBillingService = new BillingService();
        mBillingService.setContext(this);

        // The observer is registered before the support check, so billing callbacks have a
        // receiver.
        ResponseHandler.register(mPurchaseObserver);
        // The returned value is kept for the dialog, which uses it to choose between a toast and a
        // real purchase request.
        mBillingSupported = mBillingService.checkBillingSupported();

        if (ENABLE_ADS) {
            mAd = new Ad(this, R.id.default_ad, R.drawable.ad);
            // The package name selects the ad source: one package loads its ad from JSON,
            // otherwise AdMob is used when available, else the bundled drawable.
            if (getPackageName().equals("com.example.suite")) {
                mAd.loadAdFromJSON();
            } else if (AdHelper.isAdmobAvailable(this)) {
                mAd.setAdmobAd(ADMOB_PUBLISHER_ID);
            } else {
                mAd.setDefaultAd(R.drawable.ad);
            }
        }
    }

    private void showBillingItems() {
        // The order here must match items, itemsDesc and icons, because the click index indexes
        // all of them; for example, which == 1 selects ID_REMOVE_ADS.
        final String[] IDS = new String[] { ID_ROM_TOOLBOX, ID_REMOVE_ADS };
        String[] items = new String[] {
            getString(R.string.i_rtp),
            getString(R.string.i_ra) };
        String[] itemsDesc = new String[] {
            getString(R.string.is_rtp),
            getString(R.string.fi_is_ra) };
        Bitmap bm = ((BitmapDrawable) getResources().getDrawable(
                R.drawable.ic_launcher_root_browser)).getBitmap();
        bm = Bitmap.createScaledBitmap(bm, 40, 40, true);
        // The array is sized from items, but each slot is filled by hand, so adding a product also
        // needs a new icon line.
        Drawable[] icons = new Drawable[items.length];
        icons[0] = getResources().getDrawable(R.drawable.appicon);
        icons[1] = getResources().getDrawable(R.drawable.tb_deselect);
        List<EasyDialog.ListItem> listItems = new ArrayList<EasyDialog.ListItem>();
        for (int i = 0; i < items.length; i++) {
            listItems.add(new EasyDialog.ListItem(icons[i], items[i], itemsDesc[i]));
        }

        EasyDialog.Builder builder = new EasyDialog.Builder(this);
        builder.setCanceledOnTouchOutside(false);
        // With both cancel paths off, the dialog closes only through an item click or the cancel
        // button.
        builder.setCancelable(false);
        builder.setIcon(R.drawable.ic_launcher_root_browser);
        builder.setTitle(R.string.dt_unlock_features);
        builder.setItems(listItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                String product = IDS[which];
                // This product is not bought in-app; it opens the market listing. If no activity
                // handles the market URI, the exception is caught and nothing happens.
                if (product.equals(ID_ROM_TOOLBOX)) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.example.suite.pro")));
                    } catch (ActivityNotFoundException e) { }
                } else {
                    // This makes sure the purchase response reaches the observer even if it was
                    // unregistered since onCreate.
                    if (!ResponseHandler.isRegistered())
                        ResponseHandler.register(mPurchaseObserver);

                    if (!mBillingSupported) {
                        Toast.makeText(getApplicationContext(),
                                "In-App Billing is not supported.\n\n" +
                                "Please try out ROM Toolbox instead.",
                                Toast.LENGTH_LONG).show();

                    } else if (!mBillingService.requestPurchase(product, null)) {
                        Toast.makeText(getApplicationContext(),
                                "Failed connecting to the Google Play Store",
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        builder.setPositiveButton(R.string.db_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item exists only while ads are enabled, so once ENABLE_ADS is cleared, later menu
        // builds leave it out.
        if (ENABLE_ADS) {
            menu.add(Menu.NONE, MENU_BILLING, Menu.NONE,
                    getString(R.string.dt_unlock_features))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        switch (item.getItemId()) {
            case MENU_BILLING:
                showBillingItems();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The observer is unregistered before the service is unbound. mAd stays null when ads were
        // off at creation, hence the null check.
        ResponseHandler.unregister(mPurchaseObserver);
        mBillingService.unbind();
        if (mAd != null) mAd.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart registers the observer again, and onStop does not unregister it, so the observer
        // stays registered until onDestroy.
        ResponseHandler.register(mPurchaseObserver);

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private class RootBrowserPurchaseObserver extends PurchaseObserver {
        public RootBrowserPurchaseObserver(Handler handler) {
            super(RootBrowserLite.this, handler);
        }

        @Override
        public void onBillingSupported(boolean supported) {
            if (Consts.DEBUG) {
                Log.i(TAG, "supported: " + supported);
            }
            if (supported) {
                // KEY_RESTORED_TRANSACTIONS is written only on a RESULT_OK restore response, so a
                // failed restore is tried again at the next support callback.
                if (!mPrefs.getBoolean(KEY_RESTORED_TRANSACTIONS, false)) {
                    // Restore transactions only once
                    mBillingService.restoreTransactions();
                }
            } else {
                // With billing unavailable there is no way to buy removal, so ads are turned on
                // again.
                ENABLE_ADS = true;
            }
        }

        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
                int quantity, long purchaseTime, String developerPayload) {
            if (Consts.DEBUG) {
                Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);
            }

            if (purchaseState == Consts.PurchaseState.PURCHASED ||
                    purchaseState == Consts.PurchaseState.REFUNDED) {
                SharedPreferences.Editor edit = mPrefs.edit();
                // Only the remove-ads product changes preferences; for any other item the editor
                // commits with no changes.
                if (itemId.equals(ID_REMOVE_ADS)) {
                    edit.putBoolean(BASE_KEY + ID_REMOVE_ADS, true);
                    ENABLE_ADS = false;
                    // The ad is hidden at once, and the cleared flag also drops the billing menu
                    // item the next time the menu is built.
                    if (mAd != null) mAd.setVisibility(View.GONE);
                }
                edit.commit();
            }
        }

        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
                Consts.ResponseCode responseCode) {
            if (Consts.DEBUG) {
                Log.d(TAG, request.mProductId + ": " + responseCode);
            }
            // Responses are only logged here; the unlock itself happens in onPurchaseStateChange
            // when the purchase state arrives.
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                if (Consts.DEBUG) {
                    Log.i(TAG, "purchase was successfully sent to server");
                }
            } else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
                if (Consts.DEBUG) {
                    Log.i(TAG, "user canceled purchase");
                }
            } else {
                if (Consts.DEBUG) {
                    Log.i(TAG, "purchase failed");
                }
            }
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
                Consts.ResponseCode responseCode) {
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                SharedPreferences.Editor edit = mPrefs.edit();
                edit.putBoolean(KEY_RESTORED_TRANSACTIONS, true);
                edit.commit();
                if (Consts.DEBUG) {
                    Log.d(TAG, "completed RestoreTransactions request");
                }
            } else {
                if (Consts.DEBUG) {
                    Log.d(TAG, "RestoreTransactions error: " + responseCode);
                }
            }
        }
    }
}
