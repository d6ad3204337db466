/*
 * Holds two permission name constants, each prefixed with the application id, in a nested
 * permission class.
 */
package com.rennotra;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.olive.shell.examplenews.permission.C2D_MESSAGE";
        public static final java.lang.String RECEIVE_ADM_MESSAGE = "com.olive.shell.examplenews.permission.RECEIVE_ADM_MESSAGE";
    }
}
