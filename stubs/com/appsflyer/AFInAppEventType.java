package com.appsflyer;

/** Stand-in for the AppsFlyer SDK's event names (see AppsFlyerLib): the stand-in's own values. */
public class AFInAppEventType {
    /**
     * Unlike the SDK, whose names carry an af_ prefix.
     */
    public static final String PURCHASE = "purchase";
    public static final String INITIATED_CHECKOUT = "initiated_checkout";
}
