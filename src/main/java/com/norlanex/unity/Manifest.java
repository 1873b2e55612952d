package com.norlanex.unity;

/**
 * Holds the same permission string as com.norlanex.suialu.Manifest, so both names refer to one
 * permission.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.norlanex.suialu.permission.C2D_MESSAGE";
    }
}
