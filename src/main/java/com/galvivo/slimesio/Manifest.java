/*
 * Holds the app's custom permission name as a compile-time string constant.
 */
package com.galvivo.slimesio;


public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.galvivo.slimesio.permission.C2D_MESSAGE";
    }
}
