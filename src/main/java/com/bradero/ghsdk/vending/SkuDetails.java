/*
 * Parses the details JSON once, in the constructor, into final fields. Invalid JSON throws
 * JSONException. Each missing string key becomes the empty string through optString, and a missing
 * price in micros becomes 0 through optLong.
 */
package com.bradero.ghsdk.vending;

import org.json.JSONException;
import org.json.JSONObject;

// A product's details as the billing service describes them in its details JSON
public class SkuDetails {

    private final String _sku;
    private final String _type;
    private final String _title;
    private final String _description;
    private final String _price;
    private final long _priceAmountMicros;
    private final String _priceCurrencyCode;

    public SkuDetails(String itemType, String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        _sku = object.optString("productId");
        // When the JSON has no "type" key, the type given by the caller is used: the item type
        // that the query was made for.
        _type = object.optString("type", itemType);
        _title = object.optString("title");
        _description = object.optString("description");
        _price = object.optString("price");
        // The price in millionths of the currency unit, so 1990000 means 1.99.
        _priceAmountMicros = object.optLong("price_amount_micros");
        _priceCurrencyCode = object.optString("price_currency_code");
    }

    public String getSku() {
        return _sku;
    }

    public String getType() {
        return _type;
    }

    public String getTitle() {
        return _title;
    }

    public String getDescription() {
        return _description;
    }

    public String getPrice() {
        return _price;
    }

    public long getPriceAmountMicros() {
        return _priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return _priceCurrencyCode;
    }
}
