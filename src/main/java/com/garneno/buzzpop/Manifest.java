package com.garneno.buzzpop;

/**
 * A class for the permissions.
 */
public final class Manifest {
    /**
     * Mirrors the generated Manifest.permission holder for the app's custom C2D_MESSAGE permission
     * string.
     */
    public static final class permission {
        public static final String C2D_MESSAGE = "com.garneno.buzzpop.permission.C2D_MESSAGE";
    }
}
