/*
 * Holds one custom permission name as a compile-time constant.
 */
package com.norlanex.link;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE =
                "com.norlanex.suialu.permission.C2D_MESSAGE";
    }
}
