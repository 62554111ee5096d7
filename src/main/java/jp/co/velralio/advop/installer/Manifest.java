/*
 * Exposes the SERVER_INSTALL custom permission name as a string constant.
 */
package jp.co.velralio.advop.installer;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String SERVER_INSTALL = "jp.co.velralio.advop.installer.SERVER_INSTALL";
    }
}
