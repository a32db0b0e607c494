/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package galvavex.mobile;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="galvavex.mobile.permission.C2D_MESSAGE";
    }
}
