/*
 * Robolectric tests of remote app management through RemoteInstallService. Requests come from
 * three sources: the device's AppInstallReq, the internal server's ordered REMOTE_* broadcasts
 * (answered by a matching *_RESULT broadcast carrying id 21), and the firmware-update broadcasts.
 * Apps and packages are prepared with InstallJobTestSupport on an HDD folder, which the device
 * addresses by a /hdd/ts path. The checks cover the installed packages, the app info by app id,
 * the replies and result codes, the recorded device calls and the access logs. The service-mode,
 * firmware-result and recovery files live outside the test folder and are removed after each case.
 */
package jp.co.velralio.advop.installer;

import static jp.co.velralio.advop.installer.InstallJobTestSupport.appInfo;
import static jp.co.velralio.advop.installer.InstallJobTestSupport.appPackage;
import static jp.co.velralio.advop.installer.InstallJobTestSupport.catsCalls;
import static jp.co.velralio.advop.installer.InstallJobTestSupport.read;
import static jp.co.velralio.advop.installer.InstallJobTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.List;

import jp.co.velralio.advop.serverinstallui.ApplicationInfoActivateState;
import jp.co.velralio.advop.serverinstallui.ServerStandIns;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.platform.PlatformPrograms;

/**
 * Job 19: remote app management. The device's AppInstallReq (NatSettingReceiver, no Zoo screen
 * installing), the internal server's REMOTE_* requests (RemoteInstallRequestReceiver) and the RCS
 * firmware requests (RemoteInstallReceiver) run through RemoteInstallService to their replies.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteInstallServiceTest {

    private static final String DEVICE_FOLDER = "/hdd/ts/j5-remote-test";
    /**
     * The same folder as DEVICE_FOLDER, with /hdd/ts mapped onto /mnt/hdd.
     */
    private static final String HDD_FOLDER = "/mnt/hdd/j5-remote-test";
    /**
     * A "1" written here makes the service refuse device requests with -50.
     */
    private static final String SERVICE_MODE_FILE = ServerStandIns.DEVICE_ROOT + "/service_mode_info.txt";
    /**
     * The service reads this file and deletes it when it reports the firmware result.
     */
    private static final String FIRM_RESULT_FILE = ServerStandIns.DEVICE_ROOT + "/FirmVersionUpResult.txt";
    private static final String RECOVERY_COMMAND = "/cache/recovery/command";
    /**
     * The two ids sent with each device request; the result check expects them back.
     */
    private static final int APLI_ID = 4;
    private static final int SERVICE_ID = 9;

    private InstallJobTestSupport run;
    private File hdd;

    @AfterClass
    public static void stopLogServer() {
        InstallJobTestSupport.stopLogServer();
    }

    @Before
    public void setUp() throws Exception {
        run = new InstallJobTestSupport(RemoteInstallService.class);
        hdd = run.folder(HDD_FOLDER);
        run.cleanUpAfter(SERVICE_MODE_FILE);
        run.cleanUpAfter(FIRM_RESULT_FILE);
        run.cleanUpAfter(RECOVERY_COMMAND);
    }

    @After
    public void tearDown() {
        run.finish();
    }

    private void deviceRequest(int kind, String path, String productId) {
        // The last argument reappears in the access log as "00005678": 0x5678 written as eight hex
        // digits.
        run.sendAppInstallReq(APLI_ID, SERVICE_ID, kind, path, productId, 0x5678L);
    }

    /** An internal-server request (ordered); returns its result code. */
    private int internalRequest(String action, String productId, String path) {
        // Every reply must echo id 21, as waitForReply checks.
        Intent intent = new Intent("jp.co.velralio.advop.installer." + action).putExtra("id", 21);
        // The extras are added only when given, so a request can omit them; GETLIST passes no
        // product id.
        if (productId != null) {
            intent.putExtra("product_id", productId);
        }
        if (path != null) {
            intent.putExtra("path", path);
        }
        // MIN_VALUE shows that the final receiver never ran, since no real result code is expected
        // to take it.
        final int[] code = {Integer.MIN_VALUE};
        // The final receiver reads the result code left by the request's receivers, which starts
        // at -1.
        run.application.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent result) {
                code[0] = getResultCode();
            }
        }, null, -1, null, null);
        // Runs the queued broadcasts so code[0] is set before it is returned.
        run.pump();
        return code[0];
    }

    private void oldAppInstalled() throws Exception {
        run.installed(run.apk("com.example.oldapp", "D0000005_1.00"), "10000005", "M_OLD", "Old App", "1.00");
    }

    private void waitForReply(List<Intent> replies) {
        // The ordered result only accepts the request; the reply broadcast comes later and is
        // awaited here.
        run.waitUntil("reply", () -> !replies.isEmpty());
        assertEquals(21, replies.get(0).getIntExtra("id", -1));
    }

    @Test
    public void deviceInstallRequestGoesOfflineInstallsAndAnswers() throws Exception {
        File apk = run.apk("com.example.remoteapp", "D0000004_1.00");
        appPackage(new File(hdd, "remoteapp.zip"), apk, "10000004", "M_REMOTE", "Remote App", "1.00", false);

        // Kind 0 with no product id; the service finds the package by its path on the HDD.
        deviceRequest(0, DEVICE_FOLDER + "/remoteapp.zip", null);
        run.waitForAppManagementResult(APLI_ID, SERVICE_ID, 0, 0);
        assertTrue(run.isInstalled("com.example.remoteapp"));
        assertEquals("com.example.remoteapp", appInfo("10000004").getPackageName());
        // The service asked about HDD availability before installing.
        assertFalse(PlatformPrograms.received("jp.co.velralio.advop.monitorservice.GET_CTL_HDD_AVAILABILITY").isEmpty());
        String calls = catsCalls().toString();
        // The app is installed between taking the device offline and bringing it back online.
        assertTrue(calls, calls.contains("doAplioffline2(ex_offline") && calls.contains("doAplioffline2(online"));
        String logs = run.accessLogs();
        assertTrue(logs, logs.contains("00005678") && logs.contains("M_REMOTE") && logs.contains("success"));
    }

    @Test
    public void deviceRequestIsRefusedWhileUpdatesAreProhibited() throws Exception {
        write(new File(SERVICE_MODE_FILE), "1");
        // The contents do not matter because the request is refused before the file is read.
        write(new File(hdd, "remoteapp.zip"), "not used");

        deviceRequest(5, DEVICE_FOLDER + "/remoteapp.zip", null);
        // Kind 5 is answered with -50, and the package installer is never asked.
        run.waitForAppManagementResult(APLI_ID, SERVICE_ID, 5, -50);
        assertTrue(PlatformPrograms.received("com.android.packageinstaller.INSTALL_FROM_SD").isEmpty());
    }

    @Test
    public void internalServerUninstallRemovesTheAppAndTheNextListNamesItNoMore() throws Exception {
        oldAppInstalled();
        run.installed(run.apk("com.example.keptapp", "D0000006_1.00"), "10000006", "M_KEPT", "Kept App", "1.00");
        List<Intent> replies = run.listen("jp.co.velralio.advop.installer.REMOTE_UNINSTALL_RESULT");

        // 0 here only means the request was accepted; the removal result arrives in the reply.
        assertEquals(0, internalRequest("REMOTE_UNINSTALL", "10000005", null));
        waitForReply(replies);
        assertEquals(0, replies.get(0).getIntExtra("result", -1));
        assertFalse(run.isInstalled("com.example.oldapp"));

        // the package installer asks the app to clean up after the removal
        run.waitUntil("clean-up", PlatformPrograms::cleanedUp);
        List<Intent> lists = run.listen("jp.co.velralio.advop.installer.REMOTE_GETLIST_RESULT");
        assertEquals(0, internalRequest("REMOTE_GETLIST", null, HDD_FOLDER + "/applist.xml"));
        waitForReply(lists);
        String list = read(new File(hdd, "applist.xml"));
        // The list written after the uninstall leaves out the removed app and keeps the other one.
        assertFalse(list, list.contains("10000005"));
        assertTrue(list, list.contains("10000006"));
    }

    @Test
    public void internalServerListWritesTheInstalledApps() throws Exception {
        oldAppInstalled();
        List<Intent> replies = run.listen("jp.co.velralio.advop.installer.REMOTE_GETLIST_RESULT");

        assertEquals(0, internalRequest("REMOTE_GETLIST", null, HDD_FOLDER + "/applist.xml"));
        waitForReply(replies);
        assertEquals(0, replies.get(0).getIntExtra("result", -1));
        assertTrue(read(new File(hdd, "applist.xml")).contains("10000005"));
    }

    @Test
    public void internalServerActivationIsRefusedWithoutALicence() throws Exception {
        oldAppInstalled();
        // A file with no licence in it, so activation has to fail.
        write(new File(hdd, "license.zip"), "no licence was issued");
        List<Intent> replies = run.listen("jp.co.velralio.advop.installer.REMOTE_ACTIVATE_RESULT");

        assertEquals(0, internalRequest("REMOTE_ACTIVATE", "10000005", HDD_FOLDER + "/license.zip"));
        waitForReply(replies);
        // The reply carries -3, and the app info keeps DEACTIVATED with an empty licence UID.
        assertEquals(-3, replies.get(0).getIntExtra("result", 0));
        assertEquals(ApplicationInfoActivateState.DEACTIVATED, appInfo("10000005").getActivationState());
        assertEquals("", appInfo("10000005").getLicenseUID());
    }

    @Test
    public void firmwareRequestsWriteTheRecoveryCommandAndReadItsResult() throws Exception {
        File firmware = write(new File(hdd, "M2a_System.zip"), "firmware image");
        List<Intent> started = run.listen("jp.co.velralio.advop.installer.REMORTE_FIRM_UPDATE_RETURN");

        run.application.sendBroadcast(new Intent("jp.co.velralio.advop.installer.REMORTE_FIRM_UPDATE")
                .putExtra("file_path", firmware.getPath()));
        run.waitUntil("firmware update reply", () -> !started.isEmpty());
        // Unlike the package job, the command points straight at the given file, with no tmp_
        // copy.
        assertEquals("--update_package=" + firmware.getPath(), read(new File(RECOVERY_COMMAND)));
        // this machine has no panel sysfs (r_update) to confirm the recovery start: reported as failed
        assertEquals(0, started.get(0).getIntExtra("result", -1));
        // The request is accepted with result 0, and the failed recovery start is reported as
        // -699.
        assertEquals(-699, started.get(0).getIntExtra("error_code", 0));

        // after the reboot the recovery left its result line: date, time, result, mode, old, new
        write(new File(FIRM_RESULT_FILE), "20240101,120000,0,remote,D1501440_1.00,D1501440_1.01\n");
        List<Intent> results = run.listen("jp.co.velralio.advop.installer.FIRM_UPDATE_NOTIFY_RETURN");
        run.application.sendBroadcast(new Intent("jp.co.velralio.advop.installer.GET_FIRM_UPDATE_RETRUN"));
        run.pump();
        // A result column of 0 in the file comes back as result 1 with error_code 0, and the file
        // is then removed.
        assertEquals(1, results.get(0).getIntExtra("result", -1));
        assertEquals(0, results.get(0).getIntExtra("error_code", -1));
        assertFalse(new File(FIRM_RESULT_FILE).exists());
    }
}
