/*
 * Drives InAppPurchase through the entry points the core calls over JNI, against a
 * BillingServiceStandIn installed before each test, and checks the callbacks recorded by
 * ShadowBradeRoSdkLib. Before a phase whose callbacks it inspects, a test clears the recorded
 * calls. The billing helper answers on threads of its own, so the tests wait with idleUntil for a
 * marker callback or log line rather than a single idle(). Purchases follow a fixed order: buy()
 * asks for the buy intent, then deliver() feeds the purchase screen's result back through
 * BradeRoSdk.onActivityResult.
 */
package com.bradero.ghsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;

import com.android.vending.billing.BillingServiceStandIn;
import com.bradero.ghsdk.vending.IabHelper;
import com.bradero.ghsdk.vending.IabResult;
import com.bradero.ghsdk.vending.Inventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class InAppPurchaseTest extends SdkTestBase {

    /**
     * Leading arguments of each gold callback: the handler pair 5 and 6 given to
     * _setInAppPurchaseEventHandlerFromJNI, the sku, the price 1.99 (1990000 micros divided by
     * 1e6), and the currency.
     */
    private static final List<Object> GOLD = Arrays.<Object>asList(5L, 6L, "gold", 1.99, "EUR");
    private Activity _activity;
    private BillingServiceStandIn _billing;

    static BillingServiceStandIn installBilling() throws Exception {
        // The catalogue holds one one-time product and one subscription, with prices in micros:
        // 1990000 is 1.99 EUR.
        return new BillingServiceStandIn().install(RuntimeEnvironment.getApplication())
                .addProduct("gold", "inapp", "Gold", "A bag of gold", 1990000, "EUR")
                .addProduct("vip", "subs", "VIP", "VIP pass", 4990000, "EUR");
    }

    @Before
    public void setUp() throws Exception {
        // Billing is installed before sdkInitialize so that the helper's bind reaches this
        // service. idle() then lets the service connection and setup run on the main looper.
        _activity = Robolectric.buildActivity(Activity.class).setup().get();
        _billing = installBilling();
        BradeRoSdk.sdkInitialize(_activity, "key");
        idle();
    }

    /**
     * Clears the earlier records first, so the returned list holds only the products restored by
     * this entry.
     */
    private List<List<Object>> restore(String entry, Object... args) throws Exception {
        ShadowBradeRoSdkLib.reset();
        jni(InAppPurchase.class, entry, args);
        return awaitRestore();
    }

    /**
     * InAppPurchaseOnRestoreCompleted marks the end of a restore. The product calls are read only
     * after it arrives, so none are missed.
     */
    private List<List<Object>> awaitRestore() throws Exception {
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !calls("InAppPurchaseOnRestoreCompleted").isEmpty();
            }
        });
        return calls("InAppPurchaseOnProductRestored");
    }

    private boolean buy(String sku) throws Exception {
        // The values 7 and 8 come back as the first two arguments of
        // InAppPurchasePurchasedProductCallback. The boolean result says whether the purchase was
        // started.
        return jni(InAppPurchase.class, "_purchaseProductFromJNI", sku, 7L, 8L);
    }

    private boolean deliver() throws Exception {
        Instrumentation.ActivityResult r = _billing.purchaseScreenResult();
        // Returns whether the SDK handled the result. It is false once the SDK has been destroyed
        // (as the refusesBeforeSetupAndAfterDestroy test shows).
        return BradeRoSdk.onActivityResult(InAppPurchase.RC_REQUEST, r.getResultCode(), r.getResultData());
    }

    private static List<Object> with(List<Object> head, Object... tail) {
        // Copies head, so that appending the tail never changes the shared GOLD list.
        List<Object> all = new ArrayList<Object>(head);
        all.addAll(Arrays.asList(tail));
        return all;
    }

    @Test
    public void setupRestoresOwnedPurchases() throws Exception {
        // The restored gold entry ends with the purchase token of the owned purchase.
        String token = new JSONObject(_billing.own("gold")).getString("purchaseToken");
        assertEquals(Arrays.asList(with(GOLD, token)), restore("_setInAppPurchaseEventHandlerFromJNI", 5L, 6L));
        assertEquals(Arrays.asList(Arrays.<Object>asList(5L, 6L)), calls("InAppPurchaseOnRestoreCompleted"));
        assertTrue((Boolean) jni(InAppPurchase.class, "_isReadyFromJNI"));

        // A fresh instance after re-initialization is not ready until a handler is set again.
        // Setting one restores the same owned purchase.
        InAppPurchase._instance = null;
        BradeRoSdk.sdkInitialize(_activity, "key");
        assertFalse((Boolean) jni(InAppPurchase.class, "_isReadyFromJNI"));
        assertEquals(Arrays.asList(with(GOLD, token)), restore("_setInAppPurchaseEventHandlerFromJNI", 5L, 6L));
    }

    @Test
    public void answersProductInformationAndCurrency() throws Exception {
        // On success, error is an empty string. localizedPrice is the service's formatted price
        // string, and price comes from the micros.
        assertEquals("{\"products\":[{\"id\":\"gold\",\"title\":\"Gold\",\"description\":\"A bag of gold\","
                + "\"localizedPrice\":\"1.99 EUR\",\"price\":1.99,\"currencyCode\":\"EUR\"},{\"id\":\"vip\",\"title\":\"VIP\","
                + "\"description\":\"VIP pass\",\"localizedPrice\":\"4.99 EUR\",\"price\":4.99,\"currencyCode\":\"EUR\"}],\"error\":\"\"}",
                jni(InAppPurchase.class, "_getProductInformationFromJNI", "[\"gold\",\"vip\"]"));
        assertEquals("EUR", jni(InAppPurchase.class, "_getStoreCurrencyFromJNI"));
    }

    @Test
    public void purchasesFailUnpaidAndSucceedPaid() throws Exception {
        // This first purchase is not paid: the screen answers "user cancelled", which gives a
        // failure with code 1 and leaves purchasesChanged false.
        restore("_setInAppPurchaseEventHandlerFromJNI", 5L, 6L);
        assertTrue(buy("gold"));
        assertTrue(deliver());
        assertEquals(Arrays.asList(GOLD), calls("InAppPurchaseOnPurchaseStarted"));
        assertEquals(Arrays.asList(with(GOLD, 1)), calls("InAppPurchaseOnPurchaseFailed"));
        assertEquals(Arrays.asList(Arrays.<Object>asList(7L, 8L, false, 1, "User canceled.")),
                calls("InAppPurchasePurchasedProductCallback"));
        assertFalse((Boolean) jni(InAppPurchase.class, "_purchasesChangedFromJNI"));

        ShadowBradeRoSdkLib.reset();
        // A paid purchase succeeds with 0 and "Success", and sets purchasesChanged until it is
        // reset.
        _billing.payNextPurchase();
        assertTrue(buy("gold"));
        assertTrue(deliver());
        assertEquals(Arrays.asList(GOLD), calls("InAppPurchaseOnPurchaseStarted"));
        assertEquals(Arrays.asList(GOLD), calls("InAppPurchaseOnPurchaseSucceeded"));
        assertEquals(Arrays.asList(Arrays.<Object>asList(7L, 8L, true, 0, "Success")),
                calls("InAppPurchasePurchasedProductCallback"));
        assertTrue((Boolean) jni(InAppPurchase.class, "_purchasesChangedFromJNI"));
        jni(InAppPurchase.class, "_resetPurchasesChangedFromJNI");
        assertFalse((Boolean) jni(InAppPurchase.class, "_purchasesChangedFromJNI"));
        // The paid purchase also leads to a restore that lists gold. Records were cleared before
        // this phase, so no restore() call is needed.
        assertEquals("gold", awaitRestore().get(0).get(2));

        ShadowBradeRoSdkLib.reset();
        // Gold is now owned, so the service answers "already owned". buy() still returns true, and
        // the failure with code 7 only arrives after idle().
        assertTrue(buy("gold"));
        idle();
        assertEquals(Arrays.asList(with(GOLD, 7)), calls("InAppPurchaseOnPurchaseFailed"));
        // An sku missing from the catalogue is refused at once, with false.
        assertFalse(buy("nothing"));
    }

    @Test
    public void resetConsumesOwnedPurchases() throws Exception {
        _billing.own("gold");
        assertEquals(1, restore("_setInAppPurchaseEventHandlerFromJNI", 5L, 6L).size());
        // The reset returns no error at once. Consumption finishes later, which the test detects
        // through the "Consume finished" log line.
        assertEquals(Types.ErrorCode.kNoError.toInt(), (int) jni(InAppPurchase.class, "_resetPurchasesFromJNI"));
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return BradeRoSdkLib.LoggerGetLogs("").contains("Consume finished");
            }
        });
        assertTrue(restore("_refreshInventoryFromJNI").isEmpty());
    }

    @Test
    public void refusesBeforeSetupAndAfterDestroy() throws Exception {
        // The purchase starts even before a handler is set. Destroying the SDK then makes the
        // result go unhandled, with no callback, and unbinds the one billing service connection.
        assertTrue(buy("gold"));
        BradeRoSdk.onActivityDestroy();
        assertFalse(deliver());
        assertTrue(calls("InAppPurchasePurchasedProductCallback").isEmpty());
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());

        BradeRoSdk.sdkInitialize(_activity, "key");
        // After re-initialization nothing is restored, because the cancelled purchase never became
        // owned.
        assertTrue(restore("_setInAppPurchaseEventHandlerFromJNI", 5L, 6L).isEmpty());

        int uninitialized = Types.ErrorCode.kUninitialized.toInt();
        // Refresh returns kUninitialized both with no instance and with an instance made by
        // instance() without sdkInitialize.
        InAppPurchase._instance = null;
        assertEquals(uninitialized, (int) jni(InAppPurchase.class, "_refreshInventoryFromJNI"));
        InAppPurchase.instance();
        assertEquals(uninitialized, (int) jni(InAppPurchase.class, "_refreshInventoryFromJNI"));
    }

    @Test
    public void helperRefusesOverlappingWork() throws Exception {
        IabHelper helper = InAppPurchase.instance()._iabHelper;
        try {
            // The helper was already set up in setUp, so a second setup throws.
            helper.startSetup(null);
            fail();
        } catch (IllegalStateException expected) {
        }
        final boolean[] done = {false};
        IabHelper.QueryInventoryFinishedListener listener = new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                done[0] = true;
            }
        };
        helper.queryInventoryAsync(false, null, null, listener);
        try {
            // A second inventory query while the first is still running throws instead of
            // queueing.
            helper.queryInventoryAsync(false, null, null, listener);
            fail();
        } catch (IabHelper.IabAsyncInProgressException expected) {
        }
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return done[0];
            }
        });
        assertTrue(buy("gold"));
        // A result with another request code is not handled and leaves the pending purchase alone,
        // so the real result that follows is still delivered.
        assertFalse(helper.handleActivityResult(InAppPurchase.RC_REQUEST + 1, Activity.RESULT_CANCELED, null));
        assertTrue(deliver());
    }
}
