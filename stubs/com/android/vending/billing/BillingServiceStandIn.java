package com.android.vending.billing;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Stand-in for Google Play's in-app billing service (v3), which can't be had here. Its caller fills the
 * catalogue and installs it for the bind intent; it answers the five calls of IInAppBillingService from the
 * catalogue and the owned purchases. Its purchase screen answers unpaid (the user cancelled) unless a test's
 * own call has made the next purchase paid; a paid purchase becomes owned, and consuming removes it.
 */
public class BillingServiceStandIn extends IInAppBillingService.Stub {

    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    private final Map<String, JSONObject> _catalogue = new LinkedHashMap<String, JSONObject>();
    private final Map<String, JSONObject> _owned = new LinkedHashMap<String, JSONObject>();
    private String _buying = null;
    private boolean _payNext = false;
    private int _orders = 0;

    /** Makes this the service that binding to Play's billing intent reaches in the application. */
    public BillingServiceStandIn install(Application application) {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        Shadows.shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.android.vending", "InAppBillingService"), this);
        return this;
    }

    public synchronized BillingServiceStandIn addProduct(String sku, String type, String title, String description,
            long priceMicros, String currency) throws JSONException {
        _catalogue.put(sku, new JSONObject().put("productId", sku).put("type", type).put("title", title)
                .put("description", description).put("price_amount_micros", priceMicros).put("price_currency_code", currency)
                .put("price", String.format(Locale.US, "%.2f %s", priceMicros / 1e6, currency)));
        return this;
    }

    /** A test's own call: the next purchase screen answers paid. */
    public synchronized void payNextPurchase() {
        _payNext = true;
    }

    /** A test's own call: the product becomes owned, as after a paid purchase. Returns its purchase JSON. */
    public synchronized String own(String sku) throws JSONException {
        _orders++;
        JSONObject purchase = new JSONObject().put("orderId", "order-" + _orders).put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("purchaseToken", "token-" + _orders);
        _owned.put(sku, purchase);
        return purchase.toString();
    }

    /** What the purchase screen opened by the last buy intent returns to the game's onActivityResult. */
    public synchronized Instrumentation.ActivityResult purchaseScreenResult() throws JSONException {
        String sku = _buying;
        _buying = null;
        if (!_payNext) {
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", USER_CANCELED));
        }
        _payNext = false;
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", OK)
                .putExtra("INAPP_PURCHASE_DATA", own(sku)).putExtra("INAPP_DATA_SIGNATURE", ""));
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? OK : 3;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (_isOfType(sku, type)) {
                details.add(_catalogue.get(sku).toString());
            }
        }
        Bundle bundle = _response(OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!_isOfType(sku, type)) {
            return _response(ITEM_UNAVAILABLE);
        }
        if (_owned.containsKey(sku)) {
            return _response(ITEM_ALREADY_OWNED);
        }
        _buying = sku;
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
        Bundle bundle = _response(OK);
        bundle.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (Map.Entry<String, JSONObject> purchase : _owned.entrySet()) {
            if (_isOfType(purchase.getKey(), type)) {
                skus.add(purchase.getKey());
                data.add(purchase.getValue().toString());
                // Each signature is an empty string here, while Play returns a signature for each
                // purchase's data.
                signatures.add("");
            }
        }
        Bundle bundle = _response(OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Iterator<JSONObject> owned = _owned.values().iterator(); owned.hasNext(); ) {
            if (owned.next().optString("purchaseToken").equals(purchaseToken)) {
                owned.remove();
                return OK;
            }
        }
        return ITEM_NOT_OWNED;
    }

    private boolean _isOfType(String sku, String type) {
        return _catalogue.containsKey(sku) && _catalogue.get(sku).optString("type").equals(type);
    }

    private static Bundle _response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
