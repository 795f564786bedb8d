/*
 * Replaces BradeRoSdkLib's native methods under Robolectric with bodies that append the method
 * name and its arguments to one static list, which calls filters by name, returning sublist views
 * that drop the name. Beyond that record, only the logger methods keep state: LoggerLog stores a
 * formatted line when its level is at or below the current level, LoggerGetLogs returns the stored
 * lines as a JSON array string, and DevModeEnable also invokes DevMode._initializeFromJni with the
 * fixed DEV_MODE_CALLBACK value.
 */
package com.bradero.ghsdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the SDK's native core, libgamehousesdk (C++, not rebuilt here): a Robolectric shadow of
 * BradeRoSdkLib. It records every native call with its arguments, keeps the log lines at or below its log
 * level for LoggerGetLogs, and on DevModeEnable calls DevMode._initializeFromJni as the core does.
 * Tests and the example play the rest of the core's part through the JNI entry points.
 */
@Implements(value = BradeRoSdkLib.class, isInAndroidSdk = false)
public class ShadowBradeRoSdkLib {

    public static final long DEV_MODE_CALLBACK = 0xDE7L;

    private static final List<List<Object>> _calls = new ArrayList<List<Object>>();
    private static final JSONArray _logs = new JSONArray();
    private static int _logLevel = Types.LogLevel.kLogLevelDebug.toInt();

    /** The arguments of each recorded call to the native method of that name, oldest first. */
    public static synchronized List<List<Object>> calls(String name) {
        List<List<Object>> found = new ArrayList<List<Object>>();
        for (List<Object> call : _calls) {
            if (call.get(0).equals(name)) {
                found.add(call.subList(1, call.size()));
            }
        }
        return found;
    }

    /** Forgets the recorded calls and the log, and sets the log level back: for each test to call first. */
    public static synchronized void reset() {
        _calls.clear();
        while (_logs.length() > 0) {
            _logs.remove(0);
        }
        _logLevel = Types.LogLevel.kLogLevelDebug.toInt();
    }

    private static synchronized void _record(String name, Object... args) {
        List<Object> call = new ArrayList<Object>();
        call.add(name);
        call.addAll(Arrays.asList(args));
        _calls.add(call);
    }

    @Implementation
    protected static void WebViewOnClosed(int requestCode, int resultCode, String returnCurrentURL, String resultData,
            long callback, long userData) {
        _record("WebViewOnClosed", requestCode, resultCode, returnCurrentURL, resultData, callback, userData);
    }

    @Implementation
    protected static void InAppPurchaseOnProductRestored(long callback, long userData, String productId,
            double price, String currencyCode, String purchaseToken) {
        _record("InAppPurchaseOnProductRestored", callback, userData, productId, price, currencyCode, purchaseToken);
    }

    @Implementation
    protected static void InAppPurchaseOnPurchaseFailed(long callback, long userData, String productId,
            double price, String currencyCode, int code) {
        _record("InAppPurchaseOnPurchaseFailed", callback, userData, productId, price, currencyCode, code);
    }

    @Implementation
    protected static void InAppPurchaseOnPurchaseStarted(long callback, long userData, String productId,
            double price, String currencyCode) {
        _record("InAppPurchaseOnPurchaseStarted", callback, userData, productId, price, currencyCode);
    }

    @Implementation
    protected static void InAppPurchaseOnPurchaseSucceeded(long callback, long userData, String productId,
            double price, String currencyCode) {
        _record("InAppPurchaseOnPurchaseSucceeded", callback, userData, productId, price, currencyCode);
    }

    @Implementation
    protected static void InAppPurchaseOnRestoreCompleted(long callback, long userData) {
        _record("InAppPurchaseOnRestoreCompleted", callback, userData);
    }

    @Implementation
    protected static void InAppPurchaseOnRestoreFailed(long callback, long userData, int code) {
        _record("InAppPurchaseOnRestoreFailed", callback, userData, code);
    }

    @Implementation
    protected static void InAppPurchasePurchasedProductCallback(long callback, long userData, boolean bError,
            int code, String productId) {
        _record("InAppPurchasePurchasedProductCallback", callback, userData, bError, code, productId);
    }

    @Implementation
    protected static void DevModeEnable() {
        _record("DevModeEnable");
        ReflectionHelpers.callStaticMethod(DevMode.class, "_initializeFromJni",
                ClassParameter.from(long.class, DEV_MODE_CALLBACK));
    }

    @Implementation
    protected static void DevModeOnGestureRecognized(long callback) {
        _record("DevModeOnGestureRecognized", callback);
    }

    @Implementation
    protected static void ReachabilityUpdateStatus(int status) {
        _record("ReachabilityUpdateStatus", status);
    }

    @Implementation
    protected static synchronized String LoggerGetLogs(String keywords) {
        _record("LoggerGetLogs", keywords);
        return _logs.toString();
    }

    @Implementation
    protected static synchronized void LoggerLog(int level, String tag, String str) {
        _record("LoggerLog", level, tag, str);
        if (level <= _logLevel) {
            _logs.put(Types.LogLevel.fromInt(level) + " " + tag + ": " + str);
        }
    }

    @Implementation
    protected static synchronized void LoggerSetLogLevel(int level) {
        _record("LoggerSetLogLevel", level);
        _logLevel = level;
    }

    @Implementation
    protected static synchronized int LoggerGetLogLevel() {
        _record("LoggerGetLogLevel");
        return _logLevel;
    }

    @Implementation
    protected static void UrlCacheManagerClear() {
        _record("UrlCacheManagerClear");
    }
}
