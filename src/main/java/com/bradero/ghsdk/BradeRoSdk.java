/*
 * Public entry point that ties the SDK to the host activity. It loads the native library, stores
 * the activity, starts reachability and, when an API key is given, in-app purchases. It also
 * forwards the activity's result and destroy events.
 */
package com.bradero.ghsdk;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

public class BradeRoSdk {
    public static void sdkInitialize(final Activity activity, final String apiKey) {
        BradeRoSdkLib.initialize();
        Util.setMainActivity(activity);
        Reachability.instance().initialize();
        // A null or empty apiKey skips only the in-app purchase setup. Everything else still
        // initializes.
        if (apiKey != null && !apiKey.isEmpty()){
            InAppPurchase.instance().initialize(activity, apiKey);
        }
    }
    public static void sdkInitialize(final Activity activity, final String apiKey, Types.GlobalIdListener cb) {
        // The listener is set before initialization runs, so it is already in place during setup.
        GlobalIdNotifier.instance().setGlobalIdListener(cb);
        sdkInitialize(activity, apiKey);
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data){
        return InAppPurchase.instance().onActivityResult(requestCode, resultCode, data);
    }

    public static void onActivityDestroy(){
        InAppPurchase.instance().onActivityDestroy();
        Reachability.instance().onActivityDestroy();
    }

    public static void enableDebugMode(View mainView) {
        DevMode.enable(mainView);
    }
}
