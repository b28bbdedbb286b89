/*
 * Declares the package's C2D_MESSAGE permission name as a constant.
 */
package com.raldebex.paris;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.raldebex.paris.permission.C2D_MESSAGE";
    }
}
