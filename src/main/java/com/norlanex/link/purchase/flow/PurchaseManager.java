/*
 * Runs in-app billing purchases and restores for one activity, pairing each store purchase with an
 * order registered on the Link server. A purchase first gets an order id from the server and uses
 * it as the store payload, then posts the receipt back on store success; a restore queries owned
 * items and posts each one the same way. Purchases are tracked in a static map keyed by payload,
 * and consumePending waits until each tracked record has a server answer before consuming accepted
 * ones. The state field allows one flow at a time, startSetup must run first, and dispose makes
 * pending store callbacks return silently.
 */
package com.norlanex.link.purchase.flow;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.norlanex.link.auth.AimingLinkAuth;
import com.norlanex.link.common.AimingLinkGlobal;
import com.norlanex.link.common.AimingLinkLogger;
import com.norlanex.link.common.AimingLinkResource;
import com.norlanex.link.common.TextHelper;
import com.norlanex.link.common.request.ErrorResponse;
import com.norlanex.link.purchase.AimingLinkPurchase;
import com.norlanex.link.purchase.LicenseKeyDecrypt;
import com.norlanex.link.purchase.api.PurchaseApi;
import com.norlanex.link.purchase.model.LinkOrderId;
import com.norlanex.link.purchase.model.ProductInfo;
import com.norlanex.link.purchase.model.PurchaseOrderIdRequestBody;
import com.norlanex.link.purchase.model.PurchaseOrdersRequestBody;
import com.norlanex.link.purchase.model.PurchaseOrdersResponse;
import com.norlanex.link.purchase.util.IabHelper;
import com.norlanex.link.purchase.util.IabResult;
import com.norlanex.link.purchase.util.Inventory;
import com.norlanex.link.purchase.util.Purchase;
import com.norlanex.link.purchase.util.SkuDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PurchaseManager {
    private final Activity activity;
    private AimingLinkPurchase.BuyListener buyListener;
    private IabHelper iabHelper;
    /**
     * Moved off NONE by startPurchase or restore, and back to NONE by finishWithFailure,
     * finishRestore or the end of consumeListener. A flow requested while it is not NONE is
     * rejected through reportConflict.
     */
    private PurchaseState state = PurchaseState.NONE;
    /**
     * Static, so records outlive this instance and are seen by every PurchaseManager. Keys are
     * developer payloads (Link order ids), so a record with the same payload replaces the earlier
     * one; entries are removed only after a successful consume.
     */
    private static final ConcurrentHashMap<String, PurchaseRecord> pendingRecords = new ConcurrentHashMap<String, PurchaseRecord>();

    public PurchaseManager(Activity activity, AimingLinkPurchase.BuyListener buyListener) {
        this.activity = activity;
        this.buyListener = buyListener;
    }

    /**
     * Returns null both for a null key, after logging, and for a key with no record.
     * consumeListener checks for that null.
     */
    private PurchaseRecord findRecord(String key) {
        PurchaseRecord record = null;
        if (key == null) {
            AimingLinkLogger.error("LinkLib",
                    "Cannot get null key's value from concurrent map!");
        } else {
            record = pendingRecords.get(key);
        }

        return record;
    }

    /**
     * The state is reset before the listener runs, so a listener that starts a new purchase from
     * onBuyFailure is not rejected as a conflict.
     */
    private void finishWithFailure(AimingLinkPurchase.BuyResult buyResult, String message) {
        state = PurchaseState.NONE;
        buyListener.onBuyFailure(buyResult, message);
    }

    private void finishRestore(AimingLinkPurchase.BuyResult buyResult, String message,
            List<Purchase> consumes, List<Purchase> nonConsumes) {
        state = PurchaseState.NONE;
        buyListener.onRestoreFinished(buyResult, message, consumes, nonConsumes);
    }

    /**
     * Reports without touching state, so the flow already running keeps going. A rejected restore
     * request gets empty consume and non-consume lists.
     */
    private void reportConflict(PurchaseState requestState) {
        if (requestState == PurchaseState.PURCHASING) {
            buyListener.onBuyFailure(AimingLinkPurchase.BuyResult.ERROR_PROCESS_CONFLICTED,
                    "Process conflicted");
        } else {
            buyListener.onRestoreFinished(AimingLinkPurchase.BuyResult.ERROR_PROCESS_CONFLICTED,
                    "Process conflicted", emptyPurchases(), emptyPurchases());
        }
    }

    private void handleInventory(IabResult result, Inventory inv) {
        List<Purchase> purchaseList = inv.getAllPurchases();
        // update the record
        for (Purchase purchase : purchaseList) {
            // A purchase with a blank payload cannot be keyed or matched to a Link order, so it is
            // skipped in both passes.
            if (purchase == null || !isAuthentic(purchase)) {
                continue;
            }
            AimingLinkLogger.info("LinkLib", "We have " + purchase.getSku() + ". Consuming it.");
            PurchaseRecord record = new PurchaseRecord(purchase, false, false);
            putRecord(purchase.getDeveloperPayload(), record);
        }

        // The second pass starts only after every authentic purchase is recorded as incomplete, so
        // an early server answer reaching consumePending still waits for the rest.
        for (Purchase purchase : purchaseList) {
            if (purchase == null || !isAuthentic(purchase)) {
                continue;
            }

            // Each server answer marks its record completed, and only an accepted one is
            // consumable. For example, with purchases A and B, A's answer finds B incomplete and
            // returns; B's answer then triggers the consume.
            requestPurchaseOrders(purchase, new PurchaseCallback() {
                @Override
                public void onPurchaseSucceeded(Purchase purchase, String gameInfo,
                                                boolean gameServerDeliverResult) {
                    PurchaseRecord record = new PurchaseRecord(purchase, true, true,
                            gameInfo, gameServerDeliverResult);
                    putRecord(purchase.getDeveloperPayload(), record);
                    consumePending();
                }

                @Override
                public void onPurchaseFailed(Purchase purchase, AimingLinkPurchase.BuyResult buyResult, String message) {
                    PurchaseRecord record = new PurchaseRecord(purchase, true, false);
                    putRecord(purchase.getDeveloperPayload(), record);
                    // During a restore, each purchase the server rejects is also reported through
                    // onBuyFailure, one call per purchase, before the restore finishes.
                    buyListener.onBuyFailure(buyResult, message);
                    consumePending();
                }
            });
        }
    }

    /**
     * Posts the store receipt (original JSON, signature, payload) with the auth token and turns
     * the reply into one callback call. A success status other than 200 or 201 calls neither
     * callback.
     */
    private void requestPurchaseOrders(final Purchase purchase, final PurchaseCallback callback) {
        PurchaseApi.create(AimingLinkGlobal.getInstance().getLinkBaseUrl()).postPurchaseOrders(new PurchaseOrdersRequestBody(AimingLinkAuth.getLinkAuthToken(activity), purchase.getOriginalJson(), purchase.getSignature(), purchase.getDeveloperPayload()), new Callback<PurchaseOrdersResponse>() {
            @Override
            public void success(PurchaseOrdersResponse model, Response response) {
                // Status 200 passes gameServerDeliverResult true and 201 passes false. That value
                // later becomes the provisioned flag given to onBuySuccess, and gameInfo becomes
                // the record's message.
                switch (response.getStatus()) {
                    case 200: {
                        callback.onPurchaseSucceeded(purchase, model.getGameInfo(), true);
                        break;
                    }
                    case 201: {
                        callback.onPurchaseSucceeded(purchase, model.getGameInfo(), false);
                        break;
                    }
                    default:{
                        break;
                    }
                }

            }

            @Override
            public void failure(RetrofitError error) {
                // NETWORK gives ERROR_NETWORK. An HTTP 400 whose error content is
                // "purchase/incorrect" (case ignored) gives ERROR_INCORRECT_RECEIPT, and any other
                // 400 gives ERROR_DIFFERENT_LINK_AUTH_TOKEN. A 503 with "purchase/disabled" gives
                // ERROR_LINK_SERVER_PURCHASE_DISABLED, else ERROR_EXTERNAL_SERVICE_UNAVAILABLE.
                // 404 and 500 have fixed results, and anything else stays ERROR_UNKNOWN.
                AimingLinkPurchase.BuyResult result = AimingLinkPurchase.BuyResult.ERROR_UNKNOWN;
                if (error.getKind() == RetrofitError.Kind.NETWORK) {
                    result = AimingLinkPurchase.BuyResult.ERROR_NETWORK;
                } else if (error.getKind() == RetrofitError.Kind.HTTP) {
                    Response rsp = error.getResponse();
                    int status = rsp.getStatus();
                    // The body is parsed as ErrorResponse for every HTTP status, though only the
                    // 400 and 503 branches read it.
                    ErrorResponse errorResponse = (ErrorResponse) error.getBodyAs(ErrorResponse.class);
                    switch (status) {
                        case 400: {
                            // 400 Bad Request
                            if (errorResponse.getErrorContent().equalsIgnoreCase("purchase/incorrect")) {
                                result = AimingLinkPurchase.BuyResult.ERROR_INCORRECT_RECEIPT;
                            } else {
                                result = AimingLinkPurchase.BuyResult.ERROR_DIFFERENT_LINK_AUTH_TOKEN;
                            }
                            break;
                        }
                        case 404: {
                            // 404 Not Found
                            result = AimingLinkPurchase.BuyResult.ERROR_NOT_FOUND;
                            break;
                        }
                        case 503: {
                            if (errorResponse.getErrorContent().equalsIgnoreCase("purchase/disabled")) {
                                result = AimingLinkPurchase.BuyResult.ERROR_LINK_SERVER_PURCHASE_DISABLED;
                            } else {
                                result = AimingLinkPurchase.BuyResult.ERROR_EXTERNAL_SERVICE_UNAVAILABLE;
                            }
                            break;
                        }
                        case 500: {
                            result = AimingLinkPurchase.BuyResult.ERROR_GAME_SERVER_DELIVER_FAILED;
                            break;
                        }
                        default: {
                            break;
                        }

                    }
                }
                callback.onPurchaseFailed(purchase, result, error.getMessage());
            }
        });
    }

    /**
     * A null key or value is logged and dropped rather than passed on, since ConcurrentHashMap
     * rejects nulls with an exception.
     */
    private void putRecord(String key, PurchaseRecord value) {
        if (key == null || value == null) {
            AimingLinkLogger.error("LinkLib",
                    "Cannot put null key (or value) into concurrent map!");
        } else {
            pendingRecords.put(key, value);
        }
    }

    /**
     * Any non-blank developer payload passes. The payload is the Link order id set in
     * startPurchase and also the map key, so this check keeps null keys out of pendingRecords.
     */
    private boolean isAuthentic(Purchase purchase) {
        return !TextHelper.isBlank(purchase.getDeveloperPayload());
    }

    /**
     * True when every record holding a purchase has had its server answer; records with a null
     * purchase are ignored. An empty map also gives true, which is why consumePending checks for
     * emptiness first.
     */
    private boolean allCompleted() {
        boolean completed = true;
        for (String key : pendingRecords.keySet()) {
            PurchaseRecord record = findRecord(key);
            if (record.getPurchase() != null && !record.isCompleted()) {
                completed = false;
                break;
            }
        }
        return completed;
    }

    private void consumePending() {
        // With no record to consume, the flow ends with ERROR_CONSUME_FAILURE, through
        // finishRestore with empty lists when restoring.
        if (pendingRecords == null || pendingRecords.size() == 0 ) {
            AimingLinkLogger.error("LinkLib", "Purchase info is not exist!");

            if (state == PurchaseState.RESTORING) {
                finishRestore(AimingLinkPurchase.BuyResult.ERROR_CONSUME_FAILURE,
                        "Purchase info is not exist", emptyPurchases(), emptyPurchases());
            } else {
                finishWithFailure(AimingLinkPurchase.BuyResult.ERROR_CONSUME_FAILURE, "Error while consuming");
            }
            return;
        }

        // Calls from earlier server answers return here, and only the call made by the last answer
        // goes on to consume.
        if (!allCompleted()) {
            return;
        }
        List<Purchase> consumables = new ArrayList<>();
        List<Purchase> nonConsumables = new ArrayList<>();
        // Example: if A was accepted and B rejected by the server, consumables is [A] and
        // nonConsumables is [B], and B stays in the map.
        for (String key : pendingRecords.keySet()) {
            PurchaseRecord record = findRecord(key);
            if (null == record.getPurchase() || !record.isConsumable()) {
                nonConsumables.add(record.getPurchase());
                continue;
            }
            consumables.add(record.getPurchase());
        }
        if (consumables.size() > 0) {
            try {
                // Asynchronous: results arrive in consumeListener, which reports each purchase and
                // resets the state. An exception thrown here ends the flow immediately instead.
                this.iabHelper.consumeAsync(consumables, consumeListener);
            } catch (Exception ex) {
                if (state == PurchaseState.RESTORING) {
                    finishRestore(AimingLinkPurchase.BuyResult.ERROR_CONSUME_FAILURE,
                            "Error while consuming: " + ex.getMessage(), emptyPurchases(),
                            emptyPurchases());
                } else {
                    finishWithFailure(AimingLinkPurchase.BuyResult.ERROR_CONSUME_FAILURE,
                            "Error while consuming: " + ex.getMessage());
                }
            }
        } else {
            // When nothing was accepted, a restore still finishes as RESTORE_FINISHED with the
            // non-consumable purchases, while a purchase ends as ERROR_CONSUME_FAILURE.
            if (state == PurchaseState.RESTORING) {
                finishRestore(AimingLinkPurchase.BuyResult.RESTORE_FINISHED,
                        "Error while consuming", consumables,
                        nonConsumables);
            } else {
                finishWithFailure(AimingLinkPurchase.BuyResult.ERROR_CONSUME_FAILURE,
                        "Error while consuming");
            }
        }
    }

    /**
     * Collections.emptyList is immutable, so a listener must not add to the lists it receives in
     * failure reports.
     */
    private List<Purchase> emptyPurchases() {
        return Collections.emptyList();
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    private final IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Answers restore's queryInventoryAsync. A failed query or an empty inventory ends the
        // restore at once; otherwise handleInventory takes over, and the restore ends in
        // consumePending or consumeListener.
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            AimingLinkLogger.info("LinkLib", "Query inventory finished.");
            // dispose sets iabHelper to null, so a late result is dropped without calling the
            // listener or resetting state.
            if (iabHelper == null) {
                // finish without any operation when helper disappears
                return;
            }

            if (result.isFailure()) {
                finishRestore(AimingLinkPurchase.BuyResult.ERROR_INVENTORY_FAILURE_FOR_RESTORE,
                        "Failed to query inventory: " + result, emptyPurchases(), emptyPurchases());
            } else if (inv.getAllPurchases().size() == 0) {
                finishRestore(AimingLinkPurchase.BuyResult.ERROR_NO_NEED_TO_RESTORE,
                        "Restore item does not exist" + result, emptyPurchases(), emptyPurchases());
            } else {
                handleInventory(result, inv);
            }
        }
    };

    // Called when consumption is complete
    private final IabHelper.OnConsumeMultiFinishedListener consumeListener = new IabHelper.OnConsumeMultiFinishedListener() {
        // purchases and results are parallel lists: results.get(i) belongs to purchases.get(i).
        public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
            if (iabHelper == null) {
                // finish without any operation when helper disappears
                return;
            }

            List<Purchase> consumes = new ArrayList<>();
            List<Purchase> nonConsumes = new ArrayList<>();
            // nonConsumes starts with every tracked purchase and loses each one that is consumed.
            // It therefore ends as what remains in the map, including rejected purchases,
            // consumables whose consume failed and records left from earlier flows.
            for (String key : pendingRecords.keySet()) {
                PurchaseRecord record = findRecord(key);
                nonConsumes.add(record.getPurchase());
            }
            for (int i = 0; i < purchases.size(); i++) {
                Purchase purchase = purchases.get(i);
                IabResult result = results.get(i);
                AimingLinkLogger.info("LinkLib", "Consumption finished. Purchase: " + purchase + ", result: " + result);

                if (result.isSuccess()) {
                    AimingLinkLogger.info("LinkLib", "Consumption successful. Provisioning.");
                    String content = "";
                    // build content
                    content += "--------\n";
                    content += "time: " + purchase.getPurchaseTime() + "\n";
                    content += "state: " + purchase.getPurchaseState() + "\n";
                    content += "--------\n";
                    content += "sku: " + purchase.getSku() + "\n";
                    content += "order-id: " + purchase.getOrderId() + "\n";
                    content += "item-type: " + purchase.getItemType() + "\n";
                    content += "--------\n";
                    content += "payload: " + purchase.getDeveloperPayload() + "\n";
                    content += "token: " + purchase.getToken() + "\n";
                    content += "signature: " + purchase.getSignature() + "\n";
                    content += "--------\n";
                    content += purchase.getOriginalJson() + "\n";
                    AimingLinkLogger.info("LinkLib", content);
                    // The record supplies the server's gameInfo message and provisioned flag for
                    // onBuySuccess. Removing it afterwards stops later flows from counting this
                    // purchase.
                    PurchaseRecord record = findRecord(purchase.getDeveloperPayload());
                    if (record != null) {
                        buyListener.onBuySuccess(purchase.getSku(), record.getMessage(), record.isProvisioned());
                        pendingRecords.remove(purchase.getDeveloperPayload());
                        consumes.add(purchase);
                        nonConsumes.remove(purchase);
                    } else {
                        buyListener.onBuyFailure(AimingLinkPurchase.BuyResult.ERROR_CONSUME_FAILURE,
                                "Cannot find purchase information!");
                    }
                } else {
                    buyListener.onBuyFailure(AimingLinkPurchase.BuyResult.ERROR_CONSUME_FAILURE,
                            "Error while consuming: " + result);
                }
            }
            // In a purchase flow each result was already reported in the loop, so only a restore
            // needs the final onRestoreFinished.
            if (state == PurchaseState.RESTORING) {
                buyListener.onRestoreFinished(AimingLinkPurchase.BuyResult.RESTORE_FINISHED,
                        "Restore completed", consumes,
                        nonConsumes);
            }
            // Reset even when some consumes failed, so the next flow can start.
            state = PurchaseState.NONE;
        }
    };

    // Callback for when a purchase is finished
    private final IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Answers the launchPurchaseFlow call made in startPurchase. A store failure or a blank
        // payload ends the purchase before anything is recorded.
        public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
            if (iabHelper == null) {
                // finish without any operation when helper disappears
                return;
            }

            if (result.isFailure()) {
                finishWithFailure(AimingLinkPurchase.BuyResult.ERROR_GOOGLE_PURCHASE_FAILURE,
                        "Error purchasing: " + result);
                return;
            }
            if (!isAuthentic(purchase)) {
                finishWithFailure(AimingLinkPurchase.BuyResult.ERROR_INVALID_PAYLOAD,
                        "Error purchasing. Authenticity verification failed.");
                return;
            }

           AimingLinkLogger.info("LinkLib", "Purchase successful.");
           AimingLinkLogger.info("LinkLib", "purchased " + purchase.getSku());
           AimingLinkLogger.info("LinkLib", "payload " +  purchase.getDeveloperPayload());

            // update record's state
            PurchaseRecord record = new PurchaseRecord(purchase, false, false);
            putRecord(purchase.getDeveloperPayload(), record);

            requestPurchaseOrders(purchase, new PurchaseCallback() {
                @Override
                public void onPurchaseSucceeded(Purchase purchase, String gameInfo,
                                                boolean gameServerDeliverResult) {
                    PurchaseRecord record = new PurchaseRecord(purchase, true, true,
                            gameInfo, gameServerDeliverResult);
                    putRecord(purchase.getDeveloperPayload(), record);
                    consumePending();
                }

                @Override
                public void onPurchaseFailed(Purchase purchase, AimingLinkPurchase.BuyResult buyResult,
                                             String message) {
                    PurchaseRecord record = new PurchaseRecord(purchase, true, false);
                    putRecord(purchase.getDeveloperPayload(), record);
                    // The rejection is reported here. Unless another tracked record is consumable,
                    // consumePending then reports a second onBuyFailure with
                    // ERROR_CONSUME_FAILURE.
                    buyListener.onBuyFailure(buyResult, message);
                    consumePending();
                }
            });
        }
    };

    /**
     * iabHelper exists only after this call, so it must run before startPurchase, restore or
     * fetchProducts. The outcome arrives asynchronously as onInitializeSuccess or
     * onInitializeFailure.
     */
    public void startSetup() {
        // The configured public key is stored encoded and decoded at runtime
        String encodedPublicKey = AimingLinkResource.readConfigWithCache(activity,
                "com.norlanex.link.purchase.Base64PublicKey");
        // The config value goes through LicenseKeyDecrypt, and the result is the key IabHelper is
        // given for checking signatures.
        String base64PublicKey = LicenseKeyDecrypt.decodePublicLicenseKey(encodedPublicKey);

        // Create the helper, passing it our context and the public key to verify signatures with
        AimingLinkLogger.info("LinkLib", "Creating IAB helper.");
        iabHelper = new IabHelper(activity, base64PublicKey);

        // enable debug logging when the logger is in debug mode
        iabHelper.enableDebugLogging(AimingLinkLogger.isDebugEnabled());

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        AimingLinkLogger.info("LinkLib", "Starting setup.");
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                AimingLinkLogger.info("LinkLib", "Setup finished.");
                if (!result.isSuccess()) {
                    buyListener.onInitializeFailure("Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, report failure.
                if (iabHelper == null) {
                    buyListener.onInitializeFailure("helper disposed");
                    return;
                }

                AimingLinkLogger.info("LinkLib", "Initial inventory query finished; enabling main UI.");
                buyListener.onInitializeSuccess();
            }
        });
    }

    /**
     * Callbacks read this field when they fire, so a replacement listener also receives results of
     * flows already in progress.
     */
    public void setBuyListener(AimingLinkPurchase.BuyListener listener) {
        buyListener = listener;
    }

    /**
     * productId is the store SKU launched in the billing flow. productIdentifier is sent to the
     * Link server to create the order whose id becomes the payload.
     */
    public void startPurchase(final String productId, final String productIdentifier) {
        if (state != PurchaseState.NONE) {
            reportConflict(PurchaseState.PURCHASING);
            return;
        }
        // Set before the asynchronous order request, so a second startPurchase or restore during
        // the round trip is rejected.
        state = PurchaseState.PURCHASING;
        PurchaseApi.create(AimingLinkGlobal.getInstance().getLinkBaseUrl()).postPurchaseOrdersIdentifier(
                new PurchaseOrderIdRequestBody(AimingLinkAuth.getLinkAuthToken(activity), productIdentifier),
                new Callback<LinkOrderId>() {
                    public void success(LinkOrderId linkOrderIdResponse, Response response) {
                        // A blank order id would fail isAuthentic later and could not key the
                        // record map, so the purchase stops here.
                        if (TextHelper.isBlank(linkOrderIdResponse.getId())) {
                            finishWithFailure(AimingLinkPurchase.BuyResult.ERROR_INVALID_RESPONSE,
                                    "Link Order Id is invalid!"
                            );
                            return;
                        }

                        // Link's order id is used as the payload
                        String payload = linkOrderIdResponse.getId();
                        AimingLinkLogger.info("LinkLib", "payload(link_order_id) = " + payload);

                        try {
                            // The store result comes back to the activity with this request code
                            // and reaches purchaseFinishedListener only through
                            // handleActivityResult.
                            iabHelper.launchPurchaseFlow(activity, productId, 10001, purchaseFinishedListener, payload);
                        } catch (Exception ex) {
                            finishWithFailure(AimingLinkPurchase.BuyResult.ERROR_GOOGLE_PURCHASE_FAILURE,
                                    "Other purchase flow is being processed: " + ex.getMessage()
                            );
                        }
                    }

                    public void failure(RetrofitError error) {
                        // A 503 with error content "purchase/disabled" gives
                        // ERROR_LINK_SERVER_PURCHASE_DISABLED, and any other 503 gives
                        // ERROR_RETRY_LIMIT_EXCEEDED. 404 gives ERROR_LINK_USER_NOT_FOUND, NETWORK
                        // gives ERROR_NETWORK, and everything else gives ERROR_UNKNOWN. In every
                        // case the purchase ends with state back at NONE.
                        AimingLinkPurchase.BuyResult result = AimingLinkPurchase.BuyResult.ERROR_UNKNOWN;
                        if (error.getKind() == RetrofitError.Kind.NETWORK) {
                            result = AimingLinkPurchase.BuyResult.ERROR_NETWORK;
                        } else if (error.getKind() == RetrofitError.Kind.HTTP) {
                            Response rsp = error.getResponse();
                            int status = rsp.getStatus();
                            switch (status) {
                                case 503: {
                                    ErrorResponse errorResponse = (ErrorResponse) error.getBodyAs(ErrorResponse.class);

                                    if (errorResponse.getErrorContent().equalsIgnoreCase("purchase/disabled")) {
                                        result = AimingLinkPurchase.BuyResult.ERROR_LINK_SERVER_PURCHASE_DISABLED;
                                    } else {
                                        result = AimingLinkPurchase.BuyResult.ERROR_RETRY_LIMIT_EXCEEDED;
                                    }
                                    break;
                                }
                                case 404: {
                                    result = AimingLinkPurchase.BuyResult.ERROR_LINK_USER_NOT_FOUND;
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                        }
                        finishWithFailure(result, error.getMessage());
                    }
                });

    }

    public void fetchProducts(final List<String> productIds, final AimingLinkPurchase.FetchProductsListener listener) {

        AsyncTask<String, Integer, List<ProductInfo>> task = new AsyncTask<String, Integer, List<ProductInfo>>() {
            // Written on the background thread and read in onPostExecute on the main thread;
            // volatile makes the write visible there.
            volatile String errorMessage = "";

            // Queries the billing service directly for all productIds in one call. A null return
            // signals failure, and errorMessage says why.
            protected List<ProductInfo> doInBackground(String... param) {
                Bundle querySkus = new Bundle();
                querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(productIds));
                Bundle skuDetails;

                // If startSetup has not run, iabHelper is null, and the resulting exception is
                // caught here like any service error.
                try {
                    skuDetails = iabHelper.mService.getSkuDetails(IabHelper.API_VERSION,
                            activity.getPackageName(), IabHelper.ITEM_TYPE, querySkus);

                } catch (Exception e) {
                    AimingLinkLogger.error("LinkLib", "error occur", e);
                    errorMessage = e.getMessage();
                    return null;
                }
                if (skuDetails.containsKey("DETAILS_LIST")) {
                    List<ProductInfo> productInfos = new ArrayList<>();
                    // One unparsable entry fails the whole fetch rather than being skipped.
                    for (String thisResponse : skuDetails.getStringArrayList("DETAILS_LIST")) {
                        try {
                            SkuDetails d = new SkuDetails(IabHelper.ITEM_TYPE, thisResponse);
                            productInfos.add(new ProductInfo(d.getSku(), d.getPrice(),
                                    d.getTitle(), d.getDescription(), d.getPriceCurrencyCode(), d.getPriceAmountMicros()));
                        } catch (JSONException e) {
                            AimingLinkLogger.error("LinkLib",
                                    "Error occur", e);
                            errorMessage = e.getMessage();
                            return null;
                        }
                    }
                    return productInfos;
                } else {
                    errorMessage = "getSkuDetails does not contain RESPONSE_GET_SKU_DETAILS_LIST key";
                    AimingLinkLogger.info("linklib", errorMessage);
                    return null;
                }
            }

            protected void onPostExecute(List<ProductInfo> productInfos) {
                if (productInfos == null) {
                    listener.onFailure(errorMessage);
                } else {
                    listener.onSuccess(productInfos);
                }
            }
        };
        // doInBackground runs off the main thread, and onPostExecute calls the listener back on
        // the main thread.
        task.execute();
    }

    /**
     * Returns true only when the helper exists and recognises the result. Any other result is left
     * for the caller to handle.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        AimingLinkLogger.info("linklib", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (iabHelper != null && iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            AimingLinkLogger.info("linklib", "onActivityResult handled by IABUtil.");
            return true;
        }
        return false;
    }

    /**
     * onRestoreBegin fires before the query starts, and iabHelper must already exist from
     * startSetup.
     */
    public void restore() {
        if (state != PurchaseState.NONE) {
            reportConflict(PurchaseState.RESTORING);
        } else {
            AimingLinkLogger.info("LinkLib", "Setup successful. Querying inventory.");
            buyListener.onRestoreBegin();
            state = PurchaseState.RESTORING;
            iabHelper.queryInventoryAsync(inventoryListener);
        }
    }

    /**
     * Nulling iabHelper is what makes the store listeners return early, so flows in progress end
     * without a report and without resetting state.
     */
    public void dispose() {
        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
        }
    }

    /**
     * One tracked purchase. It is completed once the Link server has answered and consumable only
     * if that answer was a success; message and provisioned come from the success reply and stay
     * null and false otherwise.
     */
    class PurchaseRecord {
        private Purchase purchase;
        private boolean completed;
        private String message;
        private boolean provisioned;
        private boolean consumable;

        public PurchaseRecord(Purchase purchase, boolean completed, boolean consumable) {
            this.completed = completed;
            this.consumable = consumable;
            this.purchase = purchase;
        }

        public PurchaseRecord(final Purchase purchase, boolean completed, boolean consumable, String message, boolean provisioned) {
            this.purchase = purchase;
            this.message = message;
            this.provisioned = provisioned;
            this.consumable = consumable;
            this.completed = completed;
        }

        public String getMessage() {
            return this.message;
        }
        public boolean isProvisioned() { return provisioned; }
        public boolean isConsumable() { return consumable; }
        public Purchase getPurchase() {
            return purchase;
        }
        public boolean isCompleted() { return completed; }
    }

    enum PurchaseState {
        NONE,
        PURCHASING,
        RESTORING,
    }

    /**
     * Links requestPurchaseOrders to its two callers, purchaseFinishedListener and
     * handleInventory. In both outcomes each caller updates the record and then calls
     * consumePending.
     */
    private interface PurchaseCallback {
        void onPurchaseSucceeded(Purchase purchase, String gameInfo, boolean gameServerDeliverResult);
        void onPurchaseFailed(Purchase purchase, AimingLinkPurchase.BuyResult buyResult, String message);
    }
}
