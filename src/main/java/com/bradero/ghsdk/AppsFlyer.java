/*
 * Reports purchase validation, checkout, purchase, backend-error and custom events to the
 * AppsFlyer library using reflection only, so this code compiles and runs whether or not that
 * library is present. Each public method loads the class named by _className, gets its singleton
 * through getInstance, looks up the method and the event and parameter constants it needs, then
 * invokes it. Any failure, such as a missing class, method or field, is caught and logged and is
 * never thrown to the caller. validateAndTrackInAppPurchase first registers a proxy listener that
 * only logs the validation result. _className is static state read by every call.
 */
package com.bradero.ghsdk;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

class AppsFlyer {

    private static final String _tag = "appsflyer";
    /**
     * Set to true only after registerValidatorListener succeeds, so a failed registration is tried
     * again on the next validation call.
     */
    private static boolean _listenerRegistered = false;
    /**
     * Resolved with Class.forName on every call, so changing it through the setter retargets all
     * later calls.
     */
    private static String _className = "com.appsflyer.AppsFlyerLib";

    public static String getAppsFlyerLibClassName() {
        Logger.error(_tag, "getAppsFlyerLibClassName: this function is intended to be called only when testing");
        return _className;
    }

    /**
     * Takes effect on the next call of any method here. It does not reset _listenerRegistered, so
     * a listener already registered on the earlier class is not registered again on the new one.
     */
    public static void setAppsFlyerLibClassName(final String libClassName) {
        Logger.error(_tag, "setAppsFlyerLibClassName: this function is intended to be called only when testing");
        _className = libClassName;
    }

    public static  void validateAndTrackInAppPurchase(Context context, String publicKey, String signature,
                                                      String purchaseData, String price, String currency) {
        // The listener is registered before validation so that this validation's result can be
        // reported. Registration catches its own exceptions, so a failed registration does not
        // stop the validation call.
        _registerValidationListener();
        try {
            Class<?> clazz = Class.forName(_className);
            if (clazz != null) {
                Object instance = clazz.getMethod("getInstance").invoke(null);

                // Newer AppsFlyer libraries take a Map, older ones a HashMap
                Method method = null;
                // getMethod throws NoSuchMethodException rather than returning null. Catching it
                // here leaves method null, so the HashMap signature is tried next.
                try {
                    method = clazz.getMethod("validateAndTrackInAppPurchase", Context.class, String.class, String.class,
                            String.class, String.class, String.class, Map.class);
                } catch (Exception e) {
                    Logger.warn(_tag, "validateAndTrackInAppPurchase: could not get the current method's signature (version >= 4.8.8). Now trying with previous method's signature");
                }
                // If the HashMap signature is also absent, this getMethod throws and the outer
                // catch logs the exception.
                if (method == null) {
                    method =  clazz.getMethod("validateAndTrackInAppPurchase", Context.class, String.class, String.class,
                            String.class, String.class, String.class, HashMap.class);
                }
                // The trailing null is passed for the Map or HashMap parameter, so no additional
                // parameters are sent.
                method.invoke(instance, context, publicKey, signature, purchaseData, price, currency, null);

                Logger.info(_tag, "validateAndTrackInAppPurchase method invoked: purchaseData=" + purchaseData +
                        ", signature=" + signature + ", price=" + price + ", currency=" + currency);
            }
        }
        catch (Exception e) {
            Logger.error(_tag, e);
        }
    }

    /**
     * Builds a map whose keys are the string values of the library's CONTENT_ID, PRICE and
     * CURRENCY constants. It sends that map as the INITIATED_CHECKOUT event, with the main
     * activity as the Context.
     */
    public static void trackInitiatedCheckout(String contentId, double price, String currency) {
        try {
            Class<?> clazz = Class.forName(_className);
            Class<?> clazzEvent = Class.forName("com.appsflyer.AFInAppEventType");
            Class<?> clazzEventParameter = Class.forName("com.appsflyer.AFInAppEventParameterName");
            if (clazz != null && clazzEvent != null && clazzEventParameter != null) {
                Object instance = clazz.getMethod("getInstance").invoke(null);
                // getField throws NoSuchFieldException when a constant is missing, so a missing
                // constant ends in the catch block and nothing is sent.
                Field eventField = clazzEvent.getField("INITIATED_CHECKOUT");
                Field contentIdField = clazzEventParameter.getField("CONTENT_ID");
                Field priceField = clazzEventParameter.getField("PRICE");
                Field currencyField = clazzEventParameter.getField("CURRENCY");
                Method trackEvent = clazz.getMethod("trackEvent", Context.class, String.class, Map.class);
                if(trackEvent!=null && eventField!=null && contentIdField!=null) {
                    Map<String, Object> data = new HashMap<>();
                    // get(null) reads the static field's value, and the key string itself comes
                    // from the library.
                    data.put((String) contentIdField.get(null), contentId);
                    // The double is autoboxed to a Double value in the map.
                    data.put((String) priceField.get(null), price);
                    data.put((String)currencyField.get(null), currency);
                    trackEvent.invoke(instance, Util.getMainActivity(), eventField.get(null), data);

                    Logger.info(_tag, "trackInitiatedCheckout method invoked: product=" + contentId +
                            ", price=" + Float.toString((float)price) +
                            ", currency=" + currency);
                }
            }
        } catch (Exception e) {
            Logger.error(_tag, e);
        }
    }

    /**
     * Follows the same pattern as trackInitiatedCheckout, using the PURCHASE event and the
     * REVENUE, CURRENCY and CONTENT_TYPE keys. It logs nothing on success.
     */
    public static void trackPurchase(String contentId, double revenue, String currency, String contentType) {
        try {
            Class<?> clazz = Class.forName(_className);
            Class<?> clazzEvent = Class.forName("com.appsflyer.AFInAppEventType");
            Class<?> clazzEventParameter = Class.forName("com.appsflyer.AFInAppEventParameterName");
            if(clazz!=null && clazzEvent!=null && clazzEventParameter!=null){
                Object instance = clazz.getMethod("getInstance").invoke(null);
                Field eventField = clazzEvent.getField("PURCHASE");
                Field contentIdField = clazzEventParameter.getField("CONTENT_ID");
                Field revenueField = clazzEventParameter.getField("REVENUE");
                Field contentTypeField = clazzEventParameter.getField("CONTENT_TYPE");
                Field currencyField = clazzEventParameter.getField("CURRENCY");
                Method trackEvent = clazz.getMethod("trackEvent", Context.class, String.class, Map.class);

                if(trackEvent!=null && eventField!=null && contentIdField!=null && revenueField!=null
                        && contentTypeField!=null && currencyField!=null){
                    Map<String, Object> data = new HashMap<>();
                    data.put((String)contentIdField.get(null), contentId);
                    data.put((String)revenueField.get(null), revenue);
                    data.put((String)currencyField.get(null), currency);
                    data.put((String)contentTypeField.get(null), contentType);
                    trackEvent.invoke(instance, Util.getMainActivity(), eventField.get(null), data);
                }
            }
        }
        catch(Exception e){
            Logger.error(_tag, e);
        }
    }

    /**
     * Sends a custom event named ghsdk_backend_error. Its keys are literal strings rather than
     * library constants, and the int and long arguments are stored as Integer and Long values.
     */
    public static void trackBackendError(String module, String url, String last_error, int last_http_code,
                                         int next_retry_number, long next_retry_wait_ms) {
        try{
            Class<?> clazz = Class.forName(_className);
            if(clazz==null){
                return;
            }
            Object instance = clazz.getMethod("getInstance").invoke(null);
            // If getInstance returns null, the method returns without sending or logging anything.
            if(instance==null){
                return;
            }
            Method trackEvent = clazz.getMethod("trackEvent", Context.class, String.class, Map.class);

            Map<String, Object> data = new HashMap<>();
            data.put("module", module);
            data.put("url", url);
            data.put("last_error", last_error);
            data.put("last_http_code", last_http_code);
            data.put("next_retry_number", next_retry_number);
            data.put("next_retry_wait_ms", next_retry_wait_ms);

            trackEvent.invoke(instance, Util.getMainActivity(), "ghsdk_backend_error", data);

            Logger.info(_tag, "trackBackendError method invoked: module=" + module +
                    ", url=" + url +
                    ", last_error=" + last_error +
                    ", last_http_code=" + last_http_code +
                    ", next_retry_number=" + next_retry_number +
                    ", next_retry_wait_ms=" + next_retry_wait_ms);
        }
        catch(Exception e){
            Logger.error(_tag, e);
        }
    }

    /**
     * Passes the caller's event name and map to the library without changes. The log line prints
     * the map through its toString.
     */
    public static void trackEvent(String eventName, Map<String, Object> eventValues) {
        try {
            Class<?> clazz = Class.forName(_className);
            if(clazz != null) {
                Object instance = clazz.getMethod("getInstance").invoke(null);
                Method trackEvent = clazz.getMethod("trackEvent", Context.class, String.class, Map.class);

                if(trackEvent != null) {
                    trackEvent.invoke(instance, Util.getMainActivity(), eventName, eventValues);
                    Logger.info(_tag, "trackEvent: " + eventName + " - data: " + eventValues);
                }
            }
        }
        catch(Exception e){
            Logger.error(_tag, e);
        }
    }

    /**
     * The library's listener interface cannot be named at compile time, so a
     * java.lang.reflect.Proxy implements it at runtime. The proxy is then handed to
     * registerValidatorListener together with the main activity.
     */
    private static void _registerValidationListener() {
        if(!_listenerRegistered) {
            try {
                Class<?> clazz = Class.forName(_className);
                Class<?> clazzListener = Class.forName("com.appsflyer.AppsFlyerInAppPurchaseValidatorListener");
                if (clazz != null && clazzListener != null) {
                    Object instance = clazz.getMethod("getInstance").invoke(null);
                    Method registerValidatorListener = clazz.getMethod("registerValidatorListener", Context.class, clazzListener);
                    // Defining the proxy in the interface's own class loader makes it assignable
                    // to the parameter type found through reflection.
                    Object listener = Proxy.newProxyInstance(
                            clazzListener.getClassLoader(),
                            new Class[] { clazzListener },
                            new AppsFlyerInAppPurchaseValidatorListenerWrapper());
                    registerValidatorListener.invoke(instance, Util.getMainActivity(), listener);

                    _listenerRegistered = true;
                }
            } catch (Exception e) {
                Logger.error(_tag, e);
            }
        }
    }

    /**
     * Every call made on the proxy arrives here. Only the two callback names are acted on, and
     * every method call, recognised or not, returns null.
     */
    private static class AppsFlyerInAppPurchaseValidatorListenerWrapper implements InvocationHandler {

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getName().equals("onValidateInApp")) {
                Logger.info(_tag, "validateAndTrackInAppPurchase succeeded");
            }
            else if (method.getName().equals("onValidateInAppFailure")) {
                // The failure text is taken from the first argument only when that argument is a
                // String. Otherwise an empty message is logged.
                String errorMessage = "";
                if (args != null && args[0] != null && args[0] instanceof String) {
                    errorMessage = (String)args[0];
                }

                Logger.warn(_tag, "validateAndTrackInAppPurchase error: " + errorMessage);
            }

            return null;
        }
    }
}
