package jp.co.velralio.advop.installer.accesslog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.velralio.advop.serverinstallui.ServerStandIns;

import stubs.server.AccessLogServer;

@RunWith(RobolectricTestRunner.class)
public class LogWriterTest {

    /**
     * The firmware result file read at boot; tearDown deletes it, and also its folder if this test
     * created it.
     */
    private static final File RESULT_FILE = new File(ServerStandIns.DEVICE_ROOT + "/FirmVersionUpResult.txt");

    private Application application;
    /**
     * Number of finish notices; JUnit makes a new instance for each test, so each test starts from
     * 0.
     */
    private int finished;
    /**
     * True only when mkdirs created the folder, so tearDown removes only a folder this test made.
     */
    private boolean madeResultFolder;

    @Before
    public void setUp() throws Exception {
        application = RuntimeEnvironment.getApplication();
        // Port 0 lets the server pick a free port; the port it returns is passed to the code
        // through the system property.
        System.setProperty("cheetahlog.port", String.valueOf(AccessLogServer.start(0)));
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finished++;
            }
        }, new IntentFilter(LogWriterIntentService.ACTION_LOCAL_LOG_WRITE_FINISH));
    }

    @After
    public void tearDown() {
        AccessLogServer.stop();
        // Cleared so that later tests do not post to the stopped server.
        System.clearProperty("cheetahlog.port");
        RESULT_FILE.delete();
        if (madeResultFolder) {
            RESULT_FILE.getParentFile().delete();
        }
    }

    @Test
    public void remoteFirmwareResultIsKeptAtBootAndWrittenWhenTheDeviceConnectsRetryingA503() throws Exception {
        madeResultFolder = RESULT_FILE.getParentFile().mkdirs();
        // One result line; "remote" becomes the update mode, and each version field is split at
        // the underscore into a parts number (ABC) and a version.
        Files.write(RESULT_FILE.toPath(), "20240101,1200,0,remote,ABC_1.00,ABC_1.10\n".getBytes(StandardCharsets.UTF_8));
        SharedPreferences install = application.getSharedPreferences("install", Context.MODE_PRIVATE);
        // With is_install true at boot, the boot handling sets it false and sets is_write_log
        // false, keeping the entry to write later.
        install.edit().putBoolean("is_install", true).commit();

        application.sendBroadcast(new Intent("android.intent.action.BOOT_COMPLETED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(install.getBoolean("is_install", true));
        assertFalse(install.getBoolean("is_write_log", true));
        // the saved entry is what gets written, not the file
        RESULT_FILE.delete();

        // The server answers only the next request with 503.
        AccessLogServer.answerNext(503, 1);
        application.sendBroadcast(new Intent("jp.co.velralio.advop.monitorservice.CATS_CONNECTED"));
        shadowOf(Looper.getMainLooper()).idle();
        runStartedLogWriter();

        List<String> bodies = AccessLogServer.bodies();
        // Two identical bodies: the first got 503 and the retry was accepted, after which
        // is_write_log becomes true.
        assertEquals(2, bodies.size());
        assertEquals(bodies.get(0), bodies.get(1));
        String log = bodies.get(1);
        assertItem(log, "originalType", "access.firmware-update");
        assertItem(log, "accFairResult", "success");
        assertItem(log, "accFairUpdateMode", "remote");
        assertItem(log, "accFairUpdateModuleName", "M2a_System");
        assertItem(log, "accFairPrePartsNumber", "ABC");
        assertItem(log, "accFairPreVersion", "1.00");
        assertItem(log, "accFairNewVersion", "1.10");
        assertTrue(install.getBoolean("is_write_log", false));
    }

    @Test
    public void anotherErrorStatusIsNotRetried() throws Exception {
        // A single 500 answer: the NG log is posted once and not retried, with result ng-other and
        // error code download-fail.
        AccessLogServer.answerNext(500, 1);
        LogWriterUtil.writeFirmUpdateNgLog(application, LogWriterUtil.MODE_REMOTE, ErrorCode.DOWNLOAD_ERROR);
        runStartedLogWriter();

        List<String> bodies = AccessLogServer.bodies();
        assertEquals(1, bodies.size());
        assertItem(bodies.get(0), "accFairResult", "ng-other");
        assertItem(bodies.get(0), "accFairUpdateErrCode", "download-fail");
    }

    /** Runs the LogWriterIntentService the app started, until it reports LOG_WRITE_FINISH (at most 15 s). */
    private void runStartedLogWriter() throws Exception {
        // Consumes the service start the app issued; it must be LogWriterIntentService.
        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(LogWriterIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(LogWriterIntentService.class, started).create().startCommand(0, 1);
        // Polls for at most 15000 ms, then expects exactly one finish notice.
        ServerStandIns.waitUntil(15000, () -> finished != 0, () -> "no LOG_WRITE_FINISH");
        assertEquals(1, finished);
    }

    private static void assertItem(String log, String name, String value) {
        // Each item appears in the body as a JSON object with logValue before logName; on a
        // failure the whole body is shown as the message.
        assertTrue(log, log.contains("{\"logValue\":\"" + value + "\",\"logName\":\"" + name + "\"}"));
    }
}
