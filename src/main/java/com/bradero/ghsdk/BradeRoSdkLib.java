/*
 * Declares the native entry points of the gamehousesdk library that Java code calls to deliver
 * WebView, in-app purchase, developer mode, reachability, logger and URL cache events, and loads
 * that library.
 */
package com.bradero.ghsdk;

class BradeRoSdkLib {

    /**
     * This method runs from both the static initializer and sdkInitialize. System.loadLibrary
     * ignores repeated calls with the same library name.
     */
    static void initialize() {
        System.loadLibrary("gamehousesdk");
    }

    static {
        // Loading in the static initializer means the library is present before any native method
        // of this class runs.
        initialize();
    }

    // WebView
    public static native void WebViewOnClosed(int requestCode
        , int resultCode, String returnCurrentURL, String resultData
        , long callback, long userData);

    // in app purchase
    public static native void InAppPurchaseOnProductRestored(long callback, long userData, String productId
        , double price, String currencyCode, String purchaseToken);
    /**
     * The long callback and userData parameters are only carried through to native code. Nothing
     * on the Java side reads them.
     */
    public static native void InAppPurchaseOnPurchaseFailed(long callback, long userData, String productId
        , double price, String currencyCode, int code);
    public static native void InAppPurchaseOnPurchaseStarted(long callback, long userData, String productId, double price, String currencyCode);
    public static native void InAppPurchaseOnPurchaseSucceeded(long callback, long userData, String productId
        , double price, String currencyCode);
    public static native void InAppPurchaseOnRestoreCompleted(long callback, long userData);
    public static native void InAppPurchaseOnRestoreFailed(long callback, long userData, int code);
    public static native void InAppPurchasePurchasedProductCallback(long callback, long userData, boolean bError
        , int code, String productId);

    // dev mode
    public static native void DevModeEnable();
    /**
     * Receives the value that DevMode stored in _initializeFromJni when the five multi-finger tap
     * sequence matches.
     */
    public static native void DevModeOnGestureRecognized(long callback);
    public static native void ReachabilityUpdateStatus(int status);

    // logger
    public static native String LoggerGetLogs(String keywords);
    public static native void LoggerLog(int level, String tag, String str);
    public static native void LoggerSetLogLevel(int level);
    public static native int LoggerGetLogLevel();

    public static native void UrlCacheManagerClear();
}
