/*
 * Formats log messages with java.util.Formatter and routes them by level. When CAN_LOG is false,
 * each message goes to Android's log at info level with the level name prefixed. Otherwise one
 * fixed word is rewritten to "RTC" and the message is passed to the native javaLog with the
 * level's ordinal.
 */
package com.norravo.tool;

import android.util.Log;

import java.util.Formatter;

public class CRLog {
    /**
     * Starts false, so output goes to Android's log until it is set true.
     */
    protected static boolean CAN_LOG = false;

    private enum LOG_LEVEL {
        DEBUG, INFO, WARN,
        ERR, CRIT
    }

    public static void d(String format, Object... args) {
        writeLog(LOG_LEVEL.DEBUG, format, args);
    }

    public static void i(String format, Object... args) {
        writeLog(LOG_LEVEL.INFO, format, args);
    }

    public static void w(String format, Object... args) {
        writeLog(LOG_LEVEL.WARN, format, args);
    }

    public static void e(String format, Object... args) {
        writeLog(LOG_LEVEL.ERR, format, args);
    }

    /**
     * A bad format or arguments throw inside Formatter. The catch logs the format to Android's log
     * and then reports the exception through javaLog whatever CAN_LOG is.
     */
    private static void writeLog(LOG_LEVEL logLevel, String format, Object... args) {
        try {
            String log = new Formatter().format(format, args).toString();
            if (!CAN_LOG) {
                Log.i("CRLog",logLevel.toString()+":"+log);
                return;
            }
            log = log.replace("cloudroom","RTC");

            // The ordinal follows enum order, so DEBUG is 0 and ERR is 3.
            javaLog(logLevel.ordinal(), log);
        } catch (Exception ex) {
            Log.w("CRLog", "format:" + format + " ex:" + ex.getMessage());
            ex.printStackTrace();
            javaLog(logLevel.ordinal(), "writeLog ex:"+ex.getMessage());
        }
    }

    private static native void javaLog(int level, String msg);
}
