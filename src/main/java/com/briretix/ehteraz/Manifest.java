package com.briretix.ehteraz;

/**
 * MainActivity's single-type import of android.Manifest shadows this class, so its permission
 * checks use the platform constants.
 */
public final class Manifest {

    public static final class permission {
        /**
         * Permission used for push messages.
         */
        public static final String C2D_MESSAGE = "com.moi.covid19.permission.C2D_MESSAGE";

    }
}
