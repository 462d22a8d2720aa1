/*
 * Holds the app's custom push-message permission name as a string constant.
 */
package com.lorredor.kqjsq;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.lorredor.kqjsq.permission.JPUSH_MESSAGE";
    }
}
