/*
 * Static helpers that turn a throwable into its stack-trace text, run shell commands (plainly or
 * through su) and name the active network type. Every helper catches its own exceptions, logs them
 * through CRLog.w and returns a fallback ("", "NONE" or false) instead of throwing.
 */
package com.norravo.tool;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;

public class AndroidTool {
    private static final String TAG = "AndroidTool";

    /**
     * printStackTrace writes the same text as on stderr: a first line "Class: message", then one
     * "\tat" line per frame.
     */
    public static String throwable2String(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * Runs the command and waits for it. With needResult, what it printed is returned; otherwise
     * "" is.
     */
    public static String execCommand(String command, boolean needResult) {
        StringBuilder result = new StringBuilder();
        try {
            java.lang.Process process = Runtime.getRuntime().exec(command);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            // The output is read to its end even when it is discarded, so the child can finish
            // writing before waitFor. Each line gets "\n" back, so "echo hello" yields "hello\n".
            while ((line = reader.readLine()) != null) {
                if (needResult) {
                    result.append(line).append("\n");
                }
            }
            reader.close();
            // The exit code is ignored, and only standard output is read.
            process.waitFor();
        } catch (Exception ex) {
            // On failure, whatever output was collected before the exception is still returned.
            CRLog.w("%s:execCommand(%s) ex:%s", TAG, command, ex.getMessage());
        }
        return result.toString();
    }

    /**
     * The active network's type name, e.g. WIFI, MOBILE or ETHERNET, or NONE without one.
     */
    public static String getNetworkTypeStr(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // A null or unconnected network falls through to "NONE".
            if (info != null && info.isConnected()) {
                switch (info.getType()) {
                    case ConnectivityManager.TYPE_WIFI:
                        return "WIFI";
                    case ConnectivityManager.TYPE_MOBILE:
                        return "MOBILE";
                    case ConnectivityManager.TYPE_ETHERNET:
                        return "ETHERNET";
                    default:
                        return info.getTypeName();
                }
            }
        } catch (Exception ex) {
            CRLog.w("%s:getNetworkTypeStr ex:%s", TAG, ex.getMessage());
        }
        return "NONE";
    }

    /**
     * Runs the command as root through "su -c"; true when it exits 0.
     */
    public static boolean suCommand(String command) {
        try {
            // The array form passes the whole command as one argument to "su -c". exec(String)
            // would split it on whitespace.
            java.lang.Process process = Runtime.getRuntime().exec(new String[]{"su", "-c", command});
            // waitFor blocks until the command ends. A nonzero exit such as "exit 3" gives false,
            // and a failed exec (for example, no su binary) lands in the catch and also gives
            // false.
            return process.waitFor() == 0;
        } catch (Exception ex) {
            CRLog.w("%s:suCommand(%s) ex:%s", TAG, command, ex.getMessage());
        }
        return false;
    }
}
