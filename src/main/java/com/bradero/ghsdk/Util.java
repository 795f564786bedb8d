/*
 * Keeps one activity for the SDK's static code. It starts as null, so setMainActivity must run
 * before any caller needs it.
 */
package com.bradero.ghsdk;

import android.app.Activity;

class Util {

    private static Activity _mainActivity = null;

    public static void setMainActivity(Activity activity) {
        _mainActivity = activity;
    }

    public static Activity getMainActivity() {
        return _mainActivity;
    }
}
