/*
 * Tests the app-update screen end to end, with UpdateTestFiles supplying the installed-app
 * records, the server catalogue and the downloadable APKs. open() starts AppUpdateActivity through
 * its manifest action. checkForUpdates presses the button while it reads "update check" and waits
 * until it becomes "update" or a dialog answers; update() ticks a row, presses the button and
 * waits for the result dialog. PlatformPrograms records the broadcasts the screen sends, so tests
 * check the arbitration request, the install request, the installed package and the recorded
 * version. Cases cover a full update, a two-APK update whose last APK the print-only machine
 * refuses, nothing newer, a failed download, too little free memory, and an app that keeps
 * refusing to stop.
 */
package jp.co.velralio.advop.serverinstallui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import jp.co.velralio.advop.installer.Adjuster;
import jp.co.velralio.advop.installer.R;
import jp.co.velralio.advop.installer.accesslog.ErrorCode;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfo;
import stubs.platform.PlatformPrograms;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateActivityTest {

    private static final String ACTION_APP_UPDATE = "jp.co.velralio.advop.serverinstallui.APP_UPDATE_ACTIVITY";
    private static final String INSTALL_FROM_SD = "com.android.packageinstaller.INSTALL_FROM_SD";
    private static final String SYS_REQ_SUPPRESS = "jp.co.velralio.isdk.sdkservice.install.SYS_REQ_SUPPRESS";
    /**
     * Product id shared by every test; PACKAGE is the app's main package.
     */
    private static final String PRODUCT_ID = "7700000401";
    private static final String PACKAGE = "com.example.update.one";

    private final Application application = RuntimeEnvironment.getApplication();
    private UpdateTestFiles files;

    @Before
    public void setUp() throws Exception {
        // Prepares the device files and the server; tearDown's finishWithServer ends both.
        files = UpdateTestFiles.withServer();
    }

    @After
    public void tearDown() throws Exception {
        files.finishWithServer();
    }

    /** Starts the screen with the install menu's intent, which must reach it through the manifest. */
    private AppUpdateActivity open() {
        return files.open(AppUpdateActivity.class, new Intent(ACTION_APP_UPDATE));
    }

    /** Index of the product in the screen's rows. */
    private static int row(AppUpdateActivity screen, String productId) {
        // infoArray is the screen's row model; the row index is looked up again after the check
        // rather than reused from before it.
        for (int i = 0; i < screen.infoArray.length; i++) {
            if (productId.equals(screen.infoArray[i].getProductID())) {
                return i;
            }
        }
        throw new AssertionError(productId + " not listed");
    }

    /** Presses "update check" and waits until the new versions are listed or a dialog answers. */
    private static void checkForUpdates(AppUpdateActivity screen) {
        // Checks the button is still in its "update check" state before pressing it.
        assertEquals(screen.getString(R.string.inst_srv_bt_update_check), screen.updateBtn.getText().toString());
        screen.updateBtn.performClick();
        // Either the button turns to "update" because something newer is listed, or a dialog
        // answers, e.g. when nothing newer exists.
        ServerStandIns.waitUntil(() -> screen.updateBtn.getText().toString()
                .equals(screen.getString(R.string.inst_srv_bt_update)) || resultDialog() != null);
    }

    /** Ticks the product and presses "update"; waits for the result dialog. */
    private static AlertDialog update(AppUpdateActivity screen, String productId) {
        screen.apk_items_check[row(screen, productId)].setChecked(true);
        screen.updateBtn.performClick();
        ServerStandIns.waitUntil(() -> resultDialog() != null);
        return resultDialog();
    }

    /** The last shown dialog other than the progress spinner, or null. */
    private static AlertDialog resultDialog() {
        // Searches newest first; ProgressDialog extends AlertDialog, so the spinner is excluded
        // explicitly, and dismissed dialogs are skipped through isShowing.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void checksListsDownloadsArbitratesInstallsAndRecordsTheNewVersion() throws Exception {
        // Installed at 1.00 and served at 1.10, so the check must list a newer version.
        files.installedApp(PRODUCT_ID, "Update One", "1.00", PACKAGE);
        files.serveComponent(PRODUCT_ID, "Update One", "1.10", null, PACKAGE);
        AppUpdateActivity screen = open();
        int row = row(screen, PRODUCT_ID);
        assertEquals("1.00", screen.oldVerName[row].getText().toString());

        checkForUpdates(screen);
        row = row(screen, PRODUCT_ID);
        assertEquals(screen.getString(R.string.inst_srv_bt_update), screen.updateBtn.getText().toString());
        assertEquals("1.10", screen.newVerName[row].getText().toString());

        AlertDialog result = update(screen, PRODUCT_ID);
        assertEquals(screen.getString(R.string.succeed_all_message), shadowOf(result).getTitle().toString());
        assertTrue(message(result), message(result).contains("Update One: ver1.00\u21921.10"));
        // arbitration asked the app, then the package installer installed the downloaded archive
        assertEquals(PACKAGE, PlatformPrograms.received(SYS_REQ_SUPPRESS)
                .get(0).getStringExtra("PKG_NAME"));
        Intent install = PlatformPrograms.received(INSTALL_FROM_SD).get(0);
        // The install request carries the product id and the version being replaced.
        assertEquals(PRODUCT_ID, install.getStringExtra("PRODUCT_ID"));
        assertEquals("1.00", install.getStringExtra("OLD_APK_VERSION"));
        // The package manager now reports versionName "D7700000401_1.10" for the package.
        assertEquals("D" + PRODUCT_ID + "_1.10", application.getPackageManager().getPackageInfo(PACKAGE, 0).versionName);
        // The stored app record is moved to the new version.
        assertEquals("1.10", UpdateTestFiles.readApp(PRODUCT_ID).getVersion());
        // the row's installed version now shows the recorded one
        assertEquals("1.10", screen.oldVerName[row].getText().toString());
    }

    /** A two-APK app whose last APK the print-only machine refuses: the first is still installed from the download. */
    @Test
    public void aRefusedLastApkLeavesTheDownloadToTheEarlierApksInstall() throws Exception {
        // One app with two packages, both installed at 1.00 and served at 1.10.
        String second = "com.example.update.two";
        files.installedApp(PRODUCT_ID, "Update Pair", "1.00", PACKAGE, second);
        files.serveComponent(PRODUCT_ID, "Update Pair", "1.10", null, PACKAGE, second);
        // Sets the print-only machine type; the finally block sets 0 again so later tests see the
        // other type.
        UpdateTestFiles.machineType(1);
        try {
            AppUpdateActivity screen = open();
            checkForUpdates(screen);
            // Cleared so the loop below waits for the map filled by this update run, not one left
            // from the check.
            AppUpdateActivity.apkInfoMap = null;
            screen.apk_items_check[row(screen, PRODUCT_ID)].setChecked(true);
            screen.updateBtn.performClick();
            // the APKs go in the download map's order, which varies: the last one is swapped for one that
            // needs the copier, before the main looper runs the install
            long end = System.currentTimeMillis() + 10000;
            // Polls up to 10 s for both APKs to be in the map; a time-out fails the assertion.
            while (AppUpdateActivity.apkInfoMap == null || AppUpdateActivity.apkInfoMap.size() < 2) {
                assertTrue(System.currentTimeMillis() < end);
                Thread.sleep(20);
            }
            CheetahApplicationInfo last = null;
            // Iteration leaves last holding the map's final key, the APK installed last.
            for (CheetahApplicationInfo apk : AppUpdateActivity.apkInfoMap.keySet()) {
                last = apk;
            }
            // The package that is not last is the one expected to install.
            String first = PACKAGE.equals(last.getPackageName()) ? second : PACKAGE;
            // Swaps in an APK whose metadata requires the copy function, which the print-only
            // machine refuses.
            AppUpdateActivity.apkInfoMap.put(last, files.apk(PRODUCT_ID, last.getPackageName(), "1.10",
                    Collections.singletonMap("jp.co.velralio.advop.metadata.RequiredFunction", "limit_func_copy")));

            ServerStandIns.waitUntil(() -> resultDialog() != null);
            // Exactly one install request must be sent, for the first package, which then reports
            // version 1.10.
            ServerStandIns.waitUntil(() -> !PlatformPrograms.received(INSTALL_FROM_SD).isEmpty());
            assertEquals("D" + PRODUCT_ID + "_1.10", application.getPackageManager().getPackageInfo(first, 0).versionName);
            assertEquals(1, PlatformPrograms.received(INSTALL_FROM_SD).size());
        } finally {
            UpdateTestFiles.machineType(0);
        }
    }

    @Test
    public void anUpdateCheckThatFindsNothingNewerSaysSoAndKeepsTheCheckButton() throws Exception {
        // Installed and served at the same version, so the check finds nothing newer.
        files.installedApp(PRODUCT_ID, "Update One", "1.10", PACKAGE);
        files.serveComponent(PRODUCT_ID, "Update One", "1.10", null, PACKAGE);
        AppUpdateActivity screen = open();

        checkForUpdates(screen);

        assertEquals(screen.getString(R.string.inst_srv_no_update_info_msg), message(resultDialog()));
        // The button stays in its "update check" state.
        assertEquals(screen.getString(R.string.inst_srv_bt_update_check), screen.updateBtn.getText().toString());
    }

    @Test
    public void aDownloadThatFailsIsReportedAndNothingIsInstalledOrRecorded() throws Exception {
        files.installedApp(PRODUCT_ID, "Update One", "1.00", PACKAGE);
        // listed at 1.10, but the file is not on the server: the download gets 404
        files.catalogue(PRODUCT_ID, "1.10", PRODUCT_ID + ".zip", "Update One");
        AppUpdateActivity screen = open();
        checkForUpdates(screen);

        AlertDialog result = update(screen, PRODUCT_ID);

        // The title is the failure text, the message begins with the all-failed text and names the
        // app; no install request is sent and the record stays at 1.00.
        assertEquals(screen.getString(R.string.failed), shadowOf(result).getTitle().toString());
        assertTrue(message(result), message(result).startsWith(screen.getString(R.string.failed_all_message)));
        assertTrue(message(result), message(result).contains("Update One:"));
        assertTrue(PlatformPrograms.received(INSTALL_FROM_SD).isEmpty());
        assertEquals("1.00", UpdateTestFiles.readApp(PRODUCT_ID).getVersion());
    }

    @Test
    public void tooLittleFreeMemoryStopsBeforeTheDownload() throws Exception {
        // Clears Robolectric's registered file-system sizes, so the free-memory check sees too
        // little space.
        ShadowStatFs.reset();
        files.installedApp(PRODUCT_ID, "Update One", "1.00", PACKAGE);
        files.serveComponent(PRODUCT_ID, "Update One", "1.10", null, PACKAGE);
        AppUpdateActivity screen = open();
        checkForUpdates(screen);

        AlertDialog result = update(screen, PRODUCT_ID);

        assertEquals(screen.getString(R.string.not_enough_memory), message(result));
        // The button is enabled again after the refusal, and nothing is installed or recorded.
        assertTrue(screen.updateBtn.isEnabled());
        assertTrue(PlatformPrograms.received(INSTALL_FROM_SD).isEmpty());
        assertEquals("1.00", UpdateTestFiles.readApp(PRODUCT_ID).getVersion());
    }

    @Test
    public void anAppThatRefusesToStopIsAskedAboutAndADeclineLeavesItAsItWas() throws Exception {
        files.installedApp(PRODUCT_ID, "Update One", "1.00", PACKAGE);
        files.serveComponent(PRODUCT_ID, "Update One", "1.10", null, PACKAGE);
        // Makes the PlatformPrograms double refuse to stop this package.
        PlatformPrograms.suppressingPackages.add(PACKAGE);
        AppUpdateActivity screen = open();
        checkForUpdates(screen);
        screen.apk_items_check[row(screen, PRODUCT_ID)].setChecked(true);
        screen.updateBtn.performClick();
        // Waits until the arbitration request is sent before feeding results to the Adjuster.
        ServerStandIns.waitUntil(() -> !PlatformPrograms.received(SYS_REQ_SUPPRESS).isEmpty());

        // the app keeps refusing: the arbitration's retries (every 5 s, about 3 minutes) run out
        Adjuster adjuster = screen.adjuster;
        // Feeds MAX_RETRY_COUNT + 1 rejections straight to the screen's Adjuster, so the test need
        // not wait out the real intervals.
        for (int i = 0; i <= Adjuster.MAX_RETRY_COUNT; i++) {
            adjuster.receiveResult(Adjuster.REJECT);
        }
        ServerStandIns.waitUntil(() -> resultDialog() != null);
        AlertDialog confirm = resultDialog();
        // The confirmation is titled with the app name and asks whether to update anyway.
        assertEquals("Update One", shadowOf(confirm).getTitle().toString());
        assertEquals(screen.getString(R.string.update_confirm_dialog_message), message(confirm));

        // The negative button declines the update.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ServerStandIns.waitUntil(() -> resultDialog() != null);
        AlertDialog result = resultDialog();
        assertEquals(screen.getString(R.string.failed), shadowOf(result).getTitle().toString());
        // The app's line reads "name:" + the failure text + "(" + ARBITRATION_FAILURE's number +
        // ")".
        assertTrue(message(result), message(result).contains("Update One:" + screen.getString(R.string.failed)
                + "(" + ErrorCode.ARBITRATION_FAILURE.getNumber() + ")"));
        // Declining sends no install request and keeps the record at 1.00.
        assertTrue(PlatformPrograms.received(INSTALL_FROM_SD).isEmpty());
        assertEquals("1.00", UpdateTestFiles.readApp(PRODUCT_ID).getVersion());
    }
}
