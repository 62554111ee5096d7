/*
 * Robolectric tests of the package-update job. A CheetahUpdateReq resource names a package folder,
 * and PackageInstallService either installs the apps listed in compo.txt or writes a recovery
 * command for firmware. The job's progress is an int "state" in the preferences returned by
 * run.packagePrefs(). The tests drive it from UPDATE to AFTER_UPDATE on boot, to BEFORE_WRITE_LOG
 * on the next request, and to BEFORE_UPDATE once the device link lets the logs be written.
 * Progress reaches the device as notifyCheetahPrgDownloadStat calls, which the support class
 * records. Build.DISPLAY is pinned for each case and restored afterwards.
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

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.File;

import jp.co.velralio.advop.installer.PackageInstallService.State;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stubs.platform.PlatformPrograms;

/**
 * Job 20: the device's CheetahUpdateReq (NatSettingReceiver) starts PackageInstallService on a
 * package folder of the HDD; after the panel reboot PackageInstallResultService reports and logs.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageInstallServiceTest {

    /** The folder as the device names it; the service reads it under /mnt/hdd. */
    private static final String DEVICE_FOLDER = "/hdd/ts/j5-package-test/CheetahDir";
    /**
     * The device's path with its /hdd/ts prefix mapped onto /mnt/hdd. For example,
     * /hdd/ts/j5-package-test/CheetahDir becomes /mnt/hdd/j5-package-test/CheetahDir.
     */
    private static final String HDD_FOLDER = "/mnt/hdd/j5-package-test/CheetahDir";
    /**
     * When PlatformPrograms receives this action, the tests take it as the panel reboot request.
     */
    private static final String REBOOT_INFO = "jp.co.velralio.advop.monitorservice.REBOOT_INFO";
    /**
     * When PlatformPrograms receives this action, the tests take it as an update having started.
     */
    private static final String HDD_MOUNT_REQ = "jp.co.velralio.advop.installer.NOTIFY_PACKAGE_UPDATE_START";
    /**
     * A refused package must never lead to this action being sent.
     */
    private static final String INSTALL_FROM_SD = "com.android.packageinstaller.INSTALL_FROM_SD";
    /**
     * The service writes this outside the test folders, so setUp registers it for removal.
     */
    private static final String RECOVERY_COMMAND = "/cache/recovery/command";

    private InstallJobTestSupport run;
    private SharedPreferences prefs;
    private File hdd;
    private String display;

    @AfterClass
    public static void stopLogServer() {
        InstallJobTestSupport.stopLogServer();
    }

    @Before
    public void setUp() throws Exception {
        // Runs both services the job uses: the installer, and the result reporter started after
        // the reboot.
        run = new InstallJobTestSupport(PackageInstallService.class, PackageInstallResultService.class);
        prefs = run.packagePrefs();
        hdd = run.folder(HDD_FOLDER);
        run.cleanUpAfter(RECOVERY_COMMAND);
        run.cleanUpAfter(PackageInstallService.FIRMWARE_FOLDER_PATH);
        // The real value is saved here and restored in tearDown. The fixed value gives the service
        // a running build to compare with; the firmware case's compo.txt uses the same D1501440
        // mark with a newer 1.01.
        display = Build.DISPLAY;
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", "D1501440_1.00");
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", display);
        run.finish();
    }

    /** The device's update request for the package folder, mode 5 (sd-update). */
    private void requestUpdate() {
        run.sendResource("CheetahUpdateReq", "updateReq", 1, "filePath", DEVICE_FOLDER, "firmwareNum", 1, "mode", 5);
    }

    /** An app package whose module id is longer than the 15 characters the service keys it by. */
    private void hddApp(String compoVersion) throws Exception {
        File apk = run.apk("com.example.hddapp", "D0000001_1.00");
        // The package's version "1.00" is checked against FWUVERSION1 in compo.txt. Passing "1.00"
        // installs the app, while "1.01" is refused with code 62.
        appPackage(new File(hdd, "hddapp.zip"), apk, "10000001", "M_HDDAPP_LONG_ID", "Hdd App", "1.00", false);
        write(new File(hdd, "compo.txt"), "FWUMODULEID1: M_HDDAPP_LONG_ID\nFWUPIECEMARK1: D0000001\nFWUVERSION1: "
                + compoVersion + "\nFWUINFORMATION1: test app\n");
    }

    private int state() {
        // Returns -1 when the service has not stored a state yet.
        return prefs.getInt("state", -1);
    }

    @Test
    public void hddPackageIsInstalledAndItsResultLoggedAfterThePanelReboot() throws Exception {
        hddApp("1.00");

        requestUpdate();
        // Waits for the reboot request before checking the install, because the reboot request
        // comes after the install.
        run.waitUntil("panel reboot request", () -> !PlatformPrograms.received(REBOOT_INFO).isEmpty());
        assertTrue(run.isInstalled("com.example.hddapp"));
        assertEquals("1.00", appInfo("10000001").getVersion());
        assertEquals("com.example.hddapp", appInfo("10000001").getPackageName());
        assertEquals(State.UPDATE.getInt(), state());
        run.waitForCats("notifyCheetahPrgDownloadStat(0, 100, 0)");

        // the panel comes back: the update is over, its result still to be reported
        run.application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the queued work so the boot receiver has set AFTER_UPDATE before the assert.
        run.pump();
        assertEquals(State.AFTER_UPDATE.getInt(), state());

        // A request after the reboot reports (1, 0, 0) and moves to BEFORE_WRITE_LOG instead of
        // installing again.
        requestUpdate();
        run.waitForCats("notifyCheetahPrgDownloadStat(1, 0, 0)");
        assertEquals(State.BEFORE_WRITE_LOG.getInt(), state());

        // a log file cut short (e.g. by a power loss) is skipped and removed with the others
        File logFolder = new File(run.application.getApplicationInfo().dataDir, "access_log");
        // A log file holding cut-off JSON, placed beside any real logs.
        write(new File(logFolder, "truncated.dat"), "{\"bad");
        // The device-link broadcast starts the log writing; the state returns to BEFORE_UPDATE
        // when it ends.
        run.application.sendBroadcast(new Intent("jp.co.velralio.advop.monitorservice.CATS_CONNECTED"));
        run.waitUntil("access logs written", () -> state() == State.BEFORE_UPDATE.getInt());
        assertEquals(0, logFolder.list().length);
        String logs = run.accessLogs();
        // The written log names the long module id, the result and the sd-update mode.
        assertTrue(logs, logs.contains("M_HDDAPP_LONG_ID") && logs.contains("success") && logs.contains("sd-update"));
    }

    @Test
    public void appWhoseVersionDiffersFromCompoTxtIsRefused() throws Exception {
        hddApp("1.01");

        requestUpdate();
        run.waitForCats("notifyCheetahPrgDownloadStat(2, 0, 62)");
        assertEquals(State.BEFORE_WRITE_LOG.getInt(), state());
        assertFalse(run.isInstalled("com.example.hddapp"));
        // The refusal happens before the package installer is ever asked.
        assertTrue(PlatformPrograms.received(INSTALL_FROM_SD).isEmpty());
    }

    @Test
    public void firmwareInThePackageWritesTheRecoveryCommand() throws Exception {
        write(new File(hdd, "M2a_System.zip"), "firmware image");
        write(new File(hdd, "compo.txt"), "FWUMODULEID1: M2a_System\nFWUPIECEMARK1: D1501440\nFWUVERSION1: 1.01\n"
                + "FWUINFORMATION1: system\n");

        requestUpdate();
        // Both conditions are awaited because the command file can appear before the device is
        // notified.
        run.waitUntil("recovery command", () -> new File(RECOVERY_COMMAND).exists()
                && catsCalls().toString().contains("notifyCheetahPrgDownloadStat("));
        // The command points at a tmp_ copy under /cache/recovery/package_install, not at the HDD
        // file.
        assertEquals("--update_package=/cache/recovery/package_install/tmp_M2a_System.zip",
                read(new File(RECOVERY_COMMAND)));
        // this machine has no panel sysfs (r_update) to confirm the recovery start: reported as failed
        run.waitForCats("notifyCheetahPrgDownloadStat(2, 0, 255)");
        // A failed firmware start still leaves a log to write, the same state as a refused app.
        assertEquals(State.BEFORE_WRITE_LOG.getInt(), state());
    }

    @Test
    public void restartsWhileTheLastLogIsPendingKeepTheUpdateMode() throws Exception {
        // The job starts as if the last update's log were still pending.
        prefs.edit().putInt("state", State.BEFORE_WRITE_LOG.getInt()).commit();

        requestUpdate();
        // the service waits, restarting itself every 2 s; the log is written meanwhile
        prefs.edit().putInt("state", State.BEFORE_UPDATE.getInt()).commit();
        run.waitUntil("update started by a restart", () -> !PlatformPrograms.received(HDD_MOUNT_REQ).isEmpty());
        // The mode from the request survives the restarts.
        assertEquals(5, prefs.getInt("mode", -1));
    }

    @Test
    public void bootEndsAnUpdateWhilePackageReplacedResumesIt() throws Exception {
        // An update presumed in progress, with the path and mode it was started with.
        prefs.edit().putInt("state", State.UPDATE.getInt()).putString("path", DEVICE_FOLDER).putInt("mode", 5).commit();

        run.application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        run.pump();
        assertEquals(State.AFTER_UPDATE.getInt(), state());
        // The boot only ends the update and must not start a new one.
        assertTrue(PlatformPrograms.received(HDD_MOUNT_REQ).isEmpty());

        // the installer replaced itself in the middle of an update
        prefs.edit().putInt("state", State.UPDATE.getInt()).commit();
        run.application.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        run.pump();
        // Exactly one start request is sent, using the saved mode and path.
        assertEquals(1, PlatformPrograms.received(HDD_MOUNT_REQ).size());
        assertEquals(5, prefs.getInt("mode", -1));
        assertEquals(DEVICE_FOLDER, prefs.getString("path", null));
    }
}
