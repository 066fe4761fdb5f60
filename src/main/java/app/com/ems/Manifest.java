/*
 * Exposes the app's C2D_MESSAGE permission name as a constant for use in code.
 */
package app.com.ems;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "app.com.ems.permission.C2D_MESSAGE";
    }
}
