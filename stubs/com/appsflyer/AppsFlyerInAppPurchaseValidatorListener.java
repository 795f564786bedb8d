package com.appsflyer;

/** Stand-in for the AppsFlyer SDK's validation listener (see AppsFlyerLib). */
public interface AppsFlyerInAppPurchaseValidatorListener {
    void onValidateInApp();

    void onValidateInAppFailure(String error);
}
