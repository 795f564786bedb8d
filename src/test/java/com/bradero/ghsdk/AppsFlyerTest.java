/*
 * Tests the AppsFlyer wrapper against an AppsFlyerLib whose lists record the events, validations
 * and listeners it receives. ShadowBradeRoSdkLib records native calls, including log lines. setUp
 * gives each test a fresh main activity and clears every record. One test also initializes the SDK
 * with billing to check the checkout event on a purchase. Each test compares the recorded calls
 * with the exact arguments expected.
 */
package com.bradero.ghsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class AppsFlyerTest extends SdkTestBase {

    /**
     * Every test uses the same library instance, so its lists are cleared in setUp.
     */
    private final AppsFlyerLib _lib = AppsFlyerLib.getInstance();
    private Activity _activity;

    @Before
    public void setUp() {
        _activity = Robolectric.buildActivity(Activity.class).setup().get();
        Util.setMainActivity(_activity);
        // Resets the wrapper's static flag, so each test starts with no validation listener
        // registered. The one-listener test depends on this.
        ReflectionHelpers.setStaticField(AppsFlyer.class, "_listenerRegistered", false);
        // Puts the real class name back, in case a test changed it.
        AppsFlyer.setAppsFlyerLibClassName("com.appsflyer.AppsFlyerLib");
        _lib.events.clear();
        _lib.validations.clear();
        _lib.listeners.clear();
        // Clears the recorded native calls, so logged() counts only this test's lines.
        ShadowBradeRoSdkLib.reset();
    }

    /**
     * Arguments alternate between key and value, so values("level", 3) gives {level=3}. An odd
     * count throws ArrayIndexOutOfBoundsException, and a repeated key keeps its later value.
     */
    private static Map<String, Object> values(Object... keysAndValues) {
        Map<String, Object> values = new HashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            values.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return values;
    }

    private List<List<Object>> event(String name, Object... keysAndValues) {
        // The expected events list: one recorded call holding the main activity, the event name
        // and the values map.
        return Arrays.asList(Arrays.<Object>asList(_activity, name, values(keysAndValues)));
    }

    /**
     * Counts LoggerLog calls whose first argument equals the level and whose third, the text,
     * contains the given words. The tag is not checked. The level is boxed to Integer, so it
     * matches only Integer records.
     */
    private int logged(int level, String text) {
        int n = 0;
        for (List<Object> call : calls("LoggerLog")) {
            if (call.get(0).equals(level) && ((String) call.get(2)).contains(text)) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void tracksEvent() {
        AppsFlyer.trackEvent("level_up", values("level", 3));
        assertEquals(event("level_up", "level", 3), _lib.events);
    }

    @Test
    public void tracksPurchaseAndCheckout() throws Exception {
        // The revenue is a Double, so the recorded value must be 1.99 as a Double for the maps to
        // be equal.
        AppsFlyer.trackPurchase("gold", 1.99, "EUR", "inapp");
        assertEquals(event(AFInAppEventType.PURCHASE, AFInAppEventParameterName.CONTENT_ID, "gold",
                AFInAppEventParameterName.REVENUE, 1.99, AFInAppEventParameterName.CURRENCY, "EUR",
                AFInAppEventParameterName.CONTENT_TYPE, "inapp"), _lib.events);

        _lib.events.clear();
        InAppPurchaseTest.installBilling();
        BradeRoSdk.sdkInitialize(_activity, "key");
        idle();
        // Starting a purchase from the native entry point must return true. It must record
        // INITIATED_CHECKOUT with the price and currency taken from the product's details.
        assertTrue((Boolean) jni(InAppPurchase.class, "_purchaseProductFromJNI", "gold", 7L, 8L));
        assertEquals(event(AFInAppEventType.INITIATED_CHECKOUT, AFInAppEventParameterName.CONTENT_ID, "gold",
                AFInAppEventParameterName.PRICE, 1.99, AFInAppEventParameterName.CURRENCY, "EUR"), _lib.events);
    }

    @Test
    public void tracksBackendError() {
        // Map equality compares boxed types, so 503 must be recorded as an Integer and 1500L as a
        // Long.
        AppsFlyer.trackBackendError("auth", "https://api.example/auth", "timeout", 503, 2, 1500L);
        assertEquals(event("ghsdk_backend_error", "module", "auth", "url", "https://api.example/auth",
                "last_error", "timeout", "last_http_code", 503, "next_retry_number", 2, "next_retry_wait_ms", 1500L),
                _lib.events);
    }

    @Test
    public void validatesWithOneListener() {
        AppsFlyer.validateAndTrackInAppPurchase(_activity, "pk", "sig1", "{\"orderId\":\"1\"}", "1.99", "EUR");
        AppsFlyer.validateAndTrackInAppPurchase(_activity, "pk", "sig2", "{\"orderId\":\"2\"}", "1.99", "EUR");
        // Two validations must register only one listener, while both calls are still recorded in
        // order.
        assertEquals(1, _lib.listeners.size());
        assertEquals(Arrays.asList(Arrays.<Object>asList(_activity, "pk", "sig1", "{\"orderId\":\"1\"}", "1.99", "EUR", null),
                Arrays.<Object>asList(_activity, "pk", "sig2", "{\"orderId\":\"2\"}", "1.99", "EUR", null)), _lib.validations);
        // Each validation is expected to end in one warning that no server validated the purchase,
        // so two in all.
        assertEquals(2, logged(Types.LogLevel.kLogLevelWarn.toInt(),
                "validateAndTrackInAppPurchase error: no AppsFlyer server to validate the purchase"));
    }

    @Test
    public void missingLibraryOnlyLogs() {
        // With a class name that cannot be loaded, the call must not throw. It must record no
        // event and log one error naming the ClassNotFoundException.
        AppsFlyer.setAppsFlyerLibClassName("no.such.Lib");
        AppsFlyer.trackEvent("level_up", values("level", 3));
        AppsFlyer.setAppsFlyerLibClassName("com.appsflyer.AppsFlyerLib");
        assertTrue(_lib.events.isEmpty());
        assertEquals(1, logged(Types.LogLevel.kLogLevelError.toInt(), "ClassNotFoundException: no.such.Lib"));
    }
}
