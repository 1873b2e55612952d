package com.norlanex.link.purchase.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The purchases the store reports as owned, each with a verified signature.
 */
public class Inventory {
    private final List<Purchase> purchases = new ArrayList<Purchase>();

    void addPurchase(Purchase purchase) {
        purchases.add(purchase);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(purchases);
    }
}
