/*
 * Keeps purchases and details in two HashMaps keyed by sku. Adding an entry for an existing sku
 * replaces it. The single getters return null for an unknown sku, and the list getters return new
 * lists in no fixed order.
 */
package com.bradero.ghsdk.vending;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// The owned purchases and the product details known to the SDK, by sku
public class Inventory {

    private final Map<String, Purchase> _purchases = new HashMap<String, Purchase>();
    private final Map<String, SkuDetails> _details = new HashMap<String, SkuDetails>();

    public Purchase getPurchase(String sku) {
        return _purchases.get(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return _details.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return _purchases.containsKey(sku);
    }

    public boolean hasDetails(String sku) {
        return _details.containsKey(sku);
    }

    public void addPurchase(Purchase purchase) {
        // Keyed by the purchase's own sku, so a second purchase of the same sku replaces the
        // first.
        _purchases.put(purchase.getSku(), purchase);
    }

    public void addSkuDetails(SkuDetails details) {
        _details.put(details.getSku(), details);
    }

    public void erasePurchase(String sku) {
        _purchases.remove(sku);
    }

    public List<String> getAllOwnedSkus() {
        // A new list, so changing it does not change the inventory.
        return new ArrayList<String>(_purchases.keySet());
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(_purchases.values());
    }
}
