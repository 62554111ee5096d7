package jp.co.velralio.advop.installer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.co.velralio.advop.cats.CatsProfile;
import jp.co.velralio.advop.serverinstallui.ServerStandIns;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Shared by the tests of the device-request jobs (LUI update, SP commands, model info, firmware
 * check, SP login, certificates, NAT/sync): device broadcasts, waiting for the app's threads,
 * the overlay windows and the absolute device paths a test creates (removed by {@link #cleanUp()}).
 */
final class DeviceJobTestSupport {

    static final String DID_CHANGE_RESOURCE = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.";
    static final int SP_INIT_UNINSTALL = 0x1681;
    static final String LEGACY_UI = "jp.co.velralio.advop.legacy";
    static final String MODEL_INFO_FILE = ServerStandIns.DEVICE_DATA + "/installer/cheetah/cheetahModelInfo.json";
    static final String SERVICE_MODE_INFO_FILE = ServerStandIns.DEVICE_ROOT + "/service_mode_info.txt";

    static final String MASTER_MODEL_FILE = ServerStandIns.DEVICE_ROOT + "/installer/MachineModelInfo.xml";
    static final String RECOVERY_MODEL_FILE = "/system/etc" + ServerStandIns.DEVICE_ROOT
            + "/installer/MachineModelInfoRecovery.xml";
    static final String TARGET_MODEL_FILE = "/system/etc" + ServerStandIns.DEVICE_ROOT
            + "/installer/TargetMachineModelInfo.xml";

    private static final long TIMEOUT_MILLIS = 10_000;

    private final List<File> claimed = new ArrayList<File>();

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    static void waitUntil(String what, BooleanSupplier condition) {
        waitUntil(what, TIMEOUT_MILLIS, condition);
    }

    static void waitUntil(String what, long timeoutMillis, BooleanSupplier condition) {
        ServerStandIns.waitUntil(timeoutMillis, condition,
                () -> "timed out waiting for " + what + "; device calls: " + CatsProfile.calls);
    }

    /** The device calls recorded so far that start with the prefix, e.g. "sendSpCommandRes(". */
    static List<String> calls(String prefix) {
        List<String> found = new ArrayList<String>();
        synchronized (CatsProfile.calls) {
            for (String call : CatsProfile.calls) {
                if (call.startsWith(prefix)) {
                    found.add(call);
                }
            }
        }
        return found;
    }

    static void waitForCall(String call) {
        waitUntil(call, () -> calls(call).size() > 0);
    }

    /** The text of the device's SP command reply. */
    static String spReply(int kind, int reqId, int spNo, int spSubNo, int result, String data) {
        return "sendSpCommandRes(" + kind + ", " + reqId + ", " + spNo + ", " + spSubNo + ", " + result
                + ", " + data + ")";
    }

    /** A device notice whose RESOURCE_OBJECT is the resource itself or its map. */
    static Intent resource(String name, Serializable resourceObject) {
        return new Intent(DID_CHANGE_RESOURCE + name).putExtra("RESOURCE_OBJECT", resourceObject);
    }

    static HashMap<String, Object> map(Object... keysAndValues) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** The device's SP command request, delivered to the manifest's SpCommandReqReceiver. */
    static void sendSpCommand(int kind, int reqId, int spNo, int spSubNo, String data) {
        app().sendBroadcast(resource("SpCommandReq",
                map("kind", kind, "reqId", reqId, "spNo", spNo, "spSubNo", spSubNo, "spData", data)));
        idle();
    }

    /** The next service the app asked to start, checked to be the given one. */
    static Intent nextStartedService(Class<?> service) {
        Intent intent = shadowOf(app()).getNextStartedService();
        if (intent == null || intent.getComponent() == null
                || !service.getName().equals(intent.getComponent().getClassName())) {
            fail("expected a start of " + service.getSimpleName() + " but got " + intent);
        }
        return intent;
    }

    /** The services the app asked to start since the last look, by class name. */
    static List<String> startedServices() {
        List<String> names = new ArrayList<String>();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            names.add(intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction());
        }
        return names;
    }

    static List<Intent> sentBroadcasts(String action) {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /** The windows the app's services put on the screen (overlays). */
    static List<View> overlays() {
        WindowManager windowManager = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl shadow = Shadow.extract(windowManager);
        return shadow.getViews();
    }

    /** The main text of the only overlay, or null when none is shown. */
    static String overlayText() {
        List<View> views = overlays();
        if (views.isEmpty()) {
            return null;
        }
        return ((TextView) views.get(0).findViewById(R.id.text_exp1)).getText().toString();
    }

    /** An ordered broadcast whose final receiver keeps the result code and extras. */
    static OrderedResult sendOrdered(Intent intent) {
        OrderedResult result = new OrderedResult();
        app().sendOrderedBroadcast(intent, null, result, null, 99, null, null);
        idle();
        return result;
    }

    static final class OrderedResult extends BroadcastReceiver {
        int code = Integer.MIN_VALUE;
        Bundle extras;

        @Override
        public void onReceive(Context context, Intent intent) {
            code = getResultCode();
            extras = getResultExtras(false);
        }
    }

    static void installPackage(String packageName, String versionName) {
        shadowOf(app().getPackageManager()).installPackage(ServerStandIns.packageInfo(packageName, versionName));
    }

    static String versionOf(String packageName) {
        try {
            return app().getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** Sets a static field of an app class, as a fresh process would have it. */
    static void setStatic(Class<?> owner, String name, Object value) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static String modelXml(String type, String generation, String destination) {
        return "<machine-model><machine-type>" + type + "</machine-type><generation>" + generation
                + "</generation><destination>" + destination + "</destination></machine-model>";
    }

    /**
     * The firmware check's files (the machine's master model file and the installed firmware's
     * target model file) and the sticky Sysconfig with the controller's destination; the
     * process-wide state of the check as a freshly started process has it.
     */
    void firmwareCheckSetUp(String master, String target, int destination) throws IOException {
        freshFirmwareCheckProcess();
        claim(RECOVERY_MODEL_FILE);
        write(MASTER_MODEL_FILE, master);
        write(TARGET_MODEL_FILE, target);
        app().sendStickyBroadcast(resource("Sysconfig",
                new jp.co.velralio.advop.cats.resources.Sysconfig(0, destination, 1)));
    }

    static void freshFirmwareCheckProcess() {
        setStatic(FirmValidationCheckService.class, "isNeedDisplayErrorDialog", true);
        setStatic(FirmValidationCheckService.class, "isRetry", false);
        setStatic(AdvopOwnerForceTransitionReceiver.class, "isForcingTransition", false);
        setStatic(DispSpModeReceiver.class, "isVisibleSpMode", false);
        setStatic(ApkUpdateService.class, "isVisbleLuiDialog", false);
        InstallValidationCheck.getInstance().setMachineModelInfo(null);
        InstallValidationCheck.getInstance().setCurrentControllerDestnation(0);
    }

    /**
     * Marks a device path as this test's: the highest of it and its folders that does not exist yet
     * is removed (with everything in it) by {@link #cleanUp()}.
     */
    File claim(String path) {
        File top = ServerStandIns.topmostMissing(path);
        if (top != null) {
            claimed.add(top);
        }
        return new File(path);
    }

    /** Writes a device file (creating its folders), claimed for clean-up. */
    File write(String path, String text) throws IOException {
        File file = claim(path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Creates a device folder, claimed for clean-up. */
    File folder(String path) {
        File dir = claim(path);
        dir.mkdirs();
        return dir;
    }

    static String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    void cleanUp() {
        for (int i = claimed.size() - 1; i >= 0; i--) {
            ServerStandIns.deleteRecursively(claimed.get(i));
        }
        claimed.clear();
    }
}
