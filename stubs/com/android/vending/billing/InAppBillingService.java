// Stand-in for the app store's billing service: it answers unpaid, and only a test's own call (pay, own) makes a purchase owned.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class InAppBillingService extends IInAppBillingService.Stub {
    private static final String ACTION_BUY = "com.android.vending.billing.InAppBillingService.BUY";

    private final Context context;
    private final Map<String, String> products;
    // purchase token -> {purchase JSON, signature}
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
    private String shownSku;
    private String shownPayload;
    private String[] paid;

    /**
     * products maps each sku the store sells to its SkuDetails JSON.
     */
    public InAppBillingService(Context context, Map<String, String> products) {
        this.context = context;
        this.products = products;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // apiVersion is ignored here; Google Play's service answers according to the API version
        // and also supports "subs", which gives 3 in this stub.
        return "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (products.containsKey(sku)) {
                details.add(products.get(sku));
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        // There is no already-owned check: this always answers 0, where Google Play answers 7 for
        // an item that is still owned.
        shownSku = sku;
        shownPayload = developerPayload;
        paid = null;
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, new Intent(ACTION_BUY),
                PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] purchase : owned.values()) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }

    /**
     * The test pays for the purchase being shown, signing it with the test's own key.
     */
    public synchronized void pay(PrivateKey key) {
        paid = addOwned(shownSku, shownPayload, key);
    }

    public synchronized void own(String sku, String developerPayload, PrivateKey key) {
        addOwned(sku, developerPayload, key);
    }

    /**
     * The data the purchase screen hands back, delivered with Activity.RESULT_OK.
     */
    public synchronized Intent buyResult() {
        Intent data = new Intent();
        if (paid == null) {
            data.putExtra("RESPONSE_CODE", 1);
        } else {
            data.putExtra("RESPONSE_CODE", 0);
            data.putExtra("INAPP_PURCHASE_DATA", paid[0]);
            data.putExtra("INAPP_DATA_SIGNATURE", paid[1]);
        }
        return data;
    }

    private String[] addOwned(String sku, String developerPayload, PrivateKey key) {
        String token = UUID.randomUUID().toString();
        try {
            JSONObject o = new JSONObject();
            o.put("orderId", UUID.randomUUID().toString());
            o.put("packageName", context.getPackageName());
            o.put("productId", sku);
            o.put("purchaseTime", System.currentTimeMillis());
            o.put("purchaseState", 0);
            o.put("developerPayload", developerPayload);
            o.put("purchaseToken", token);
            String json = o.toString();
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(key);
            signer.update(json.getBytes(StandardCharsets.UTF_8));
            String[] purchase = {json, Base64.encodeToString(signer.sign(), Base64.NO_WRAP)};
            owned.put(token, purchase);
            return purchase;
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot sign purchase", e);
        }
    }
}
