/*
 * Consumes every owned in-app purchase through IabHelper and reports each outcome to a
 * ConsumeListener. The constructor reads the public key from config, passes it through
 * LicenseKeyDecrypt, builds the helper and starts its asynchronous setup, whose callback only
 * logs. forceConsumePurchasedItem then queries inventory on the UI thread. mGotInventoryListener
 * hands all purchases to consumeAsync, and mConsumeMultiFinishedListener reports one result per
 * purchase. finalize disposes the helper and sets it to null, which both callbacks check before
 * acting.
 */
package com.norlanex.unity;

import android.app.Activity;
import android.util.Log;

import com.norlanex.link.common.AimingLinkResource;
import com.norlanex.link.purchase.LicenseKeyDecrypt;
import com.norlanex.link.purchase.util.IabHelper;
import com.norlanex.link.purchase.util.IabResult;
import com.norlanex.link.purchase.util.Inventory;
import com.norlanex.link.purchase.util.Purchase;

import java.util.List;

public class LinkUtility {
    // Debug tag, for logging
    String TAG = "LinkUtility";
    Activity mActivity;
    IabHelper mHelper;

    public LinkUtility(Activity activity, ConsumeListener consumeListener) {
        mActivity = activity;
        mConsumeListener = consumeListener;
        String encodedKey = AimingLinkResource.readConfigWithCache(activity, "com.norlanex.link.purchase.Base64PublicKey");
        String base64EncodedPublicKey = LicenseKeyDecrypt.decodePublicLicenseKey(encodedKey);
        Log.d(TAG, "Creating IAB helper.");
        mHelper = new IabHelper(activity, base64EncodedPublicKey);

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                // A failed setup is only logged; nothing here records it or tells
                // mConsumeListener.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.d(TAG, "Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) {
                    Log.d(TAG, "helper disposed");
                    return;
                }
                Log.d(TAG, "Initial inventory query finished; enabling main UI.");
            }
        });
    }

    public interface ConsumeListener {
        void onConsumeResult(String sku, String result);
    }

    /**
     * The constructor assigns this field. Because it has no initializer, the field initializers
     * that run before the constructor body leave it untouched.
     */
    ConsumeListener mConsumeListener;

    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // A failed query, or a helper already disposed, ends here without any call to
            // mConsumeListener.
            if (mHelper != null && !result.isFailure()) {
                List<Purchase> purchases = inventory.getAllPurchases();
                if (purchases.size() == 0) {
                    Log.d(TAG, "Force Consume item not exist!");
                    // An empty inventory is reported once, with the same text passed as both sku
                    // and result.
                    mConsumeListener.onConsumeResult("no consume item", "no consume item");
                } else {
                    for (Purchase p : purchases) {
                        if (p != null) {
                            Log.d(TAG, "We have " + p.getSku() + ". Consuming it.");
                        }
                    }
                    // All purchases, including any null entries that the log loop skipped, go to a
                    // single consumeAsync call.
                    mHelper.consumeAsync(purchases, mConsumeMultiFinishedListener);
                }
            }
        }
    };

    IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
        @Override
        public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
            if (mHelper != null) {
                // Purchases and results are read by the same index, so results.get(i) is taken as
                // the outcome for purchases.get(i). Each purchase yields one callback with
                // "consume success" or "consume failure".
                for (int i = 0; i < purchases.size(); i++) {
                    Purchase p = purchases.get(i);
                    IabResult r = results.get(i);
                    if (r.isSuccess()) {
                        Log.d(TAG, "FORCE CONSUME SUCCESS " + p.getSku());
                        mConsumeListener.onConsumeResult(p.getSku(), "consume success");
                    } else {
                        Log.d(TAG, "FORCE CONSUME FAILED " + p.getSku());
                        mConsumeListener.onConsumeResult(p.getSku(), "consume failure");
                    }
                }
            }
        }
    };

    @Override
    protected void finalize() throws Throwable {
        // Disposal sits in finally so it runs even if super.finalize throws; when it runs depends
        // on garbage collection.
        try {
            super.finalize();
        } finally {
            if (mHelper != null) {
                mHelper.dispose();
                mHelper = null;
            }
        }
    }

    // When called, forces all existing purchased items to be consumed.
    public void forceConsumePurchasedItem() {
        Log.d(TAG, "------ queryInventoryAsync");
        try {
            // runOnUiThread runs the query at once when already on the UI thread and otherwise
            // posts it, so the catch sees errors from the query only in the first case.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                }
            });
        } catch (Exception ex) {
            Log.e(TAG, "----- queryInventoryAsync error occured.", ex);
        }
        Log.d(TAG, "------ /queryInventoryAsync");
    }
}
