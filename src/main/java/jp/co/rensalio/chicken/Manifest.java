/*
 * Holds a single permission name string as a constant for code to reference.
 */
package jp.co.rensalio.chicken;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "jp.co.rensalio.mornin.permission.C2D_MESSAGE";
    }
}
