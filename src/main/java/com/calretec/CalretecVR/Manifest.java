/*
 * Declares the C2D_MESSAGE permission name string for code in this package.
 */
package com.calretec.CalretecVR;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.calretec.CalretecVR.permission.C2D_MESSAGE";
    }
}
