package com.appsflyer;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the AppsFlyer SDK (an attribution service, not rebuilt here), with just what the SDK's
 * AppsFlyer class reaches by reflection. It records what it is given; with no AppsFlyer server to ask,
 * a validation answers the registered listeners with a failure.
 */
public class AppsFlyerLib {

    private static final AppsFlyerLib _instance = new AppsFlyerLib();

    /** Each tracked event: the context, the event name and its values. */
    public final List<List<Object>> events = new ArrayList<List<Object>>();
    /** Each validation: the context, the five strings and the additional parameters. */
    public final List<List<Object>> validations = new ArrayList<List<Object>>();
    public final List<AppsFlyerInAppPurchaseValidatorListener> listeners = new ArrayList<AppsFlyerInAppPurchaseValidatorListener>();

    public static AppsFlyerLib getInstance() {
        return _instance;
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        events.add(Arrays.<Object>asList(context, eventName, eventValues));
    }

    public void registerValidatorListener(Context context, AppsFlyerInAppPurchaseValidatorListener listener) {
        listeners.add(listener);
    }

    public void validateAndTrackInAppPurchase(Context context, String publicKey, String signature, String purchaseData,
            String price, String currency, Map<String, String> additionalParameters) {
        validations.add(Arrays.<Object>asList(context, publicKey, signature, purchaseData, price, currency, additionalParameters));
        for (AppsFlyerInAppPurchaseValidatorListener listener : listeners) {
            listener.onValidateInAppFailure("no AppsFlyer server to validate the purchase");
        }
    }
}
