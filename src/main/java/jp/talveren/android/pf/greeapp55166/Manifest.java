/*
 * Holds the app-specific permission name used for C2DM messages, as a string constant.
 */
package jp.talveren.android.pf.greeapp55166;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "jp.talveren.android.pf.greeapp55166.permission.C2D_MESSAGE";
    }
}
