package com.bradero.ghsdk.vending;

import org.json.JSONException;
import org.json.JSONObject;

// A purchase as the billing service describes it in its purchase JSON
public class Purchase {

    private final String _sku;
    private final String _token;

    public Purchase(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        // Invalid JSON throws. A missing field gives "", so sku and token are never null.
        _sku = object.optString("productId");
        _token = object.optString("purchaseToken");
    }

    public String getSku() {
        return _sku;
    }

    public String getToken() {
        return _token;
    }
}
