package com.norlanex.link;

import com.norlanex.link.common.AimingLinkLogger;

/**
 * Static entry point for logging and version info; every logging method delegates to
 * AimingLinkLogger, and this class holds no state of its own.
 */
public class AimingLink {
    /**
     * RequestCode for ConnectUi.
     */
    public static final int RC_CONNECT_UI = 1234;

    /**
     * RequestCode for RestoreUi.
     */
    public static final int RC_RESTORE_UI = 1235;

    /**
     * RequestCode for BirthUi
     */
    public static final int RC_BIRTH_UI = 1236;

    /**
     * register for log mesage
     *
     * @param listener {@link LogListener}
     */
    public static void registerLogListener(LogListener listener) {
        // Registration is static, so the listener receives log output from every part of the
        // library until it is unregistered.
        AimingLinkLogger.registerLogListener(listener);
    }

    /**
     * unregister for log mesage
     *
     * @param listener {@link LogListener}
     */
    public static void unregisterLogListener(LogListener listener) {
        AimingLinkLogger.unregisterLogListener(listener);
    }

    /**
     * enable or disable debug log
     *
     * @param debug set debug mode
     */
    public static void setDebugLogEnable(boolean debug) {
        AimingLinkLogger.setDebugEnabled(debug);
    }

    /**
     * is debug enable
     *
     * @return true if debug logging is enabled
     */
    public static boolean isDebugEnable() {
        return AimingLinkLogger.isDebugEnabled();
    }

    /**
     * get Link Sdk version
     *
     * @return Link Sdk version
     */
    public static String getLinkSDKVersion() {
        // This hard-coded value is what systemInfo reports under "linklib version".
        return "2.0.0";
    }

    /**
     * log listener
     */
    public interface LogListener {
        /**
         * log callback
         *
         * @param logTag  TAG for log
         * @param message log message
         */
        void onLog(String logTag, String message);
    }
}
