/*
 * Robolectric tests of what runs after a firmware update. The device's PullFwUpdateResult resource
 * starts PullFirmwareUpdateResultService, which takes the install or update requests saved before
 * the update and checks them with the component server. It then downloads and installs the
 * components and shows the result in an overlay window. Each test puts a component on the server
 * with onServer, saves a request that sets zoo_state to FIRMUPDATE_WAITING, and sends the result.
 * It checks the overlay text, the package manager, AppInfo, the NOTIFY_FIRMWARE_UPDATE broadcast
 * and the stored zoo_state. The last test covers a boot that finds a failed update.
 */
package jp.co.velralio.advop.installer.zoo;

import static jp.co.velralio.advop.installer.InstallJobTestSupport.appInfo;
import static jp.co.velralio.advop.installer.InstallJobTestSupport.appPackage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import jp.co.velralio.advop.installer.InstallJobTestSupport;
import jp.co.velralio.advop.installer.PackageInstallResultService;
import jp.co.velralio.advop.installer.PackageInstallService;
import jp.co.velralio.advop.installer.R;
import jp.co.velralio.advop.serverinstallui.ApplicationInfoApplicationType;
import jp.co.velralio.advop.serverinstallui.ServerStandIns;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stubs.platform.PlatformPrograms;
import stubs.server.ComponentServer;

/**
 * Job 21: after a firmware update the device's PullFwUpdateResult reaches
 * PullFirmwareUpdateResultReceiver; PullFirmwareUpdateResultService checks the saved install
 * requests with the component server, downloads and installs them and shows the result.
 */
@RunWith(RobolectricTestRunner.class)
public class PullFirmwareUpdateResultServiceTest {

    /**
     * Broadcast whose isSuccess extra reports the firmware result; setUp starts collecting it.
     */
    private static final String NOTIFY_FIRMWARE_UPDATE = "jp.co.velralio.advop.installer.action.NOTIFY_FIRMWARE_UPDATE";

    private InstallJobTestSupport run;
    private SharedPreferences prefs;
    private List<Intent> firmwareResults;

    @AfterClass
    public static void stopLogServer() {
        InstallJobTestSupport.stopLogServer();
    }

    @Before
    public void setUp() throws Exception {
        // Both services are run by the support class, since the install result goes through
        // PackageInstallResultService.
        run = new InstallJobTestSupport(PullFirmwareUpdateResultService.class, PackageInstallResultService.class);
        prefs = run.packagePrefs();
        // The parent of the download folder is cleaned after the run.
        run.cleanUpAfter(new File(run.application.getString(R.string.inst_srv_download_path)).getParent());
        ServerStandIns.start();
        ServerStandIns.serveControllerRequestService();
        // Reports 1000000 total, free and available blocks for the data directory.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 1000000, 1000000);
        // Collected from now on, so index 0 is the first result sent in a test.
        firmwareResults = run.listen(NOTIFY_FIRMWARE_UPDATE);
    }

    @After
    public void tearDown() {
        run.finish();
        ServerStandIns.stop();
        ShadowStatFs.reset();
    }

    /** A component on the server: its package and its line in the catalogue. */
    private void onServer(String packageName, String productId, String title, String version, boolean needActivate)
            throws Exception {
        // The version name joins D, the product id without its first digit, and the version:
        // "10000008" with "1.01" gives D0000008_1.01.
        File apk = run.apk(packageName, "D" + productId.substring(1) + "_" + version);
        String file = packageName + ".zip";
        // The archive is named after the package, with product code "M_" plus the product id.
        appPackage(new File(ComponentServer.folder(), file), apk, productId, "M_" + productId, title, version, needActivate);
        // Files.write replaces the catalogue, so it lists only the last component put on the
        // server: product id, version, type, file and title, tab-separated.
        Files.write(new File(ComponentServer.folder(), "catalogue.tsv").toPath(),
                (productId + "\t" + version + "\tTYPEJ_APPLICATION\t" + file + "\t" + title + "\n")
                        .getBytes(StandardCharsets.UTF_8));
    }

    /** A request saved by the Zoo screens before they started the firmware update. */
    private void requested(InstallRequestedInfo request) {
        ServerInstallUtil.saveInstallRequestedInfo(run.application, request);
        // FIRMUPDATE_WAITING marks saved requests that wait for the firmware result.
        prefs.edit().putInt("zoo_state", InstallState.FIRMUPDATE_WAITING.getId()).commit();
    }

    private void installRequested(String productId) {
        // An install request for one product with fixed values for the other fields.
        requested(InstallRequestedInfo.createInstallRequestedInfo(Collections.singletonList(productId),
                "ABCDE12345ABCDE12345ABCDE", ApplicationInfoApplicationType.MONO, "", 0x9abcL, ""));
    }

    private void firmwareUpdated(int result, int reason) {
        // Tests use result 1 with reason 0 for success and result 0 with reason 3 for the HDD
        // failure.
        run.sendResource("PullFwUpdateResult", "result", result, "reason", reason);
    }

    private static List<View> overlays() {
        // The result is shown as a window added to the window manager, so it is read from there
        // and not from an activity.
        ShadowWindowManagerImpl windows = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        return windows.getViews();
    }

    private static String text(View overlay, int id) {
        return ((TextView) overlay.findViewById(id)).getText().toString();
    }

    private boolean resultShown() {
        // An overlay alone is not enough, since the progress message is also an overlay; the
        // result is shown once its OK button is visible.
        return !overlays().isEmpty()
                && overlays().get(0).findViewById(R.id.blue_dialog_button3).getVisibility() == View.VISIBLE;
    }

    @Test
    public void savedUpdateIsDownloadedAndInstalledAfterTheFirmwareUpdate() throws Exception {
        // Version 1.00 is installed, 1.01 is on the server, and the saved request is an update
        // made as ADMIN.
        run.installed(run.apk("com.example.zooapp", "D0000008_1.00"), "10000008", "M_10000008", "Zoo App", "1.00");
        onServer("com.example.zooapp", "10000008", "Zoo App", "1.01", false);
        requested(InstallRequestedInfo.createUpdateRequestedInfo(Collections.singletonList("10000008"),
                AuthenticationManager.LoginUser.ADMIN, 0x9abcL));

        firmwareUpdated(1, 0);
        run.waitUntil("result view", this::resultShown);
        View overlay = overlays().get(0);
        assertEquals(run.application.getString(R.string.zoo_message_update_done),
                text(overlay, R.id.zoo_dialog_list_line_update));
        assertEquals("Zoo App", text(overlay, R.id.listitem_text));
        assertEquals("D0000008_1.01",
                run.application.getPackageManager().getPackageInfo("com.example.zooapp", 0).versionName);
        assertEquals("1.01", appInfo("10000008").getVersion());
        // The default false makes a missing extra fail.
        assertTrue(firmwareResults.get(0).getBooleanExtra("isSuccess", false));
        // After success the state goes back to WAITING, and the saved info in tmpInstallInfo is
        // emptied.
        assertEquals(InstallState.WAITING.getId(), prefs.getInt("zoo_state", -1));
        assertEquals("", run.application.getSharedPreferences("tmpInstallInfo", Context.MODE_PRIVATE).getString("info", ""));

        // Pressing OK removes the overlay, and the service is then no longer running.
        overlay.findViewById(R.id.blue_dialog_button3).performClick();
        run.pump();
        assertTrue(overlays().isEmpty());
        assertNull(run.service(PullFirmwareUpdateResultService.class));
    }

    @Test
    public void appWhoseActivationIsRefusedIsRemovedAgain() throws Exception {
        // This component needs activation, which the licence server refuses.
        onServer("com.example.paidapp", "10000007", "Paid App", "1.00", true);
        installRequested("10000007");

        firmwareUpdated(1, 0);
        run.waitUntil("result view", this::resultShown);
        View overlay = overlays().get(0);
        // the licence server refused: E06, shown as 702
        assertEquals(run.application.getString(R.string.zoo_display_error_code, "702"),
                text(overlay, R.id.listitem_errorcode));
        // After the refusal the app is uninstalled again through REQ_REMOTE_UNINSTALL.
        assertFalse(PlatformPrograms.received("com.android.packageinstaller.REQ_REMOTE_UNINSTALL").isEmpty());
        assertFalse(run.isInstalled("com.example.paidapp"));
    }

    @Test
    public void freeAppSavedForInstallIsInstalledWithoutActivation() throws Exception {
        onServer("com.example.freeapp", "10000005", "Free App", "1.00", false);
        installRequested("10000005");

        firmwareUpdated(1, 0);
        run.waitUntil("result view", this::resultShown);
        assertTrue(run.isInstalled("com.example.freeapp"));
        assertTrue(PlatformPrograms.received("com.android.packageinstaller.REQ_REMOTE_UNINSTALL").isEmpty());
        // The app is recorded as not needing activation.
        assertFalse(appInfo("10000005").isNeedActivate());
    }

    @Test
    public void failedFirmwareUpdateShowsItsReasonAndDropsTheRequests() throws Exception {
        onServer("com.example.zooapp", "10000006", "Zoo App", "1.00", false);
        installRequested("10000006");

        // Result 0 with reason 3 is the failure shown with the HDD-not-available message.
        firmwareUpdated(0, 3);
        run.waitUntil("message", this::resultShown);
        assertEquals(run.application.getString(R.string.zoo_message_error_firmupdate_failed_hdd_not_available),
                text(overlays().get(0), R.id.zoo_dialog_list_line_install));
        // The default true makes a missing extra fail; the request is dropped and nothing
        // installs.
        assertFalse(firmwareResults.get(0).getBooleanExtra("isSuccess", true));
        assertFalse(run.isInstalled("com.example.zooapp"));
        assertEquals(InstallState.WAITING.getId(), prefs.getInt("zoo_state", -1));
    }

    @Test
    public void bootBlocksOperationUntilTheFailedUpdateIsReported() throws Exception {
        // Stored before boot: install state UPDATE, result 2, and zoo_state FIRMUPDATING.
        prefs.edit().putInt("state", PackageInstallService.State.UPDATE.getInt()).putInt("result", 2)
                .putInt("zoo_state", InstallState.FIRMUPDATING.getId()).commit();

        run.application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        run.pump();
        // On boot the state becomes FIRMUPDATE_WAITING, and the progress message overlay blocks
        // operation.
        assertEquals(InstallState.FIRMUPDATE_WAITING.getId(), prefs.getInt("zoo_state", -1));
        assertEquals(run.application.getString(R.string.package_install_progress_message),
                text(overlays().get(0), R.id.zoo_dialog_list_line_install));

        // the device asks again after the reboot; the update had failed
        run.sendResource("CheetahUpdateReq", "updateReq", 1, "filePath", "/hdd/ts/firm/CheetahDir/", "firmwareNum", 0,
                "mode", 5);
        // The repeated request puts the state back to FIRMUPDATING and removes the overlay.
        assertEquals(InstallState.FIRMUPDATING.getId(), prefs.getInt("zoo_state", -1));
        assertTrue(overlays().isEmpty());
        // The last service started by the app is PackageInstallService.
        assertEquals(PackageInstallService.class.getName(),
                run.otherServices.get(run.otherServices.size() - 1).getComponent().getClassName());
    }
}
