package jp.co.velralio.advop.serverinstallui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.velralio.advop.cats.CatsProfile;
import jp.co.velralio.advop.cheetahlog.AccessLog;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfo;

@RunWith(RobolectricTestRunner.class)
public class DeActivationReceiverTest {

    private static final String DEACTIVATION = "jp.co.velralio.advop.serverinstallui.DEACTIVATION";
    private static final String DEACTIVATION_RESULT = "jp.co.velralio.advop.serverinstallui.DEACTIVATION_RESULT";
    private static final String STATUS_CHANGED = "jp.co.velralio.advop.installer.NOTIFY_APPLICATION_STATUS_CHANGED";
    /**
     * Values of the MODE extra.
     */
    private static final int DEACTIVATE = 0;
    private static final int CLEAN_UP = 1;

    private List<Intent> results;

    @Before
    public void setUp() {
        CatsProfile.reset();
        AppInfoXml.trackDeviceFiles();
        results = AppInfoXml.record(DEACTIVATION_RESULT);
    }

    @After
    public void tearDown() {
        ServerStandIns.stop();
        AppInfoXml.removeCreated();
    }

    /** Sends the request and waits for DEACTIVATION_RESULT; returns its RESULT. */
    private int request(Bundle extras) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DEACTIVATION).putExtras(extras));
        // The reply can arrive after sendBroadcast returns, so the test polls until one has been
        // recorded.
        ServerStandIns.waitUntil(() -> !results.isEmpty());
        Intent result = results.remove(0);
        // Every reply must echo the MODE it answers.
        assertEquals(extras.getInt("MODE"), result.getIntExtra("MODE", 99));
        // 99 is never a valid RESULT, so a missing extra fails each comparison.
        return result.getIntExtra("RESULT", 99);
    }

    private static Bundle cleanUp(String packageName, int uninstallResult) {
        Bundle extras = new Bundle();
        extras.putInt("MODE", CLEAN_UP);
        extras.putString("PACKAGE_NAME", packageName);
        // 1 reports a successful uninstall and 0 a failed one, as the clean-up tests use them.
        extras.putInt("UNINSTALL_RESULT", uninstallResult);
        return extras;
    }

    private static Bundle deactivate(String packageName) {
        Bundle extras = new Bundle();
        extras.putInt("MODE", DEACTIVATE);
        extras.putString("PACKAGE_NAME", packageName);
        return extras;
    }

    /** Result and error code of the access logs the receiver handed to LogWriterIntentService. */
    private static List<String> loggedResults() {
        List<String> logged = new ArrayList<String>();
        for (AccessLog log : AppInfoXml.startedLogs()) {
            // Each log becomes its result value, followed after a space by the error code value
            // when one is set, e.g. "ng-other uninstall-fail" or plain "success".
            logged.add(log.getAccFairResult().get("logValue")
                    + (log.getAccFairUpdateErrCode() == null ? "" : " " + log.getAccFairUpdateErrCode().get("logValue")));
        }
        return logged;
    }

    @Test
    public void cleanUpAfterUninstallRemovesTheEntryAndTellsTheHomeScreen() throws Exception {
        List<Intent> changes = AppInfoXml.record(STATUS_CHANGED);
        AppInfoXml.add(AppInfoXml.entry("12345678", "com.example.app", ApplicationInfoActivateState.ACTIVATED));
        AppInfoXml.add(AppInfoXml.entry("87654321", "com.example.keep", ApplicationInfoActivateState.ACTIVATED));

        // The second entry guards against a clean-up that removes more than the named package.
        assertEquals(0, request(cleanUp("com.example.app", 1)));

        assertNull(AppInfoXml.read("12345678"));
        assertNotNull(AppInfoXml.read("87654321"));
        assertEquals(1, changes.size());
        // The home screen is told the removed app's product ID, once.
        assertEquals(Arrays.asList("12345678"), changes.get(0).getStringArrayListExtra("product_id"));
        assertEquals(Arrays.asList("success"), loggedResults());
    }

    @Test
    public void failedUninstallKeepsTheEntryAndLogsTheFailure() throws Exception {
        AppInfoXml.add(AppInfoXml.entry("12345678", "com.example.app", ApplicationInfoActivateState.ACTIVATED));

        // A failed uninstall answers -1 and leaves the entry in place.
        assertEquals(-1, request(cleanUp("com.example.app", 0)));

        assertNotNull(AppInfoXml.read("12345678"));
        assertEquals(Arrays.asList("ng-other uninstall-fail"), loggedResults());
    }

    @Test
    public void cleanUpOfEachApkOfAMultiApkAppRemovesTheWholeEntryWithTheLastOne() throws Exception {
        // the parent carries the last APK's package name, as the firmware update writes it
        CheetahApplicationInfo parent = AppInfoXml.entry("22223333", "com.example.second", ApplicationInfoActivateState.ACTIVATED);
        parent.setApplicationInfoList(new ArrayList<CheetahApplicationInfo>(Arrays.asList(
                AppInfoXml.entry("22223333", "com.example.first", ApplicationInfoActivateState.ACTIVATED),
                AppInfoXml.entry("22223333", "com.example.second", ApplicationInfoActivateState.ACTIVATED))));
        AppInfoXml.add(parent);

        // Cleaning up the first APK removes only that child, leaves one and answers 0. The second
        // clean-up then removes the whole entry.
        assertEquals(0, request(cleanUp("com.example.first", 1)));
        assertEquals(1, AppInfoXml.read("22223333").getApplicationInfoList().size());
        assertEquals(0, request(cleanUp("com.example.second", 1)));

        assertNull(AppInfoXml.read("22223333"));
    }

    @Test
    public void deactivationIsRefusedByTheLicenceServerAndTheAppStaysActivated() throws Exception {
        ServerStandIns.start();
        AppInfoXml.add(AppInfoXml.entry("12345678", "com.example.app", ApplicationInfoActivateState.ACTIVATED));

        assertEquals(-1, request(deactivate("com.example.app")));

        CheetahApplicationInfo stored = AppInfoXml.read("12345678");
        assertEquals(ApplicationInfoActivateState.ACTIVATED, stored.getActivationState());
        // The entry keeps its licence UID as well as its state.
        assertEquals("UID-12345678", stored.getLicenseUID());
        assertEquals(Arrays.asList("ng-other deactivate-fail"), loggedResults());
    }

    @Test
    public void deactivationOfAnAppNotActivatedIsAnsweredWithoutTheServer() throws Exception {
        // No server is started here, so the answer must come from the stored state alone.
        AppInfoXml.add(AppInfoXml.entry("12345678", "com.example.app", ApplicationInfoActivateState.DEACTIVATED));

        // 1: already deactivated
        assertEquals(1, request(deactivate("com.example.app")));
    }

    @Test
    public void localDeactivationFindsAnAppByItsProductId() throws Exception {
        AppInfoXml.add(AppInfoXml.entry("12345678", "com.example.app", ApplicationInfoActivateState.ACTIVATED));
        Bundle extras = new Bundle();
        extras.putInt("MODE", DEACTIVATE);
        // IS_LOCAL with a PRODUCT_ID and no PACKAGE_NAME. No server is started, and the app is
        // still found and deactivated with RESULT 0.
        extras.putBoolean("IS_LOCAL", true);
        extras.putString("PRODUCT_ID", "12345678");

        assertEquals(0, request(extras));
    }
}
