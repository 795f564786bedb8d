/*
 * Holds shared SDK types: the interface through which purchase and restore events are reported, a
 * listener for id changes, an error holder, and enums that carry fixed integer codes. Each enum
 * turns into its code with toInt and back with fromInt, which scans the values in order and falls
 * back to a default when no constant matches.
 */
package com.bradero.ghsdk;

public class Types {
    /**
     * InAppPurchase calls onPurchaseStarted before a flow launches, then onPurchaseSucceeded or
     * onPurchaseFailed. A refresh sends onPurchaseProductRestored once per owned purchase followed
     * by onPurchaseRestoreCompleted, or sends onPurchaseRestoreFailed alone.
     */
    public interface InAppPurchaseEventCallback {
        void onPurchaseStarted(String sku, double priceAmount, String priceCurrency);
        void onPurchaseSucceeded(String sku, double priceAmount, String priceCurrency);
        void onPurchaseFailed(String sku, double priceAmount, String priceCurrency, int response);
        void onPurchaseRestoreCompleted();
        void onPurchaseProductRestored(String sku, double priceAmount, String priceCurrency, String productToken);
        void onPurchaseRestoreFailed(int responseCode);
    }

    public interface GlobalIdListener {
        void onChanged(String gh_id);
    }

    public static class Error {
        public ErrorCode code;
    }

    public enum HttpMethod {
        kUnknown (-1),
        kHttpPost (0),
        kHttpGet (1),
        kHttpHead (2);
        private int _code;

        HttpMethod(int code)
        {
            _code = code;
        }

        public int toInt() {
            return _code;
        }

        /**
         * Linear search over values(); a code with no constant, such as 3, gives kUnknown.
         */
        public static HttpMethod fromInt(int code) {
            for (HttpMethod c : values()) {
                if (c.toInt() == code)
                    return c;
            }
            return kUnknown;
        }
    }

    public enum NetworkStatus {
        kUnknown (-1),
        kNotReachable (0),
        kReachableViaWiFi (1),
        kReachableViaWWAN (2);
        private int _code;

        NetworkStatus(int code) {_code = code;}

        public int toInt() {
            return _code;
        }

        public static NetworkStatus fromInt(int code) {
            for (NetworkStatus c : values()) {
                if (c.toInt() == code)
                    return c;
            }
            return kUnknown;
        }
    }

    public enum LogLevel {
        kLogLevelNone (0),
        kLogLevelFatal (1),
        kLogLevelError (2),
        kLogLevelWarn (3),
        kLogLevelInfo (4),
        kLogLevelDebug (5),
        kLogLevelAll (6);
        private int _code;

        LogLevel(int code) {_code = code;}

        public int toInt() {
            return _code;
        }

        /**
         * An unmatched code falls back to kLogLevelNone rather than an unknown constant, so 9
         * gives kLogLevelNone.
         */
        public static LogLevel fromInt(int code) {
            for (LogLevel c : values()) {
                if (c.toInt() == code)
                    return c;
            }
            return kLogLevelNone;
        }
    }

    /**
     * These codes are what the InAppPurchase entry points return, kNoError as 0 and kUninitialized
     * as 1.
     */
    public enum ErrorCode {
        kUnknown (-1),
        kNoError (0),
        kUninitialized (1),
        kTargetNotReachable (2),
        kCannotStartDownload (3),
        kAliasAlreadyExists (4),
        kDownloadActive (5),
        kIdDoesNotExist (6),
        kFullGameUnlocked (7),
        kNoAvailableProduct(8),
        kAlreadyDisplayed(9);

        private int _code;

        ErrorCode(int code)
        {
            _code = code;
        }

        public int toInt() {
            return _code;
        }

        public static ErrorCode fromInt(int code) {
            for (ErrorCode c : values()) {
                if (c.toInt() == code)
                    return c;
            }
            return kUnknown;
        }
    }
}
