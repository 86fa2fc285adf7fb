package mobi.zalravo.android.smartliveapp;

/**
 * Holds the custom permission name for push message registration. It follows the
 * package-name-plus-permission pattern.
 */
public final class Manifest {
    public static final class permission {
        /**
         * Permission to register for push notification
         */
        public static final String C2D_MESSAGE="mobi.zalravo.android.smartliveapp.permission.C2D_MESSAGE";
    }
}
