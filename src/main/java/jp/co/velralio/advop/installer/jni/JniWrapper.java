/*
 * Asks the native layer to shut down or reboot the device. The static block loads the native
 * library when the class is first initialized, and each public method passes an enum ordinal to
 * the one native method.
 */
package jp.co.velralio.advop.installer.jni;

public class JniWrapper {

    private static final String TAG = "Inst:Jni";
    private static final String APP_INSTALLER_LIBRARY_NAME = "android_main_jni_installer";

    public static enum ShutdownType {
        SHUTDONW,
        REBOOT,
    }

    private static JniWrapper instance = null;

    private JniWrapper() {
    }

    public static JniWrapper getInstance() {
        if (instance == null) {
            instance = new JniWrapper();
        }
        return instance;
    }

    public void startShutdown(){

        // The native side receives the ordinal, 0 for SHUTDONW and 1 for REBOOT, so reordering the
        // enum changes which action is requested.
        androidStartShutdown(ShutdownType.SHUTDONW.ordinal());

    }

    public void startReboot(){

        androidStartShutdown(ShutdownType.REBOOT.ordinal());

    }

    static {
        System.loadLibrary(APP_INSTALLER_LIBRARY_NAME);
    }

    native static void androidStartShutdown(int shutdownType);
}
