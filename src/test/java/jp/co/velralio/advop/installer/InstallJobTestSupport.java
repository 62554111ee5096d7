package jp.co.velralio.advop.installer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.co.velralio.advop.cats.CatsProfile;
import jp.co.velralio.advop.serverinstallui.ApplicationInfoActivateState;
import jp.co.velralio.advop.serverinstallui.ServerInstallLogger;
import jp.co.velralio.advop.serverinstallui.ServerStandIns;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfo;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfoDocument;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.platform.PlatformPrograms;
import stubs.platform.TestApks;
import stubs.server.AccessLogServer;

/**
 * Shared by the tests of the install jobs (device requests, HDD package, post-firmware installs):
 * runs the services the app starts the way Android would (one instance while it runs, destroyed
 * after stopSelf), waits with a bounded poll that idles the main looper, sends the device API's
 * DID_CHANGE_RESOURCE broadcasts, and builds packages and device files (removed again by
 * {@link #finish()}).
 */
public final class InstallJobTestSupport {

    private static final String DID_CHANGE_RESOURCE = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.";
    public static final String APP_INFO_XML = ServerStandIns.DEVICE_DATA + "/installer/cheetah/AppInfo.xml";
    /** Written with AppInfo.xml entries (language packs' update flag). */
    private static final String UPDATE_FLAG_FILE = "/data/overlay/updatedApp";
    /** Where the services unzip packages. */
    public static final String WORK_FOLDER = "/data/data/jp.co.velralio.advop.installer/cheetah";
    /** Where the downloads from the component server go (a folder per server). */
    private static final String DOWNLOAD_FOLDER = WORK_FOLDER + "/NewFolder";
    private static final long WAIT_MILLIS = 30000;

    public final Application application = RuntimeEnvironment.getApplication();
    private final List<Class<? extends Service>> runnable;
    private final Map<Class<?>, ServiceController<? extends Service>> running =
            new LinkedHashMap<Class<?>, ServiceController<? extends Service>>();
    /** Services the app started that this run does not run, in order. */
    public final List<Intent> otherServices = new ArrayList<Intent>();
    private final List<File> created = new ArrayList<File>();
    private final Map<File, Set<String>> keptEntries = new HashMap<File, Set<String>>();
    private final int logsBefore;
    /** AppInfo.xml as it was before the run (put back afterwards), or null. */
    private final byte[] appInfoXmlBefore;
    private int startId;
    /**
     * The access-log server runs for a whole test class (its certificate takes seconds to make);
     * it is started inside a test, where the TLS provider of the run is in place.
     */
    private static boolean logServerRunning;

    /** For the test class's {@code @AfterClass}. */
    public static void stopLogServer() {
        if (logServerRunning) {
            AccessLogServer.stop();
            logServerRunning = false;
        }
    }

    /** Runs the given services when the app starts them; starts the platform stand-ins. */
    @SafeVarargs
    public InstallJobTestSupport(Class<? extends Service>... servicesToRun) throws Exception {
        runnable = Arrays.asList(servicesToRun);
        CatsProfile.reset();
        PlatformPrograms.start(application);
        if (!logServerRunning) {
            System.setProperty("cheetahlog.port", String.valueOf(AccessLogServer.start(0)));
            logServerRunning = true;
        }
        logsBefore = AccessLogServer.bodies().size();
        // the run starts on a machine with no app recorded
        File appInfoXml = new File(APP_INFO_XML);
        appInfoXmlBefore = appInfoXml.exists() ? Files.readAllBytes(appInfoXml.toPath()) : null;
        appInfoXml.delete();
        cleanUpAfter(APP_INFO_XML);
        cleanUpAfter(WORK_FOLDER);
        cleanUpAfter(UPDATE_FLAG_FILE);
        cleanUpNewEntries(DOWNLOAD_FOLDER);
    }

    /** Stops the stand-ins and services and removes the device files of the run. */
    public void finish() {
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        running.clear();
        PlatformPrograms.stop();
        for (Map.Entry<File, Set<String>> folder : keptEntries.entrySet()) {
            File[] entries = folder.getKey().listFiles();
            for (File entry : entries == null ? new File[0] : entries) {
                if (!folder.getValue().contains(entry.getName())) {
                    ServerStandIns.deleteRecursively(entry);
                }
            }
        }
        for (int i = created.size() - 1; i >= 0; i--) {
            ServerStandIns.deleteRecursively(created.get(i));
        }
        new File(APP_INFO_XML).delete();
        if (appInfoXmlBefore != null) {
            try {
                Files.write(new File(APP_INFO_XML).toPath(), appInfoXmlBefore);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // ---- running the app ----

    /** Idles the main looper and runs the services the app started, until nothing is left to do. */
    public void pump() {
        boolean more = true;
        while (more) {
            shadowOf(Looper.getMainLooper()).idle();
            more = false;
            Intent intent;
            while ((intent = shadowOf(application).getNextStartedService()) != null) {
                run(intent);
                more = true;
            }
            for (Class<?> type : new ArrayList<Class<?>>(running.keySet())) {
                ServiceController<? extends Service> controller = running.get(type);
                if (shadowOf(controller.get()).isStoppedBySelf()) {
                    running.remove(type);
                    controller.destroy();
                    more = true;
                }
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void run(Intent intent) {
        ComponentName component = intent.getComponent();
        Class<? extends Service> type = null;
        for (Class<? extends Service> candidate : runnable) {
            if (component != null && candidate.getName().equals(component.getClassName())) {
                type = candidate;
            }
        }
        if (type == null) {
            otherServices.add(intent);
            return;
        }
        ServiceController controller = running.get(type);
        if (controller == null) {
            controller = Robolectric.buildService((Class) type, intent).create();
            running.put(type, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** The running instance of a service, or null. */
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = running.get(type);
        return controller == null ? null : type.cast(controller.get());
    }

    /** Pumps until the condition holds; fails after 30 s. */
    public void waitUntil(String what, BooleanSupplier condition) {
        ServerStandIns.waitUntil(WAIT_MILLIS, () -> {
            pump();
            return condition.getAsBoolean();
        }, () -> "timed out waiting for: " + what + "; device calls: " + catsCalls());
    }

    /** Waits until the device API has been called so (e.g. "notifyAppManagementResult(1, 2, 5, 0)"). */
    public void waitForCats(String call) {
        waitUntil("device call " + call, () -> catsCalls().contains(call));
    }

    public static List<String> catsCalls() {
        synchronized (CatsProfile.calls) {
            return new ArrayList<String>(CatsProfile.calls);
        }
    }

    /** Sends the device API's DID_CHANGE_RESOURCE.name broadcast with RESOURCE_OBJECT = {key, value, ...}. */
    public void sendResource(String name, Object... keysAndValues) {
        HashMap<String, Object> resource = new HashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            resource.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        Intent intent = new Intent(DID_CHANGE_RESOURCE + name);
        intent.putExtra("RESOURCE_OBJECT", resource);
        application.sendBroadcast(intent);
        pump();
    }

    /** The device's AppInstallReq (an app management request of the app apliId, service serviceId). */
    public void sendAppInstallReq(int apliId, int serviceId, int kind, String path, String productId, long entryId) {
        sendResource("AppInstallReq", "apliID", apliId, "serviceID", serviceId, "reqKind", kind,
                "path", path, "productID", productId, "entryId", entryId);
    }

    /** Waits for the device API's answer to an AppInstallReq. */
    public void waitForAppManagementResult(int apliId, int serviceId, int kind, int result) {
        waitForCats("notifyAppManagementResult(" + apliId + ", " + serviceId + ", " + kind + ", " + result + ")");
    }

    /** Keeps every broadcast of the action that the app sends from now on (the reply of a job). */
    public List<Intent> listen(String action) {
        final List<Intent> received = new ArrayList<Intent>();
        application.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action), Context.RECEIVER_EXPORTED);
        return received;
    }

    public SharedPreferences packagePrefs() {
        return application.getSharedPreferences("package", Context.MODE_PRIVATE);
    }

    /** The JSON bodies the access-log server received in this run, joined. */
    public String accessLogs() {
        List<String> bodies = AccessLogServer.bodies();
        return String.join("\n", bodies.subList(logsBefore, bodies.size()));
    }

    // ---- device files and packages ----

    /** Removes the path after the run if it (or a folder above it) does not exist yet. */
    public void cleanUpAfter(String path) {
        File top = ServerStandIns.topmostMissing(path);
        if (top != null && !created.contains(top)) {
            created.add(top);
        }
    }

    /** Removes after the run what is added to the folder (the folder too if it does not exist yet). */
    public void cleanUpNewEntries(String folder) {
        cleanUpAfter(folder);
        String[] names = new File(folder).list();
        if (names != null) {
            keptEntries.put(new File(folder), new HashSet<String>(Arrays.asList(names)));
        }
    }

    /** Creates the folder (removed after the run). */
    public File folder(String path) {
        cleanUpAfter(path);
        File folder = new File(path);
        folder.mkdirs();
        return folder;
    }

    public static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** A real APK (aapt) in a temp folder of the run. */
    public File apk(String packageName, String versionName) throws Exception {
        File dir = Files.createTempDirectory("apks").toFile();
        created.add(dir);
        return TestApks.build(dir, packageName, 1, versionName, null);
    }

    /**
     * An application package as the servers and the HDD deliver it: a zip holding the APK and its
     * DALP (product id, module id, title, version, need_activate, need_reboot false).
     */
    public static File appPackage(File zip, File apk, String productId, String moduleId, String title,
            String version, boolean needActivate) throws IOException {
        String dalp = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<dalp>\n"
                + "  <information><title>" + title + "</title><application-ver>" + version
                + "</application-ver></information>\n"
                + "  <product-id>" + productId + "</product-id>\n"
                + "  <apk_app_info><need_activate>" + needActivate + "</need_activate><module_id>" + moduleId
                + "</module_id><need_reboot>false</need_reboot></apk_app_info>\n</dalp>\n";
        String name = apk.getName().replaceFirst("\\.apk$", "");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(name + ".apk"));
            out.write(Files.readAllBytes(apk.toPath()));
            out.closeEntry();
            out.putNextEntry(new ZipEntry(name + ".dalp"));
            out.write(dalp.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        return zip;
    }

    /** Installs the APK on the device (as a machine that already has it) and records it in AppInfo.xml. */
    public void installed(File apk, String productId, String moduleId, String title, String version)
            throws Exception {
        PackageInfo info = application.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
        shadowOf(application.getPackageManager()).installPackage(info);
        CheetahApplicationInfo appInfo = new CheetahApplicationInfo(title, version, "", "TYPEJ_APPLICATION",
                productId, "", ApplicationInfoActivateState.DEACTIVATED, info.packageName, true, moduleId);
        new CheetahApplicationInfoDocument(new ServerInstallLogger()).addCheetahApplicationInfo(appInfo);
    }

    /** The AppInfo.xml entry of a product, or null. */
    public static CheetahApplicationInfo appInfo(String productId) throws Exception {
        return new CheetahApplicationInfoDocument(new ServerInstallLogger()).readCheetahApplicationInfo().get(productId);
    }

    public boolean isInstalled(String packageName) {
        for (ApplicationInfo info : application.getPackageManager().getInstalledApplications(0)) {
            if (info.packageName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }
}
