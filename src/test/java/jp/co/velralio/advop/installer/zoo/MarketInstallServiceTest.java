/*
 * Robolectric tests of MarketInstallService reached through the device's AppInstallReq while a Zoo
 * install is flagged as running. Each test prepares files under HDD_FOLDER or installed apps
 * through InstallJobTestSupport, and sends a request of one kind. It then waits for the matching
 * notifyAppManagementResult and checks the package manager, the AppInfo entry, the home icons or
 * the access logs. The kind numbers used are 5 for install or update, 6 uninstall, 4 app list, 2
 * licence activation and 0 install without lock.
 */
package jp.co.velralio.advop.installer.zoo;

import static jp.co.velralio.advop.installer.InstallJobTestSupport.appInfo;
import static jp.co.velralio.advop.installer.InstallJobTestSupport.appPackage;
import static jp.co.velralio.advop.installer.InstallJobTestSupport.catsCalls;
import static jp.co.velralio.advop.installer.InstallJobTestSupport.read;
import static jp.co.velralio.advop.installer.InstallJobTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.co.velralio.advop.installer.InstallJobTestSupport;
import jp.co.velralio.advop.serverinstallui.ApplicationInfoActivateState;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.platform.PlatformPrograms;

/**
 * Job 18: while the Zoo screens install (ServerInstallActivity.isInstallingFromZoo), the device's
 * AppInstallReq reaches NatSettingReceiver, which hands it to MarketInstallService; the result goes
 * back to the device with notifyAppManagementResult.
 */
@RunWith(RobolectricTestRunner.class)
public class MarketInstallServiceTest {

    /**
     * Requests name files under DEVICE_FOLDER while the tests write them under HDD_FOLDER, using
     * the same file name in both.
     */
    private static final String DEVICE_FOLDER = "/hdd/ts/j5-market-test";
    private static final String HDD_FOLDER = "/mnt/hdd/j5-market-test";
    /**
     * Echoed back in every result, so waitForResult matches answers to these requests.
     */
    private static final int APLI_ID = 3;
    private static final int SERVICE_ID = 7;

    private InstallJobTestSupport run;
    private File hdd;

    @AfterClass
    public static void stopLogServer() {
        InstallJobTestSupport.stopLogServer();
    }

    @Before
    public void setUp() throws Exception {
        run = new InstallJobTestSupport(MarketInstallService.class);
        // Created by the support class for this run, and the place where the tests put the
        // archives the requests name.
        hdd = run.folder(HDD_FOLDER);
        // a Zoo screen is installing (set so by ServerInstallActivity.onResume)
        ServerInstallActivity.setInstallingFromZoo(true);
    }

    @After
    public void tearDown() {
        // Clears the flag so later tests do not see a Zoo install in progress.
        ServerInstallActivity.setInstallingFromZoo(false);
        run.finish();
    }

    private void request(int kind, String path, String productId) {
        // Path is null for an uninstall and product id is null for path-based requests; 0x1234
        // shows up in the access log as 00001234.
        run.sendAppInstallReq(APLI_ID, SERVICE_ID, kind, path, productId, 0x1234L);
    }

    private void waitForResult(int kind, int result) {
        // Waits for the answer with these ids, this kind and exactly this result code.
        run.waitForAppManagementResult(APLI_ID, SERVICE_ID, kind, result);
    }

    @Test
    public void installWithLockInstallsThePackageAndAnswersTheDevice() throws Exception {
        // The version name D0000002_1.00 is what the package manager will report for the installed
        // app.
        File apk = run.apk("com.example.marketapp", "D0000002_1.00");
        // The archive carries product id 10000002, product code M_MARKET, title and version 1.00,
        // with no activation needed.
        appPackage(new File(hdd, "marketapp.zip"), apk, "10000002", "M_MARKET", "Market App", "1.00", false);

        request(5, DEVICE_FOLDER + "/marketapp.zip", null);
        waitForResult(5, 0);
        assertTrue(run.isInstalled("com.example.marketapp"));
        assertEquals("com.example.marketapp", appInfo("10000002").getPackageName());
        // The AppInfo entry records the package and the tool value "market".
        assertEquals("market", appInfo("10000002").getTool());
        assertTrue(PlatformPrograms.homeIcons.contains("com.example.marketapp"));
        String logs = run.accessLogs();
        // The log must hold the 0x1234 value as 00001234, the product code and a success entry;
        // the whole log is the failure message.
        assertTrue(logs, logs.contains("00001234") && logs.contains("M_MARKET") && logs.contains("success"));
    }

    @Test
    public void updateWithLockLogsTheVersionItReplaced() throws Exception {
        // a package name of its own: Robolectric keeps what it read from an APK path for the whole run
        run.installed(run.apk("com.example.marketupdate", "D0000004_1.05"), "10000004", "M_UPDATE", "Update App", "1.05");
        // Same package, newer version name, so the request is an update.
        File apk = run.apk("com.example.marketupdate", "D0000004_1.10");
        appPackage(new File(hdd, "update.zip"), apk, "10000004", "M_UPDATE", "Update App", "1.10", false);

        request(5, DEVICE_FOLDER + "/update.zip", null);
        waitForResult(5, 0);
        assertEquals("1.10", appInfo("10000004").getVersion());
        String logs = run.accessLogs();
        // The update logs the replaced version 1.05 as accFairPreVersion and the new 1.10 as
        // accFairNewVersion.
        assertTrue(logs, logs.contains("{\"logValue\":\"1.05\",\"logName\":\"accFairPreVersion\"}")
                && logs.contains("{\"logValue\":\"1.10\",\"logName\":\"accFairNewVersion\"}"));
    }

    @Test
    public void brokenPackageIsAnsweredAsAFileErrorOnly() throws Exception {
        // Plain text under a .zip name, so opening the archive fails.
        write(new File(hdd, "broken.zip"), "not a zip");

        request(5, DEVICE_FOLDER + "/broken.zip", null);
        // A broken archive is answered with -3.
        waitForResult(5, -3);
        // the one answer of the request: no other error (-15) besides
        String other = "notifyAppManagementResult(" + APLI_ID + ", " + SERVICE_ID + ", 5, -15)";
        // The whole call list is the failure message.
        assertFalse(catsCalls().toString(), catsCalls().contains(other));
    }

    @Test
    public void uninstallWithLockRemovesTheApp() throws Exception {
        run.installed(run.apk("com.example.oldapp", "D0000003_1.00"), "10000003", "M_OLD", "Old App", "1.00");

        // An uninstall names the product id and no path.
        request(6, null, "10000003");
        waitForResult(6, 0);
        assertFalse(run.isInstalled("com.example.oldapp"));
    }

    @Test
    public void listRequestWritesTheInstalledAppsToTheFile() throws Exception {
        run.installed(run.apk("com.example.oldapp", "D0000003_1.00"), "10000003", "M_OLD", "Old App", "1.00");

        request(4, DEVICE_FOLDER + "/applist.xml", null);
        waitForResult(4, 0);
        // The list is written to the file named in the request, read back here from the HDD
        // folder.
        assertTrue(read(new File(hdd, "applist.xml")).contains("10000003"));
    }

    @Test
    public void licenceFileActivationIsRefusedWithoutALicence() throws Exception {
        run.installed(run.apk("com.example.oldapp", "D0000003_1.00"), "10000003", "M_OLD", "Old App", "1.00");
        // what the device hands over when the licence server issued no licence
        File notALicence = new File(hdd, "license.zip");
        // A zip with only a response.xml holding an empty feed: no licence inside.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(notALicence))) {
            out.putNextEntry(new ZipEntry("response.xml"));
            out.write("<feed/>".getBytes("UTF-8"));
            out.closeEntry();
        }

        request(2, DEVICE_FOLDER + "/license.zip", "10000003");
        // Activation fails with -3, and the app stays DEACTIVATED with an empty licence UID.
        waitForResult(2, -3);
        assertEquals(ApplicationInfoActivateState.DEACTIVATED, appInfo("10000003").getActivationState());
        assertEquals("", appInfo("10000003").getLicenseUID());
    }

    @Test
    public void installWithoutLockIsRefusedAsBusy() throws Exception {
        // The content is never read; only the file's presence matters.
        write(new File(hdd, "marketapp.zip"), "not used");

        request(0, DEVICE_FOLDER + "/marketapp.zip", null);
        // Kind 0 is answered -27, busy, while a Zoo install runs.
        waitForResult(0, -27);
        // No INSTALL_FROM_SD request reaches the package installer.
        assertTrue(PlatformPrograms.received("com.android.packageinstaller.INSTALL_FROM_SD").isEmpty());
    }
}
