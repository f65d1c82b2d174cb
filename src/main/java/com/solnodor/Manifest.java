package com.solnodor;

/**
 * Holds the C2D messaging permission name as a string constant.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.solnodor.solnodor.permission.C2D_MESSAGE";
    }
}
