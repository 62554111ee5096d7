package jp.co.velralio.advop.installer.zoo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import jp.co.velralio.advop.cats.CatsProfile;
import jp.co.velralio.advop.installer.R;
import jp.co.velralio.advop.installer.accesslog.LogWriterIntentService;
import jp.co.velralio.advop.langinstaller.LanguagePack;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfo;
import jp.co.velralio.advop.serverinstallui.ServerStandIns;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfoDocument;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import stubs.platform.PlatformPrograms;
import stubs.server.AccessLogServer;

/**
 * Shared by the screen tests (jobs 8 to 12): the device API and the printer's programs put back to
 * their defaults, ControllerRequestService really bound for the zoo screens, broadcasts caught,
 * device files kept and put back, the access logs sent to the log server stand-in, and a bounded
 * wait that runs the main looper while the app's own threads work.
 */
public final class ScreenRun {

    public static final String APP_INFO_XML = ServerStandIns.DEVICE_DATA + "/installer/cheetah/AppInfo.xml";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    /** device files as they were before the run: their bytes, or null for a file or folder the run creates */
    private final Map<File, byte[]> deviceFiles = new LinkedHashMap<>();
    /** the log client's port setting before the run, restored by close() */
    private String logPort;
    private boolean logServer;
    private ServiceController<ControllerRequestService> service;
    private ActivityController<? extends Activity> screen;

    public ScreenRun() {
        CatsProfile.reset();
        PlatformPrograms.start(app);
    }

    public Application app() {
        return app;
    }

    /** The intents the app broadcasts with this action, from now on. */
    public List<Intent> catchBroadcasts(String action) {
        final List<Intent> caught = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                caught.add(intent);
            }
        };
        app.registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_EXPORTED);
        receivers.add(receiver);
        return caught;
    }

    /** Launches the screen as Android does, with ControllerRequestService bound for the zoo screens. */
    public <T extends Activity> T launch(Class<T> screenClass, Intent intent) {
        if (ServerInstallActivity.class.isAssignableFrom(screenClass)) {
            service = Robolectric.buildService(ControllerRequestService.class).create();
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, ControllerRequestService.class), service.get().onBind(intent));
        }
        ActivityController<T> controller = Robolectric.buildActivity(screenClass, intent).setup();
        screen = controller;
        return controller.get();
    }

    /** Pauses and destroys the screen (onPause gives the machine back) and stops the stand-ins. */
    public void close() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
        }
        for (BroadcastReceiver receiver : receivers) {
            app.unregisterReceiver(receiver);
        }
        PlatformPrograms.stop();
        shadowOf(Looper.getMainLooper()).idle();
        if (logServer) {
            AccessLogServer.stop();
            if (logPort == null) {
                System.clearProperty("cheetahlog.port");
            } else {
                System.setProperty("cheetahlog.port", logPort);
            }
        }
        for (Map.Entry<File, byte[]> entry : deviceFiles.entrySet()) {
            try {
                if (entry.getValue() != null) {
                    entry.getKey().getParentFile().mkdirs();
                    Files.write(entry.getKey().toPath(), entry.getValue());
                } else {
                    ServerStandIns.deleteRecursively(entry.getKey());
                }
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Keeps a device file as it is now: close() writes its bytes back, or removes it (and the
     * highest of its folders that does not exist yet) when the run creates it.
     */
    public void keepDeviceFile(String path) {
        File file = new File(path);
        if (file.isDirectory()) {
            throw new IllegalArgumentException("a file, not a folder: " + path);
        }
        try {
            if (file.isFile()) {
                deviceFiles.putIfAbsent(file, Files.readAllBytes(file.toPath()));
                return;
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        deviceFiles.putIfAbsent(ServerStandIns.topmostMissing(path), null);
    }

    /** Adds the app to AppInfo.xml through the app's own document class. */
    public void addAppInfo(CheetahApplicationInfo info) {
        keepDeviceFile(APP_INFO_XML);
        keepDeviceFile(LanguagePack.APPLICATION_UPDATE_FLAG_FILE);
        try {
            new CheetahApplicationInfoDocument(null).addCheetahApplicationInfo(info);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Installs a package (no archive) into the package manager. */
    public void installPackage(String packageName, String versionName) {
        shadowOf(app.getPackageManager()).installPackage(ServerStandIns.packageInfo(packageName, versionName));
    }

    /** Starts the access-log server stand-in and points the log client at it. */
    public void startLogServer() {
        logPort = System.getProperty("cheetahlog.port");
        try {
            System.setProperty("cheetahlog.port", String.valueOf(AccessLogServer.start(0)));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        logServer = true;
    }

    /**
     * Runs LogWriterIntentService for every log the app handed to it so far (other started
     * services are dropped) and returns the items of each log the server received, logName to logValue.
     */
    public List<Map<String, String>> writeLogs() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (LogWriterIntentService.class.getName().equals(started.getComponent().getClassName())) {
                // one at a time, so the server gets them in the app's order
                final int before = AccessLogServer.bodies().size();
                Robolectric.buildService(LogWriterIntentService.class, started).create().startCommand(0, 1);
                waitUntil("log " + (before + 1), () -> AccessLogServer.bodies().size() > before);
            }
        }
        List<Map<String, String>> logs = new ArrayList<>();
        for (String body : AccessLogServer.bodies()) {
            Map<String, String> items = new LinkedHashMap<>();
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            for (JsonElement sub : json.getAsJsonArray("subLogProperty")) {
                for (JsonElement item : sub.getAsJsonObject().getAsJsonArray("logItem")) {
                    items.put(item.getAsJsonObject().get("logName").getAsString(),
                            item.getAsJsonObject().get("logValue").getAsString());
                }
            }
            logs.add(items);
        }
        return logs;
    }

    /** Runs the main looper until the condition holds; fails after 20 s (the app's threads are slow on a busy machine). */
    public static void waitUntil(String what, BooleanSupplier condition) {
        ServerStandIns.waitUntil(20000, condition, () -> "timed out waiting for: " + what);
    }

    /** Waits until the device API was called with a call starting with this text, then returns that call. */
    public static String waitForCall(final String prefix) {
        waitUntil(prefix, () -> findCall(prefix) != null);
        shadowOf(Looper.getMainLooper()).idle();
        return findCall(prefix);
    }

    private static String findCall(String prefix) {
        synchronized (CatsProfile.calls) {
            for (String call : CatsProfile.calls) {
                if (call.startsWith(prefix)) {
                    return call;
                }
            }
        }
        return null;
    }

    /** Waits until the screen's fragment container holds a fragment of this class, with its view. */
    public static View waitForFragment(final Activity activity, final Class<? extends Fragment> type) {
        waitUntil(type.getSimpleName(), () -> {
            Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.zoo_fragment);
            return type.isInstance(fragment) && fragment.getView() != null;
        });
        return activity.getFragmentManager().findFragmentById(R.id.zoo_fragment).getView();
    }

    /** Waits until the screen's own message line shows this text. */
    public static void waitForMessage(final Activity activity, final int stringId) {
        final String expected = activity.getString(stringId);
        waitUntil("message " + expected, () -> expected.contentEquals(
                ((TextView) activity.findViewById(R.id.zoo_dialog_list_line1)).getText()));
    }

    public static void click(View root, int buttonId) {
        root.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
