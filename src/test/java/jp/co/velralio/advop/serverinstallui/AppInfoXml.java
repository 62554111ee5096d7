package jp.co.velralio.advop.serverinstallui;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

import jp.co.velralio.advop.cheetahlog.AccessLog;
import jp.co.velralio.advop.installer.accesslog.LogWriterIntentService;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfo;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfoDocument;

/**
 * Test helper: the device files of the app-info jobs (AppInfo.xml and what is written beside it),
 * entries made through the app's own CheetahApplicationInfoDocument, removal of what a run created,
 * and a recorder for the replies the jobs broadcast.
 */
public final class AppInfoXml {

    public static final String APP_INFO = ServerStandIns.DEVICE_DATA + "/installer/cheetah/AppInfo.xml";
    public static final String APP_LIST = ServerStandIns.DEVICE_ROOT + "/installer/public/InstalledAppList.json";
    public static final String ZOO_VERSION = ServerStandIns.DEVICE_ROOT + "/installer/ZooVersion";
    /** Device paths the jobs write: AppInfo.xml, the update flag, DALP copies, the list, download and install folders. */
    private static final String[] DEVICE_PATHS = {
        APP_INFO, "/data/overlay/updatedApp", ServerStandIns.DEVICE_DATA + "/extension", APP_LIST, ZOO_VERSION,
        "/data/data/jp.co.velralio.advop.installer/inst_srv/download",
        "/data/data/jp.co.velralio.advop.installer/cheetah/files",
        "/cache/recovery/package_install/tmp_M2a_System.zip",
    };

    /** Files a run reads whole: one left by someone else is set aside for the run and put back after it. */
    private static final String[] SET_ASIDE = {APP_INFO, APP_LIST, ZOO_VERSION};

    private static final List<File> created = new ArrayList<File>();
    private static final Map<File, File> setAside = new LinkedHashMap<File, File>();

    private AppInfoXml() {
    }

    /**
     * Sets aside the files of SET_ASIDE that exist, then notes, for each device path, its topmost
     * folder that does not exist yet (or the path itself).
     */
    public static void trackDeviceFiles() {
        created.clear();
        setAside.clear();
        for (String path : SET_ASIDE) {
            File file = new File(path);
            if (file.exists()) {
                try {
                    File copy = File.createTempFile("set-aside", null);
                    Files.move(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    setAside.put(file, copy);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        for (String path : DEVICE_PATHS) {
            File top = ServerStandIns.topmostMissing(path);
            if (top != null) {
                created.add(top);
            }
        }
    }

    /** Removes what the run created under the paths noted by trackDeviceFiles and puts back what was set aside. */
    public static void removeCreated() {
        for (File file : created) {
            ServerStandIns.deleteRecursively(file);
        }
        created.clear();
        for (Map.Entry<File, File> kept : setAside.entrySet()) {
            try {
                kept.getKey().getParentFile().mkdirs();
                Files.move(kept.getValue().toPath(), kept.getKey().toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        setAside.clear();
    }

    /** A mono app entry with the given state and no licence details. */
    public static CheetahApplicationInfo entry(String productId, String packageName, ApplicationInfoActivateState state) {
        return new CheetahApplicationInfo("App " + productId, "1.00", "D" + productId, CheetahApplicationInfo.TERM_TYPEJ_APPLICATION,
                productId, "UID-" + productId, state, packageName, true, "M_" + productId);
    }

    public static void add(CheetahApplicationInfo info) throws Exception {
        new CheetahApplicationInfoDocument(null).addCheetahApplicationInfo(info);
    }

    /** The stored parent entry of the product id, or null. */
    public static CheetahApplicationInfo read(String productId) throws Exception {
        return new CheetahApplicationInfoDocument(null).readCheetahApplicationInfo().get(productId);
    }

    /** Records every broadcast of the action sent on the application context. */
    public static List<Intent> record(String action) {
        final List<Intent> replies = new ArrayList<Intent>();
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        }, new IntentFilter(action));
        return replies;
    }

    /** The next service the app started, taken off Robolectric's list of started services. */
    public static Intent nextStartedService() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /** The access logs the app handed to LogWriterIntentService so far, taken off the list of started services. */
    public static List<AccessLog> startedLogs() {
        List<AccessLog> logs = new ArrayList<AccessLog>();
        Intent started;
        while ((started = nextStartedService()) != null) {
            if (started.getComponent() != null
                    && LogWriterIntentService.class.getName().equals(started.getComponent().getClassName())) {
                logs.add((AccessLog) started.getSerializableExtra(LogWriterIntentService.EXTRA_LOG));
            }
        }
        return logs;
    }

    /** The next start of the given service, skipping the other services started (or bound) before it. */
    public static Intent nextStartOf(Class<?> service) {
        Intent started;
        while ((started = nextStartedService()) != null) {
            if (started.getComponent() != null && service.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        throw new AssertionError(service.getName() + " was not started");
    }
}
