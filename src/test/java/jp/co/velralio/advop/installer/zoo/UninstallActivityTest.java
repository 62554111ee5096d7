package jp.co.velralio.advop.installer.zoo;

import static jp.co.velralio.advop.installer.zoo.ScreenRun.waitForMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.co.velralio.advop.cats.CatsProfile;
import jp.co.velralio.advop.installer.Adjuster;
import jp.co.velralio.advop.installer.CheetahInfoReferenceService;
import jp.co.velralio.advop.installer.R;
import jp.co.velralio.advop.langinstaller.LanguagePack;
import jp.co.velralio.advop.serverinstallui.ApplicationInfoActivateState;
import jp.co.velralio.advop.serverinstallui.ApplicationInfoApplicationType;
import jp.co.velralio.advop.serverinstallui.ServerStandIns;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfo;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfoDocument;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.platform.PlatformPrograms;

/** Job 10: uninstall by URI, from the VIEW intent through arbitration and the package installer to the result list. */
@RunWith(RobolectricTestRunner.class)
public class UninstallActivityTest {

    /**
     * Ten digits, the length longer ids are cut to.
     */
    private static final String PRODUCT_ID = "1234567890";
    private static final String PACKAGE = "com.example.scanapp";
    private static final String PRODUCT_ID_2 = "1234567891";
    private static final String PACKAGE_2 = "com.example.faxapp";

    private ScreenRun run;

    @Before
    public void setUp() {
        run = new ScreenRun();
    }

    @After
    public void tearDown() {
        run.close();
    }

    /**
     * Shorthand for the first app, whose values the assertions below expect.
     */
    private void appInfo(ApplicationInfoApplicationType type, boolean needActivate) {
        appInfo(PRODUCT_ID, "Scan App", "D1234567", PACKAGE, "M_SCAN", type, needActivate);
    }

    private void appInfo(String productId, String name, String partNumber, String packageName, String moduleId,
            ApplicationInfoApplicationType type, boolean needActivate) {
        // needActivate decides whether the entry carries the licence UID "UID-1"; the hybrid test
        // checks that it survives.
        CheetahApplicationInfo info = new CheetahApplicationInfo(name, "1.20", partNumber,
                "TYPEJ_APPLICATION", productId, needActivate ? "UID-1" : "", ApplicationInfoActivateState.ACTIVATED,
                packageName, needActivate, moduleId);
        info.setApplicationType(type);
        run.addAppInfo(info);
    }

    /**
     * Appends the query to the delete path; the refusal test builds its own intents because it
     * also varies the path.
     */
    private UninstallActivity launch(String query) {
        return run.launch(UninstallActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("jcrai://installserver/delete?" + query))
                .setClassName("jp.co.velralio.advop.installer", UninstallActivity.class.getName()));
    }

    /**
     * Joins the names of all rows in the result list with no separator, so two apps read "Scan
     * AppFax App".
     */
    private static String listed(UninstallActivity screen) {
        LinearLayout list = (LinearLayout) screen.findViewById(R.id.zoo_dialog);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.append(((TextView) list.getChildAt(i).findViewById(R.id.listitem_text)).getText());
        }
        return names.toString();
    }

    /**
     * Class names of every service the app started, used to check that the version list was sent.
     */
    private List<String> startedServices() {
        List<String> names = new ArrayList<>();
        for (Intent intent : shadowOf(run.app()).getAllStartedServices()) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }

    /**
     * getPackageInfo throws NameNotFoundException for an absent package, which becomes false here.
     */
    private static boolean installed(String packageName) {
        try {
            RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Test
    public void twoNativeAppsAreArbitratedUninstalledLoggedListedAndCleanedUp() throws Exception {
        appInfo(ApplicationInfoApplicationType.MONO, false);
        appInfo(PRODUCT_ID_2, "Fax App", "D7654321", PACKAGE_2, "M_FAX", ApplicationInfoApplicationType.MONO, false);
        // the first carries a language pack, deleted before its uninstall is queued
        PackageInfo language = ServerStandIns.packageInfo(PACKAGE, "D1234567_1.20");
        language.applicationInfo.metaData = new Bundle();
        language.applicationInfo.metaData.putString("jp.co.velralio.metadata.language_pack", "fr");
        shadowOf(run.app().getPackageManager()).installPackage(language);
        // The expanded pack sits under OVERLAY_DIR named after the package; the test later expects
        // it deleted.
        File expanded = new File(LanguagePack.OVERLAY_DIR, PACKAGE);
        run.keepDeviceFile(expanded.getPath());
        expanded.getParentFile().mkdirs();
        expanded.createNewFile();
        run.installPackage(PACKAGE_2, "D7654321_1.20");
        // Started before launch so every log the uninstall writes is caught.
        run.startLogServer();
        // ids longer than 10 digits are cut to 10
        UninstallActivity screen = launch("productId=" + PRODUCT_ID + "99," + PRODUCT_ID_2);

        waitForMessage(screen, R.string.zoo_message_delete_done);
        assertEquals("Scan AppFax App", listed(screen));
        assertFalse(installed(PACKAGE));
        assertFalse(installed(PACKAGE_2));
        assertFalse(expanded.exists());
        List<String> asked = new ArrayList<>();
        // One suppress request per app, each with MODE 1; the package names are collected to check
        // their order.
        for (Intent ask : PlatformPrograms.received("jp.co.velralio.isdk.sdkservice.install.SYS_REQ_SUPPRESS")) {
            assertEquals(1, ask.getIntExtra("MODE", -1));
            asked.add(ask.getStringExtra("PKG_NAME"));
        }
        // Arbitration follows the order of the ids in the query.
        assertEquals(Arrays.asList(PACKAGE, PACKAGE_2), asked);
        List<String> removedPackages = new ArrayList<>();
        for (Intent request : PlatformPrograms.received("com.android.packageinstaller.REQ_REMOTE_UNINSTALL")) {
            removedPackages.addAll(request.getStringArrayListExtra("TARGET_PACKAGE_NAME_LIST"));
        }
        // the language pack's app is queued once its pack is deleted, so the order may vary
        Collections.sort(removedPackages);
        // After sorting, faxapp comes before scanapp.
        assertEquals(Arrays.asList(PACKAGE_2, PACKAGE), removedPackages);
        // the version list goes to the device afterwards
        assertTrue(startedServices().contains(CheetahInfoReferenceService.class.getName()));

        // the package installer asked the app to clean up after each removal: the entries are gone
        ScreenRun.waitUntil("clean-up", PlatformPrograms::cleanedUp);
        // Read only after the clean-up wait, since the entries are removed by that clean-up and
        // not by the uninstall itself.
        Map<String, CheetahApplicationInfo> recorded = new CheetahApplicationInfoDocument(null)
                .readCheetahApplicationInfo();
        assertFalse(recorded.containsKey(PRODUCT_ID));
        assertFalse(recorded.containsKey(PRODUCT_ID_2));

        // each app's log follows a start log of its own; the clean-up logs each removal (sd-delete)
        List<String> starts = new ArrayList<>();
        List<String> removals = new ArrayList<>();
        List<String> cleanUps = new ArrayList<>();
        // Start logs carry accCnfgName; the others split by accFairUpdateMode into removal logs
        // ("remote") and clean-up logs.
        for (Map<String, String> log : run.writeLogs()) {
            if (log.containsKey("accCnfgName")) {
                starts.add(log.get("accCnfgName"));
                continue;
            }
            // the removed app's part number and version are the previous ones; there is no new one
            String removed = log.get("accFairResult") + " " + log.get("accFairUpdateModuleName") + " "
                    + log.get("accFairPrePartsNumber") + " " + log.get("accFairPreVersion") + " "
                    + log.get("accFairNewPartsNumber") + " " + log.get("accFairNewVersion");
            ("remote".equals(log.get("accFairUpdateMode")) ? removals : cleanUps).add(removed);
        }
        // One start log per removed app.
        assertEquals(Arrays.asList("Firmware Update Start", "Firmware Update Start"), starts);
        // Each string is result, module, previous part number, previous version, then "none none"
        // for the absent new ones; after sorting, M_FAX comes before M_SCAN in both lists.
        List<String> expected = Arrays.asList("success M_FAX D7654321 1.20 none none",
                "success M_SCAN D1234567 1.20 none none");
        Collections.sort(removals);
        assertEquals(expected, removals);
        Collections.sort(cleanUps);
        assertEquals(expected, cleanUps);
    }

    @Test
    public void aPackageTheInstallerCannotRemoveIsListedAsFailed() throws Exception {
        // in AppInfo.xml but not installed: the package installer answers DELETE_FAILED_INTERNAL_ERROR
        appInfo(ApplicationInfoApplicationType.MONO, false);
        run.startLogServer();
        // The productIdNative parameter names the app just as productId does.
        UninstallActivity screen = launch("productIdNative=" + PRODUCT_ID);

        waitForMessage(screen, R.string.zoo_message_delete_failed);
        assertEquals("Scan App", listed(screen));
        // Index 0 is the start log that comes before each app's log, so index 1 is the removal
        // log.
        Map<String, String> removed = run.writeLogs().get(1);
        assertEquals("ng-other", removed.get("accFairResult"));
        // A failure log also carries an error code field.
        assertTrue(removed.containsKey("accFairUpdateErrCode"));
    }

    /** An app that refuses to stop through every retry: nothing is removed, and the screen shows the failure. */
    @Test
    public void aRefusedArbitrationIsListedAsFailedAndNothingIsRemoved() {
        appInfo(ApplicationInfoApplicationType.MONO, false);
        run.installPackage(PACKAGE, "D1234567_1.20");
        // Marks the package as one that refuses to stop.
        PlatformPrograms.suppressingPackages.add(PACKAGE);
        UninstallActivity screen = launch("productId=" + PRODUCT_ID);
        // Waits until arbitration has asked the app, so the adjuster is awaiting an answer before
        // the rejections arrive.
        ServerStandIns.waitUntil(() -> !PlatformPrograms.received("jp.co.velralio.isdk.sdkservice.install.SYS_REQ_SUPPRESS").isEmpty());

        // The adjuster is private to the screen, so it is reached by reflection to feed results
        // directly.
        Adjuster adjuster = ReflectionHelpers.getField(screen, "mAdjuster");
        // The <= gives MAX_RETRY_COUNT + 1 rejections: the first answer plus one per retry,
        // exhausting all of them.
        for (int i = 0; i <= Adjuster.MAX_RETRY_COUNT; i++) {
            adjuster.receiveResult(Adjuster.REJECT);
        }
        waitForMessage(screen, R.string.zoo_message_delete_failed);
        assertEquals("Scan App", listed(screen));
        // With arbitration refused, no uninstall request is ever sent and the package stays.
        assertTrue(PlatformPrograms.received("com.android.packageinstaller.REQ_REMOTE_UNINSTALL").isEmpty());
        assertTrue(installed(PACKAGE));
    }

    @Test
    public void requestsNamingNoInstalledProductAreRefusedBeforeAnyRequest() {
        String[] uris = {
            "jcrai://installserver/remove?productId=" + PRODUCT_ID,  // wrong path
            "jcrai://installserver/delete?productId=1234567",         // fewer than 8 digits
            "jcrai://installserver/delete?productId=87654321",        // well formed, not installed
            "jcrai://installserver/delete",                           // no product
        };
        // Closing and rebuilding the run per URI keeps each case's received requests and files
        // separate; tearDown closes the last one.
        for (String uri : uris) {
            run.close();
            run = new ScreenRun();
            appInfo(ApplicationInfoApplicationType.MONO, false);
            run.installPackage(PACKAGE, "D1234567_1.20");
            UninstallActivity screen = run.launch(UninstallActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                    .setClassName("jp.co.velralio.advop.installer", UninstallActivity.class.getName()));

            // All four cases end with the same error and send neither a suppress nor an uninstall
            // request.
            waitForMessage(screen, R.string.zoo_message_error_delete_fail);
            assertTrue(uri, PlatformPrograms.received("jp.co.velralio.isdk.sdkservice.install.SYS_REQ_SUPPRESS").isEmpty());
            assertTrue(uri, PlatformPrograms.received("com.android.packageinstaller.REQ_REMOTE_UNINSTALL").isEmpty());
            assertTrue(uri, installed(PACKAGE));
        }
    }

    @Test
    public void hybridAppDeactivationIsRefusedByTheLicenceServerAndNothingIsRemoved() throws Exception {
        // needActivate true records a licence UID, so the app must be deactivated before removal.
        appInfo(ApplicationInfoApplicationType.MONO, true);
        // Stopped in finally so a failed assertion does not leave the servers running for later
        // tests.
        ServerStandIns.start();
        try {
            UninstallActivity screen = launch("productIdHybrid=" + PRODUCT_ID);

            waitForMessage(screen, R.string.zoo_message_delete_failed);
            assertEquals("Scan App", listed(screen));
            // The screen queried the VM information but never reached hybridAppMngReq once
            // deactivation was refused.
            assertTrue(CatsProfile.calls.contains("getJavaVmInfo()"));
            assertFalse(CatsProfile.calls.toString().contains("hybridAppMngReq"));
            CheetahApplicationInfo stored = new CheetahApplicationInfoDocument(null)
                    .readCheetahApplicationInfo().get(PRODUCT_ID);
            // The refused deactivation leaves the entry activated with its licence UID unchanged.
            assertEquals(ApplicationInfoActivateState.ACTIVATED, stored.getActivationState());
            assertEquals("UID-1", stored.getLicenseUID());
        } finally {
            ServerStandIns.stop();
        }
    }
}
