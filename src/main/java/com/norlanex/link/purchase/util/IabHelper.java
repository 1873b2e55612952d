/*
 * Drives the store's in-app billing service over its binder interface. startSetup binds the
 * service and reports whether billing is supported. Once it is connected, mService is shared by
 * the purchase, inventory and consume calls, which each read it once and fail with code 6 when it
 * is null. A purchase is started by launchPurchaseFlow and finished by handleActivityResult,
 * linked by the saved request code and listener. Inventory and consumption work on AsyncTask
 * threads and report on the main thread. dispose unbinds the service and keeps results that arrive
 * afterward from their listeners.
 */
package com.norlanex.link.purchase.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the store's in-app billing service (API version 3, "inapp" items only). Every purchase
 * handed on has a signature that verifies against the app's public key.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";
    /**
     * The billing API level passed on every service call.
     */
    public static final int API_VERSION = 3;
    /**
     * Only one-time items are queried, bought and consumed.
     */
    public static final String ITEM_TYPE = "inapp";
    // store response codes
    private static final int RESPONSE_OK = 0;
    private static final int RESPONSE_USER_CANCELED = 1;
    private static final int RESPONSE_BILLING_UNAVAILABLE = 3;
    private static final int RESPONSE_ERROR = 6;

    private final Context context;
    private final String base64PublicKey;
    /**
     * This flag controls only logDebug; the Log.w for skipped purchases is written regardless.
     */
    private boolean debug;
    /**
     * Set by dispose and never cleared. Results that arrive later check it and are dropped.
     */
    private boolean disposed;
    /**
     * Kept so that dispose can unbind. It is null before setup, after a failed bind and after
     * dispose.
     */
    private ServiceConnection connection;
    /**
     * The one purchase in flight: launchPurchaseFlow sets this code and the listener below, and
     * handleActivityResult takes the listener and clears it.
     */
    private int pendingRequestCode;
    private OnIabPurchaseFinishedListener pendingListener;

    /**
     * Set and cleared by the connection callbacks and read by the calls below. Each reader copies
     * it to a local first, so one call keeps a single binder throughout.
     */
    public IInAppBillingService mService;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    public IabHelper(Context context, String base64PublicKey) {
        this.context = context;
        this.base64PublicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debug = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The action and the explicit package together select the billing service. bindService
        // does not accept implicit service intents on current Android, so the package must be set.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        // When nothing resolves, setup fails at once with code 3 and no bind is attempted.
        if (services == null || services.isEmpty()) {
            listener.onIabSetupFinished(new IabResult(RESPONSE_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device"));
            return;
        }
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection that completes after dispose is ignored.
                if (disposed) {
                    return;
                }
                mService = IInAppBillingService.Stub.asInterface(binder);
                int response;
                try {
                    // Code 0 means one-time items can be billed for this package at API 3. Any
                    // other code is passed on as the failure code.
                    response = mService.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE);
                } catch (RemoteException e) {
                    // A dead binder during the check is reported as the generic code 6.
                    response = RESPONSE_ERROR;
                }
                logDebug("isBillingSupported: " + response);
                listener.onIabSetupFinished(response == RESPONSE_OK
                        ? new IabResult(response, "Setup successful")
                        : new IabResult(response, "In-app billing not supported"));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the service reference is dropped; the connection stays bound. Calls made in
                // the meantime fail with "not connected".
                mService = null;
            }
        };
        // bindService returns false when it cannot bind; the connection is then dropped so that
        // dispose does not unbind it, and setup fails with code 3. When it returns true, the
        // result comes later through onServiceConnected.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            connection = null;
            listener.onIabSetupFinished(new IabResult(RESPONSE_BILLING_UNAVAILABLE,
                    "Billing service could not be bound"));
        }
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String developerPayload) {
        // Read once, so the null check and the calls below use the same binder.
        IInAppBillingService service = mService;
        if (service == null) {
            listener.onIabPurchaseFinished(new IabResult(RESPONSE_ERROR, "Billing service not connected"), null);
            return;
        }
        try {
            Bundle bundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE, developerPayload);
            int response = responseCode(bundle);
            PendingIntent pendingIntent = bundle.getParcelable("BUY_INTENT");
            if (response != RESPONSE_OK || pendingIntent == null) {
                // A success code without a buy intent is still a failure, so it becomes 6; a real
                // error code is kept. For example, 7 without an intent stays 7, while 0 without an
                // intent becomes 6.
                listener.onIabPurchaseFinished(new IabResult(response == RESPONSE_OK ? RESPONSE_ERROR : response,
                        "Unable to buy item"), null);
                return;
            }
            // Both are saved before launching, because handleActivityResult can match the result
            // back only through this code and listener.
            pendingRequestCode = requestCode;
            pendingListener = listener;
            // The result arrives in the activity's onActivityResult, which has to hand it to
            // handleActivityResult for the purchase to finish.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            // The listener just stored is cleared, so a later result for this code is not
            // delivered after the failure has already been reported.
            pendingListener = null;
            listener.onIabPurchaseFinished(new IabResult(RESPONSE_ERROR, "Failed to start purchase: " + e), null);
        }
    }

    /**
     * Returns true only for the request code of the purchase in progress.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A false return leaves the result to other handlers. That happens after dispose, when no
        // purchase is pending, or when the request code belongs to someone else.
        if (disposed || pendingListener == null || requestCode != pendingRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = pendingListener;
        // The listener is cleared before any report, so each purchase reaches its listener once. A
        // listener that starts a new purchase also keeps its new pending state.
        pendingListener = null;

        // A user who backs out gets code 1. This is checked before the data, which may be null on
        // a cancel.
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(RESPONSE_USER_CANCELED, "User canceled"), null);
            return true;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onIabPurchaseFinished(new IabResult(RESPONSE_ERROR, "Unknown purchase result"), null);
            return true;
        }
        // A missing code inside the data counts as success, as it does in responseCode.
        int response = responseCode(data.getExtras());
        if (response != RESPONSE_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item"), null);
            return true;
        }
        String json = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        if (json == null || signature == null) {
            listener.onIabPurchaseFinished(new IabResult(RESPONSE_ERROR, "No purchase data"), null);
            return true;
        }
        // The signature is checked before parsing, so data that fails the key check never becomes
        // a Purchase.
        if (!verify(json, signature)) {
            listener.onIabPurchaseFinished(new IabResult(RESPONSE_ERROR, "Signature verification failed"), null);
            return true;
        }
        Purchase purchase;
        try {
            // Signed data that will not parse ends with code 6 rather than throwing.
            purchase = new Purchase(ITEM_TYPE, json, signature);
        } catch (JSONException e) {
            listener.onIabPurchaseFinished(new IabResult(RESPONSE_ERROR, "Bad purchase data"), null);
            return true;
        }
        listener.onIabPurchaseFinished(new IabResult(RESPONSE_OK, "Purchase successful"), purchase);
        return true;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // The inventory is filled on the background thread and handed over only in onPostExecute,
        // after the task has finished writing it. On failure, the listener still receives it,
        // holding whatever pages were read before the error.
        final Inventory inventory = new Inventory();
        new AsyncTask<Void, Void, IabResult>() {
            @Override
            protected IabResult doInBackground(Void... params) {
                return queryPurchases(inventory);
            }

            @Override
            protected void onPostExecute(IabResult result) {
                // A result that finishes after dispose is dropped, and the listener is not called.
                if (!disposed) {
                    listener.onQueryInventoryFinished(result, inventory);
                }
            }
        }.execute();
    }

    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        new AsyncTask<Void, Void, List<IabResult>>() {
            @Override
            protected List<IabResult> doInBackground(Void... params) {
                List<IabResult> results = new ArrayList<IabResult>();
                // Purchases are consumed one by one in list order, and a failure does not stop the
                // rest. The results line up index by index with purchases.
                for (Purchase purchase : purchases) {
                    results.add(consume(purchase));
                }
                return results;
            }

            @Override
            protected void onPostExecute(List<IabResult> results) {
                if (!disposed) {
                    listener.onConsumeMultiFinished(purchases, results);
                }
            }
        }.execute();
    }

    public void dispose() {
        // This is set first so that callbacks already queued see it. A second call finds
        // connection null and does not unbind again.
        disposed = true;
        pendingListener = null;
        if (connection != null) {
            context.unbindService(connection);
            connection = null;
        }
        mService = null;
    }

    private IabResult queryPurchases(Inventory inventory) {
        IInAppBillingService service = mService;
        if (service == null) {
            return new IabResult(RESPONSE_ERROR, "Billing service not connected");
        }
        // null asks for the first page; the store returns a continuation token when more pages
        // follow.
        String continuationToken = null;
        try {
            do {
                Bundle bundle = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE, continuationToken);
                int response = responseCode(bundle);
                if (response != RESPONSE_OK) {
                    return new IabResult(response, "Error refreshing inventory");
                }
                ArrayList<String> data = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatures = bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                if (data == null || signatures == null) {
                    return new IabResult(RESPONSE_ERROR, "Bad inventory response");
                }
                // The loop stops at the end of the shorter list, so an unmatched tail entry is
                // left out. For example, 3 data entries and 2 signatures read only indices 0 and
                // 1.
                for (int i = 0; i < data.size() && i < signatures.size(); i++) {
                    if (verify(data.get(i), signatures.get(i))) {
                        inventory.addPurchase(new Purchase(ITEM_TYPE, data.get(i), signatures.get(i)));
                    } else {
                        // A purchase that fails verification is left out of the inventory, but it
                        // does not fail the query.
                        Log.w(TAG, "Purchase signature does not verify; skipped");
                    }
                }
                // A null or empty token ends the loop; otherwise the next request continues from
                // it.
                continuationToken = bundle.getString("INAPP_CONTINUATION_TOKEN");
            } while (!TextUtils.isEmpty(continuationToken));
        } catch (RemoteException | JSONException e) {
            // A failure on a later page returns an error, but purchases added from earlier pages
            // stay in the inventory.
            return new IabResult(RESPONSE_ERROR, "Error refreshing inventory: " + e);
        }
        return new IabResult(RESPONSE_OK, "Inventory refresh successful");
    }

    private IabResult consume(Purchase purchase) {
        IInAppBillingService service = mService;
        if (service == null) {
            return new IabResult(RESPONSE_ERROR, "Billing service not connected");
        }
        try {
            // Consumption goes by purchase token. The store's code is returned as it is, and 0
            // means the item can be bought again.
            int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
            return new IabResult(response, (response == RESPONSE_OK ? "Consumed " : "Error consuming ") + purchase.getSku());
        } catch (RemoteException e) {
            return new IabResult(RESPONSE_ERROR, "Error consuming " + purchase.getSku() + ": " + e);
        }
    }

    /**
     * The store leaves the code out when it is OK, and may send it as an int or a long.
     */
    private static int responseCode(Bundle bundle) {
        // A null bundle is treated like a missing code, that is, as success.
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        if (code == null) {
            return RESPONSE_OK;
        }
        // Integer and Long both narrow to int, and any other type counts as error 6. For example,
        // 7L gives 7, while the string "7" gives 6.
        return code instanceof Number ? ((Number) code).intValue() : RESPONSE_ERROR;
    }

    /**
     * SHA1withRSA over the purchase JSON, checked with the app's X.509 public key. Any error
     * counts as not verified.
     */
    private boolean verify(String json, String signature) {
        try {
            // The key is decoded and parsed on every call. A malformed key makes every check
            // return false instead of throwing.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature covers the UTF-8 bytes of the JSON as received, so the JSON must reach
            // this point unchanged.
            verifier.update(json.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // The failure is logged only when debug logging is on.
            logDebug("Signature verification failed: " + e);
            return false;
        }
    }

    private void logDebug(String message) {
        if (debug) {
            Log.d(TAG, message);
        }
    }
}
