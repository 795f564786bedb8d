/*
 * Builds the example activity with a launch intent holding a key and runs it to the resumed state.
 * Before that it sets up billing with one in-app product, "gold". It then calls the SDK's JNI
 * entry points by reflection, as the native core would, and prints the title, the recorded native
 * reachability calls and the product answer. Nothing is asserted: the output is for reading.
 */
package com.bradero.sample;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;
import com.bradero.ghsdk.ShadowBradeRoSdkLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Starts the example game under Robolectric, with the stand-ins of stubs/ for the native core and for
 * Play billing, and plays a few of the core's calls: mvn test -Dtest=SampleGameRun
 */
@RunWith(RobolectricTestRunner.class)
public class SampleGameRun {

    @Test
    public void run() throws Exception {
        // Billing must be installed before the activity starts, since onCreate initializes the SDK
        // and that can reach the billing service at once.
        new BillingServiceStandIn().install(RuntimeEnvironment.getApplication())
                .addProduct("gold", "inapp", "Gold", "A bag of gold", 1990000, "EUR");
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), SampleGameActivity.class)
                .putExtra(SampleGameActivity.EXTRA_API_KEY, "sample-key");
        ActivityController<SampleGameActivity> game = Robolectric.buildActivity(SampleGameActivity.class, launch).setup();
        // Runs the work that setup posted to the main thread, so the SDK is fully started before
        // the calls below.
        shadowOf(Looper.getMainLooper()).idle();

        // The class is named as a string, so the call goes through reflection to the static method
        // the native side would call with a new global id.
        ReflectionHelpers.callStaticMethod(Class.forName("com.bradero.ghsdk.GlobalIdNotifier"), "_refreshFromJni",
                ClassParameter.from(String.class, "sample-global-id"));
        // The product query takes a JSON array of skus, here only "gold", and gives back a string.
        String products = ReflectionHelpers.callStaticMethod(Class.forName("com.bradero.ghsdk.InAppPurchase"),
                "_getProductInformationFromJNI", ClassParameter.from(String.class, "[\"gold\"]"));

        System.out.println("Title: " + game.get().getTitle());
        // The shadow records native calls by name; this prints the arguments of every
        // ReachabilityUpdateStatus call made so far.
        System.out.println("Network status sent to the core: " + ShadowBradeRoSdkLib.calls("ReachabilityUpdateStatus"));
        System.out.println("Product information: " + products);
        // Destroying the activity runs onDestroy, which reports the destroy to the SDK.
        game.destroy();
    }
}
