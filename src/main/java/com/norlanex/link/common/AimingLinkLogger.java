/*
 * Gates Android logcat output and a set of listeners behind one static debug switch. Each of
 * error, info and warn writes to Log only when debugEnabled is true, then hands the same tag and
 * message to every registered listener. When the switch is off, nothing is logged and no listener
 * is called. logMethodName reads the call stack to log the class and method that called it.
 */
package com.norlanex.link.common;

import android.util.Log;

import com.norlanex.link.AimingLink;

import java.util.HashSet;

public class AimingLinkLogger {
    /*************************
     * Properties
     *************************/
    private static final HashSet<AimingLink.LogListener> listeners = new HashSet<>();
    /**
     * Starts false, so all logging stays silent until setDebugEnabled(true) is called.
     */
    private static boolean debugEnabled = false;


    /*************************
     * Public
     *************************/
    public static boolean isDebugEnabled() { return debugEnabled; }
    public static void registerLogListener(AimingLink.LogListener listener) { listeners.add(listener); }
    public static void setDebugEnabled(boolean enable) { debugEnabled = enable; }
    public static void unregisterLogListener(AimingLink.LogListener listener) { listeners.remove(listener); }


    public static void logMethodName() {
        StackTraceElement caller = getCaller();
        info("LinkLib", "===> "+caller.getClassName()+"::"+caller.getMethodName());
    }

    public static void error(String tag, String message) {
        if (debugEnabled) {
            Log.e(tag, message);
            notifyListeners(tag, message);
        }
    }

    /**
     * The exception reaches only logcat; listeners get the tag and message without it.
     */
    public static void error(String tag, String message, Exception e) {
        if (debugEnabled) {
            Log.e(tag, message, e);
            notifyListeners(tag, message);
        }
    }

    public static void info(String tag, String message) {
        if (debugEnabled) {
            Log.i(tag, message);
            notifyListeners(tag, message);
        }
    }

    public static void warn(String tag, String message) {
        if (debugEnabled) {
            Log.w(tag, message);
            notifyListeners(tag, message);
        }
    }

    /*************************
     * Private
     *************************/
    private static StackTraceElement getCaller() {
        // Frame 0 is getCaller and frame 1 is logMethodName, so index 2 is whoever called
        // logMethodName. Calling getCaller from any other path would report the wrong frame.
        return (new Throwable()).getStackTrace()[2];
    }

    private static void notifyListeners(String tag, String message) {
        for(AimingLink.LogListener aListener : listeners) {
            aListener.onLog(tag, message);
        }
    }
}
