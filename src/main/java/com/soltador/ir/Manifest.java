package com.soltador.ir;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * The name has the "<package>.permission.C2D_MESSAGE" form used for GCM message delivery.
         */
        public static final String C2D_MESSAGE="com.soltador.ir.permission.C2D_MESSAGE";
    }
}
