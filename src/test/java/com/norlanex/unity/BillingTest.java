package com.norlanex.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.android.vending.billing.InAppBillingService;
import com.norlanex.link.purchase.AimingLinkPurchase;
import com.norlanex.link.purchase.AimingLinkPurchase.BuyResult;
import com.norlanex.link.purchase.model.ProductInfo;
import com.norlanex.link.purchase.util.Purchase;

import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class BillingTest extends LinkHostTestBase {
    /**
     * Event log shared by the listener and the tests; entries are compared in order, so a missing,
     * extra or reordered callback fails the test.
     */
    final List<String> ev = new ArrayList<>();
    final AimingLinkPurchase.BuyListener listener = new AimingLinkPurchase.BuyListener() {
        public void onInitializeSuccess() { ev.add("init"); }
        public void onInitializeFailure(String m) { ev.add("initFailure"); }
        // For example, a paid gem bought with buyProduct(activity, "gem", "buy-gem") logs "gem
        // buy-gem false".
        public void onBuySuccess(String sku, String id, boolean restored) { ev.add(sku + " " + id + " " + restored); }
        public void onBuyFailure(BuyResult r, String m) { ev.add(r.name()); }
        public void onRestoreBegin() {}
        public void onRestoreFinished(BuyResult r, String m, List<Purchase> done, List<Purchase> kept) {
            // Only the result and the size of the first list are logged, so restoring one purchase
            // logs "RESTORE_FINISHED 1".
            ev.add(r + " " + done.size());
        }
    };

    /**
     * SkuDetails JSON for a whole-dollar price: usd 2 gives price "$2.00" and, by appending six
     * zeros, price_amount_micros 2000000.
     */
    static String details(String id, int usd) {
        return "{\"productId\":\"" + id + "\",\"type\":\"inapp\",\"price\":\"$" + usd
                + ".00\",\"price_amount_micros\":" + usd + "000000,\"price_currency_code\":\"USD\",\"title\":\""
                + id + " title\",\"description\":\"" + id + " text\"}";
    }

    /**
     * Must run before initialize, because this is what lets the billing bind intent reach a
     * service; the returned stub is the one the library then talks to.
     */
    InAppBillingService store() {
        Map<String, String> products = new HashMap<>();
        products.put("gem", details("gem", 1));
        products.put("coin", details("coin", 2));
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        // Without this entry the package manager resolves no service for the bind intent.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        InAppBillingService s = new InAppBillingService(app, products);
        // Robolectric hands s as the bound binder to whatever binds with this intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", info.serviceInfo.name), s);
        return s;
    }

    /** A store, a link auth token and an initialized purchase manager. */
    InAppBillingService ready() throws Exception {
        InAppBillingService s = store();
        requestToken();
        AimingLinkPurchase.initialize(activity, listener);
        await("init");
        return s;
    }

    /**
     * A second activity from its own controller, so it is neither initialized nor destroyed along
     * with the base activity.
     */
    static CustomUnityPlayerActivity fresh() {
        return Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup().get();
    }

    void await(String... expected) throws Exception {
        // Waits only for the count; the equality check that follows also fails on any extra event
        // that arrived in the meantime.
        waitFor(() -> ev.size() >= expected.length);
        assertEquals(Arrays.asList(expected), ev);
    }

    /** Buys sku (link buy id "buy-" + sku) until the store's screen is shown. */
    void buy(String sku) throws Exception {
        // The last IntentSender request before buying, compared by identity, so the wait ends once
        // the store's buy PendingIntent has been started.
        Object last = shadowOf(activity).getLastIntentSenderRequest();
        AimingLinkPurchase.buyProduct(activity, sku, "buy-" + sku);
        waitFor(() -> shadowOf(activity).getLastIntentSenderRequest() != last);
    }

    void answer(InAppBillingService s) {
        // Hands the store's reply to the activity under request code 10001 with RESULT_OK; an
        // unpaid buy carries RESPONSE_CODE 1.
        activity.onActivityResult(10001, Activity.RESULT_OK, s.buyResult());
    }

    int owned(InAppBillingService s) {
        // Purchases the stub still holds; consuming removes a purchase, so 0 means every paid one
        // was consumed.
        return s.getPurchases(3, activity.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST").size();
    }

    @Test
    public void initializeSucceedsOnlyWithTheStore() throws Exception {
        // No store is registered yet, so this first initialize reports initFailure; the second, on
        // a fresh activity after store(), reports init.
        AimingLinkPurchase.initialize(activity, listener);
        store();
        AimingLinkPurchase.initialize(fresh(), listener);
        await("initFailure", "init");
    }

    @Test
    public void fetchStoreProductsLeavesOutUnknownIds() throws Exception {
        store();
        AimingLinkPurchase.initialize(activity, listener);
        await("init");
        // "none" is not among the store's products and is dropped; the others come back in request
        // order, e.g. gem as "$1.00" with 1000000 micros.
        AimingLinkPurchase.fetchStoreProducts(activity, Arrays.asList("gem", "none", "coin"),
                new AimingLinkPurchase.FetchProductsListener() {
                    public void onSuccess(List<ProductInfo> ps) {
                        for (ProductInfo p : ps) {
                            ev.add(p.getProductId() + " " + p.getPrice() + " " + p.getTitle() + " " + p.getDescription()
                                    + " " + p.getPriceCurrencyCode() + " " + p.getPriceAmountMicros());
                        }
                    }

                    public void onFailure(String m) { ev.add(m); }
                });
        await("init", "gem $1.00 gem title gem text USD 1000000", "coin $2.00 coin title coin text USD 2000000");
    }

    @Test
    public void buyProductChecksThePaidOrderAndConsumesIt() throws Exception {
        InAppBillingService s = ready();
        buy("gem");
        // Signed with the private half of the key set as Base64PublicKey, so the signature check
        // passes and the purchase is consumed.
        s.pay(STORE_KEYS.getPrivate());
        answer(s);
        await("init", "gem buy-gem false");
        assertEquals(0, owned(s));
    }

    @Test
    public void buyProductFailsUnpaidOrBadlySignedAndRefusesASecondBuy() throws Exception {
        InAppBillingService s = ready();
        buy("gem");
        // Asked while the gem screen is still open, this is refused with ERROR_PROCESS_CONFLICTED
        // before any answer arrives.
        AimingLinkPurchase.buyProduct(activity, "coin", "buy-coin");
        // Nothing was paid, so the result carries RESPONSE_CODE 1 and the buy fails.
        answer(s);
        // A new buy is accepted after the failure, and the stub's getBuyIntent clears any earlier
        // payment.
        buy("gem");
        // This key does not match the configured public key, so the buy fails; the purchase is not
        // consumed and stays owned, hence the count of 1.
        s.pay(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
        answer(s);
        await("init", "ERROR_PROCESS_CONFLICTED", "ERROR_GOOGLE_PURCHASE_FAILURE", "ERROR_GOOGLE_PURCHASE_FAILURE");
        assertEquals(1, owned(s));
    }

    @Test
    public void buyProductThrowsWithoutATokenOrInitialize() throws Exception {
        // Initialized but without a token, then with a token but on an activity that was never
        // initialized; both calls throw at once.
        AimingLinkPurchase.initialize(activity, listener);
        assertThrows(IllegalStateException.class, () -> AimingLinkPurchase.buyProduct(activity, "gem", "b"));
        requestToken();
        Activity a = fresh();
        assertThrows(IllegalStateException.class, () -> AimingLinkPurchase.buyProduct(a, "gem", "b"));
    }

    @Test
    public void onDestroyStopsTakingTheStoresResult() throws Exception {
        InAppBillingService s = ready();
        buy("gem");
        s.pay(STORE_KEYS.getPrivate());
        // Once destroyed before the paid result arrives, the activity no longer claims request
        // 10001.
        controller.destroy();
        assertFalse(AimingLinkPurchase.onActivityResult(activity, 10001, Activity.RESULT_OK, s.buyResult()));
    }

    @Test
    public void restoreProductsSendsAndConsumesOwnedPurchases() throws Exception {
        InAppBillingService s = ready();
        AimingLinkPurchase.restoreProducts(activity);
        // Nothing is owned yet, so there is nothing to restore.
        await("init", "ERROR_NO_NEED_TO_RESTORE 0");
        buy("gem");
        s.pay(STORE_KEYS.getPrivate());
        // The paid gem is never answered, so it stays owned in the store for the next activity to
        // restore.
        controller.destroy();
        Activity a = fresh();
        AimingLinkPurchase.initialize(a, listener);
        await("init", "ERROR_NO_NEED_TO_RESTORE 0", "init");
        // The owned gem is reported through onBuySuccess with its payload; the restore then ends
        // with one purchase, and the store is left empty.
        AimingLinkPurchase.restoreProducts(a);
        await("init", "ERROR_NO_NEED_TO_RESTORE 0", "init", "gem buy-gem false", "RESTORE_FINISHED 1");
        assertEquals(0, owned(s));
    }

    @Test
    public void forceConsumePurchasedItemConsumesEachOwnedPurchase() throws Exception {
        InAppBillingService s = store();
        // LinkUtility is used without calling initialize; its callback logs the sku and the result
        // as one entry.
        LinkUtility u = new LinkUtility(activity, (sku, r) -> ev.add(sku + " " + r));
        // Idles the main looper once, so work queued by the constructor runs before consuming.
        waitFor(() -> true);
        u.forceConsumePurchasedItem();
        await("no consume item no consume item");
        s.own("gem", "p1", STORE_KEYS.getPrivate());
        s.own("coin", "p2", STORE_KEYS.getPrivate());
        // Both purchases are consumed in the order the stub added them, so gem comes before coin.
        u.forceConsumePurchasedItem();
        await("no consume item no consume item", "gem consume success", "coin consume success");
        assertEquals(0, owned(s));
    }
}
