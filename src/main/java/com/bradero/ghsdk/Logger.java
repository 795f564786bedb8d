/*
 * Turns each of four log calls into the int code of its LogLevel and hands that code, the tag and
 * the text to the native LoggerLog. getLogLevel converts the native level back through
 * LogLevel.fromInt.
 */
package com.bradero.ghsdk;

import android.util.Log;

// Logs through the native core, which keeps the lines at or below its log level
public class Logger {

    public static Types.LogLevel getLogLevel() {
        return Types.LogLevel.fromInt(BradeRoSdkLib.LoggerGetLogLevel());
    }

    public static void error(String tag, String str) {
        BradeRoSdkLib.LoggerLog(Types.LogLevel.kLogLevelError.toInt(), tag, str);
    }

    public static void error(String tag, Exception ex) {
        // The whole stack trace, as text, is logged at error level under the given tag.
        error(tag, Log.getStackTraceString(ex));
    }

    public static void warn(String tag, String str) {
        BradeRoSdkLib.LoggerLog(Types.LogLevel.kLogLevelWarn.toInt(), tag, str);
    }

    public static void info(String tag, String str) {
        BradeRoSdkLib.LoggerLog(Types.LogLevel.kLogLevelInfo.toInt(), tag, str);
    }

    public static void debug(String tag, String str) {
        BradeRoSdkLib.LoggerLog(Types.LogLevel.kLogLevelDebug.toInt(), tag, str);
    }
}
