/*
 * Custom permission names under the com.tallario.smartlock package, kept as string constants for
 * push messaging, push message processing and push content providers, in a nested class laid out
 * like android.Manifest.permission.
 */
package com.tallario.smartlock;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.tallario.smartlock.permission.C2D_MESSAGE";
        public static final java.lang.String MESSAGE = "com.tallario.smartlock.push.permission.MESSAGE";
        public static final java.lang.String MIPUSH_RECEIVE = "com.tallario.smartlock.permission.MIPUSH_RECEIVE";
        public static final java.lang.String PROCESS_PUSH_MSG = "com.tallario.smartlock.permission.PROCESS_PUSH_MSG";
        public static final java.lang.String PUSH_PROVIDER = "com.tallario.smartlock.permission.PUSH_PROVIDER";
        public static final java.lang.String PUSH_WRITE_PROVIDER = "com.tallario.smartlock.permission.PUSH_WRITE_PROVIDER";
    }
}
