package com.talvara.android;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * The name must be the package name plus ".permission.C2D_MESSAGE", as C2D messaging
         * requires.
         */
        public static final String C2D_MESSAGE="com.talvara.android.permission.C2D_MESSAGE";
    }
}
