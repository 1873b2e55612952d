/*
 * Holds the name of the cloud-to-device message permission as a constant.
 */
package com.twitter.sdk.android;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.norlanex.suialu.permission.C2D_MESSAGE";
    }
}
