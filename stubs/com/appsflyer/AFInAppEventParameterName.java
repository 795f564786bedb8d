package com.appsflyer;

/** Stand-in for the AppsFlyer SDK's event parameter names (see AppsFlyerLib): the stand-in's own values. */
public class AFInAppEventParameterName {
    /**
     * Unlike the SDK, whose names carry an af_ prefix.
     */
    public static final String CONTENT_ID = "content_id";
    public static final String CONTENT_TYPE = "content_type";
    public static final String PRICE = "price";
    public static final String REVENUE = "revenue";
    public static final String CURRENCY = "currency";
}
