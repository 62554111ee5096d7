package jp.co.velralio.advop.serverinstallui;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import jp.co.velralio.advop.installer.PackageInstallResultService;
import jp.co.velralio.advop.installer.zoo.ControllerRequestService;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfo;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfoDocument;
import stubs.server.ComponentServer;

/**
 * Test helper: points the app at the activation/component server stand-in (ComponentServer)
 * through the ServerInfo preferences of the server-select tool, as the printer's tool would; also
 * AppInfo.xml entries and clean-up of the device paths a test made, and the pieces the other test
 * helpers share (bounded waits on the main looper, recursive delete, package entries).
 */
public final class ServerStandIns {

    private static final String SERVER_SELECT_PACKAGE = "jp.co.velralio.advop.serverselect";

    /** The device's own root folder, as the app names it (the folder of the ZooIcon flag's folder). */
    public static final String DEVICE_ROOT = new File(PackageInstallResultService.ZOO_ICON_FLAG_DIR).getParent();
    /** The device's own folder under /data (AppInfo.xml, the DALP copies). */
    public static final String DEVICE_DATA = "/data" + DEVICE_ROOT;

    /** AppInfo.xml: CheetahApplicationInfoDocument's absolute device path. */
    public static final File APP_INFO_XML = new File(DEVICE_DATA + "/installer/cheetah/AppInfo.xml");

    /** Device paths the app writes under (AppInfo.xml, DALP copies, update flag, download folder, OEM flag, ...). */
    private static final String[] DEVICE_PATHS = {DEVICE_DATA, "/data/overlay",
            "/data/overlay/updatedApp", "/data/data", "/data/data/jp.co.velralio.advop.installer", DEVICE_ROOT,
            DEVICE_ROOT + "/installer/OEM"};
    private static final List<File> createdDevicePaths = new ArrayList<File>();
    /** Data folder of the server-select tool (its ServerInfo preferences). */
    private static File toolDataDir;

    private ServerStandIns() {
    }

    /** Starts ComponentServer on a free port and points every server setting at it; returns the port. */
    public static int start() throws IOException {
        int port = ComponentServer.start(0);
        pointAt("127.0.0.1:" + port);
        return port;
    }

    /** Stops ComponentServer and removes its component folder and the tool's preferences. */
    public static void stop() {
        File folder = ComponentServer.folder();
        ComponentServer.stop();
        if (folder != null) {
            deleteRecursively(folder);
        }
        if (toolDataDir != null) {
            deleteRecursively(toolDataDir);
            toolDataDir = null;
        }
    }

    /** Writes host (host:port) and the base directories into the tool's ServerInfo preferences. */
    public static void pointAt(String host) {
        Context context = RuntimeEnvironment.getApplication();
        try {
            PackageInfo tool = new PackageInfo();
            tool.packageName = SERVER_SELECT_PACKAGE;
            tool.applicationInfo = new ApplicationInfo();
            tool.applicationInfo.packageName = SERVER_SELECT_PACKAGE;
            if (toolDataDir == null) {
                toolDataDir = Files.createTempDirectory("serverselect").toFile();
            }
            tool.applicationInfo.dataDir = toolDataDir.getPath();
            shadowOf(context.getPackageManager()).installPackage(tool);
            SharedPreferences preferences = context.createPackageContext(SERVER_SELECT_PACKAGE, 0)
                    .getSharedPreferences("ServerInfo", Context.MODE_MULTI_PROCESS);
            preferences.edit()
                    .putString("hostname.activation.server", host)
                    .putString("hostname.activation.connect.check.server", host)
                    .putString("hostname.component.server", host)
                    .putString("hostname.component.connect.check.server", host)
                    .putString("basedir.activation.server", "activation")
                    .putString("basedir.activation.connect.check.server", "activation")
                    .putString("basedir.component.server", "component")
                    .putString("basedir.component.server.exp", "component")
                    .putString("basedir.component.connect.check.server", "component")
                    .commit();
        } catch (IOException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Makes bindService(ControllerRequestService) deliver the real service's binder (Robolectric
     * otherwise connects with no binder); call before the activity is resumed.
     */
    public static void serveControllerRequestService() {
        Application application = RuntimeEnvironment.getApplication();
        ControllerRequestService service = Robolectric.buildService(ControllerRequestService.class).create().get();
        Intent intent = new Intent(application, ControllerRequestService.class);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service.onBind(intent));
    }

    /** Notes which device paths are absent now, so that {@link #removeDeviceFiles()} removes only what the test made. */
    public static void rememberDeviceFiles() {
        createdDevicePaths.clear();
        for (String path : DEVICE_PATHS) {
            if (!new File(path).exists()) {
                createdDevicePaths.add(new File(path));
            }
        }
    }

    /** The highest of the path and its folders that does not exist yet (what a test that makes the path must remove), or null. */
    public static File topmostMissing(String path) {
        File top = null;
        for (File file = new File(path); file != null && !file.exists(); file = file.getParentFile()) {
            top = file;
        }
        return top;
    }

    /** Deletes AppInfo.xml and the device paths created since {@link #rememberDeviceFiles()}. */
    public static void removeDeviceFiles() {
        APP_INFO_XML.delete();
        for (File file : createdDevicePaths) {
            deleteRecursively(file);
        }
        createdDevicePaths.clear();
    }

    /** A package as the package manager lists it: its name, version name and application info. */
    public static PackageInfo packageInfo(String packageName, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        return info;
    }

    /** Adds entries to AppInfo.xml through the app's own document class. */
    public static void addAppInfo(CheetahApplicationInfo... infos) throws Exception {
        CheetahApplicationInfoDocument document = new CheetahApplicationInfoDocument(null);
        for (CheetahApplicationInfo info : infos) {
            document.addCheetahApplicationInfo(info);
        }
    }

    /** The AppInfo.xml entry of a product id, read through the app's own document class. */
    public static CheetahApplicationInfo appInfo(String productId) throws Exception {
        return new CheetahApplicationInfoDocument(null).getCheetahApplicationInfo(productId);
    }

    /**
     * Ends the 10 s wait after which TopMfpIconRegistReceiver starts the firmware check, so that the
     * check is started in the test that sent TOP_MFPICON_REGISTED and not in a later one.
     */
    public static void endTopIconWait() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().endsWith("TopMfpIconRegistReceiver$WaitStartFirmValidationThread")) {
                thread.interrupt();
                thread.join(5000);
            }
        }
    }

    /** Idles the main looper until the condition holds; fails after 10 seconds. */
    public static void waitUntil(BooleanSupplier condition) {
        waitUntil(10000, condition, () -> "timed out waiting");
    }

    /** Idles the main looper until the condition holds; fails with the message after timeoutMillis. */
    public static void waitUntil(long timeoutMillis, BooleanSupplier condition, Supplier<String> failure) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(failure.get());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Activity.showDialog as Android runs it: the dialog is created (its onCreate runs) before
     * onPrepareDialog, which runs on every showDialog. Robolectric's ShadowActivity calls
     * onPrepareDialog before the dialog's onCreate and only once. Use with
     * {@code @Config(shadows = ServerStandIns.ManagedDialogs.class)}.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {

        @RealObject
        private Activity activity;

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            return reflector(FrameworkActivity.class, activity).showDialog(id, args);
        }
    }

    @ForType(Activity.class)
    interface FrameworkActivity {
        @Direct
        boolean showDialog(int id, Bundle args);
    }

    /** Deletes the file, or the folder with everything in it. */
    public static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}
