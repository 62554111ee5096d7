/*
 * Robolectric tests that open UpdatePaidAppActivity with a VIEW update link or an action-less
 * autoupdate intent. Before each open, the test writes installed apps to AppInfo.xml and
 * components to the server through UpdateTestFiles. Interactive runs wait for the result dialog's
 * button and compare its first line. Autoupdate runs poll the application's broadcasts for
 * AUTO_UPDATE_RESULT and read its updateResult map. Checks then cover the package versionName,
 * which serveComponent sets to "D<productId>_<version>", the AppInfo.xml record, the intents
 * PlatformPrograms received under INSTALL_FROM_SD and SYS_REQ_SUPPRESS, and the update logs.
 */
package jp.co.velralio.advop.serverinstallui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.velralio.advop.cheetahlog.AccessLog;
import jp.co.velralio.advop.installer.R;
import jp.co.velralio.advop.installer.accesslog.ErrorCode;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfo;
import stubs.platform.PlatformPrograms;

@RunWith(RobolectricTestRunner.class)
public class UpdatePaidAppActivityTest {

    /**
     * Action of the intents the screen sends for each APK install; an empty received list for it
     * means nothing was installed.
     */
    private static final String INSTALL_FROM_SD = "com.android.packageinstaller.INSTALL_FROM_SD";
    /**
     * Action of the per-package intents; the multi-APK test collects their PKG_NAME extras.
     */
    private static final String SYS_REQ_SUPPRESS = "jp.co.velralio.isdk.sdkservice.install.SYS_REQ_SUPPRESS";
    /**
     * Broadcast action whose intent carries the updateResult map and the reboot extra.
     */
    private static final String AUTO_UPDATE_RESULT = "jp.co.velralio.advop.installer.AUTO_UPDATE_RESULT";
    private static final String PRODUCT_ID = "7700000601";
    private static final String PACKAGE = "com.example.paid.one";
    /**
     * Never passed to installedApp, so autoupdate must answer it with -1.
     */
    private static final String NOT_INSTALLED = "7700000699";

    /**
     * The test reads this application's package manager and broadcast record after each screen has
     * run.
     */
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Rebuilt in every setUp; it remembers the AppInfo.xml entries and screens to remove in
     * tearDown.
     */
    private UpdateTestFiles files;

    @Before
    public void setUp() throws Exception {
        files = UpdateTestFiles.withServer();
    }

    @After
    public void tearDown() throws Exception {
        // Closes every opened screen (pause, stop, destroy) before files and services go, so no
        // receiver of one test sees the next.
        files.finishWithServer();
    }

    /** Starts the screen with the intent, which must reach it through the manifest. */
    private UpdatePaidAppActivity open(Intent intent) {
        // Fails unless the intent resolves to this class with MATCH_DEFAULT_ONLY, then drives the
        // activity through setup() and returns it.
        return files.open(UpdatePaidAppActivity.class, intent);
    }

    /** The user's (or an app's) update link: VIEW jcrai://installserver/update?productId=... */
    private UpdatePaidAppActivity openUpdate(String productIds) {
        // The ids are appended unencoded, so several ids go in as one comma-separated string.
        return open(new Intent(Intent.ACTION_VIEW, Uri.parse("jcrai://installserver/update?productId=" + productIds)));
    }

    /** Waits for the result screen: its close/reboot button appears. */
    private static String result(Activity screen) {
        Button button = (Button) screen.findViewById(R.id.blue_dialog_button3);
        // The button becomes visible only once the job has ended, so waiting for it ensures the
        // text read below is the final message.
        ServerStandIns.waitUntil(() -> button.getVisibility() == View.VISIBLE);
        return ((TextView) screen.findViewById(R.id.zoo_dialog_list_line1)).getText().toString();
    }

    private String versionName(String packageName) throws PackageManager.NameNotFoundException {
        // Throws NameNotFoundException if the package is absent, which fails the test. A served
        // 1.10 APK for product 7700000601 gives "D7700000601_1.10".
        return application.getPackageManager().getPackageInfo(packageName, 0).versionName;
    }

    @Test
    public void updatesTheAppFromItsLinkAndShowsTheResult() throws Exception {
        // Installed at 1.00 and served at 1.10, so the served version is newer and the update
        // runs.
        files.installedApp(PRODUCT_ID, "Paid One", "1.00", PACKAGE);
        files.serveComponent(PRODUCT_ID, "Paid One", "1.10", null, PACKAGE);

        UpdatePaidAppActivity screen = openUpdate(PRODUCT_ID);

        assertEquals(screen.getString(R.string.zoo_message_update_done), result(screen));
        assertEquals(screen.getString(R.string.zoo_button_alert_close),
                ((Button) screen.findViewById(R.id.blue_dialog_button3)).getText().toString());
        // The first child of the list is the row for the one updated app.
        View listed = ((ViewGroup) screen.findViewById(R.id.zoo_dialog)).getChildAt(0);
        assertEquals("Paid One", ((TextView) listed.findViewById(R.id.listitem_text)).getText().toString());
        // get(0) throws if no install intent was received.
        Intent install = PlatformPrograms.received(INSTALL_FROM_SD).get(0);
        // the package installer and the arbitration's answer read the app's name as APK_NAME
        assertEquals("Paid One", install.getStringExtra("APK_NAME"));
        assertEquals("1.00", install.getStringExtra("OLD_APK_VERSION"));
        // A singleton list proves exactly one log carried a new version.
        assertEquals(Collections.singletonList("1.00->1.10"), loggedVersions());
        assertEquals("D" + PRODUCT_ID + "_1.10", versionName(PACKAGE));
        CheetahApplicationInfo recorded = UpdateTestFiles.readApp(PRODUCT_ID);
        assertEquals("1.10", recorded.getVersion());
        // After the update, the record's tool is TOOL_MARKET.
        assertEquals(CheetahApplicationInfo.TOOL_MARKET, recorded.getTool());
    }

    /** As AutoUpdateEvent starts the screen: data and NEW_TASK, no action. */
    private UpdatePaidAppActivity openAutoUpdate(String productIds) {
        Intent intent = new Intent();
        intent.setData(Uri.parse("jcrai://installserver/autoupdate?productId=" + productIds));
        // No action is set, so open only passes if the manifest matches this data URI alone.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return open(intent);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void autoUpdateFromTheEventUpdatesEachInstalledAppAndBroadcastsTheResults() throws Exception {
        String second = "7700000602";
        String secondPackage = "com.example.paid.second";
        String pairPackage = "com.example.paid.two";
        // the first installed app has two APKs, the second one
        files.installedApp(PRODUCT_ID, "Paid Pair", "1.00", PACKAGE, pairPackage);
        files.serveComponent(PRODUCT_ID, "Paid Pair", "1.10", null, PACKAGE, pairPackage);
        files.installedApp(second, "Paid Second", "1.00", secondPackage);
        files.serveComponent(second, "Paid Second", "1.20", null, secondPackage);

        // the first id requested is not installed
        UpdatePaidAppActivity screen = openAutoUpdate(NOT_INSTALLED + "," + PRODUCT_ID + "," + second);
        // The longer wait covers three products and three APKs; the supplier gives the failure
        // message.
        ServerStandIns.waitUntil(30000, () -> autoUpdateResult() != null, () -> "no AUTO_UPDATE_RESULT");

        Intent answer = autoUpdateResult();
        // The extra is read as a serialized HashMap, and the unchecked cast is why the method
        // suppresses warnings.
        HashMap<String, Integer> results = (HashMap<String, Integer>) answer.getSerializableExtra("updateResult");
        // -1 marks an id with no AppInfo.xml entry, and 0 marks an updated app.
        assertEquals(Integer.valueOf(-1), results.get(NOT_INSTALLED));
        assertEquals(Integer.valueOf(0), results.get(PRODUCT_ID));
        assertEquals(Integer.valueOf(0), results.get(second));
        // The default of -1 makes a missing extra fail, not pass.
        assertEquals(0, answer.getIntExtra("reboot", -1));
        // The screen finishes itself without any user action.
        assertTrue(screen.isFinishing());
        assertEquals("D" + PRODUCT_ID + "_1.10", versionName(PACKAGE));
        assertEquals("D" + PRODUCT_ID + "_1.10", versionName(pairPackage));
        assertEquals("D" + second + "_1.20", versionName(secondPackage));
        assertEquals("1.10", UpdateTestFiles.readApp(PRODUCT_ID).getVersion());
        assertEquals("1.20", UpdateTestFiles.readApp(second).getVersion());
        // Both products were installed at 1.00, so every install intent must carry that old
        // version.
        for (Intent install : PlatformPrograms.received(INSTALL_FROM_SD)) {
            assertEquals("1.00", install.getStringExtra("OLD_APK_VERSION"));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void autoUpdateOfNoInstalledAppAnswersAtOnce() throws Exception {
        UpdatePaidAppActivity screen = openAutoUpdate(NOT_INSTALLED);
        ServerStandIns.waitUntil(() -> autoUpdateResult() != null);

        HashMap<String, Integer> results = (HashMap<String, Integer>) autoUpdateResult().getSerializableExtra("updateResult");
        // Map equality also proves that no other id was reported.
        assertEquals(Collections.singletonMap(NOT_INSTALLED, -1), results);
        assertTrue(screen.isFinishing());
    }

    /** "previous->new" version of each update log the screen handed to LogWriterIntentService. */
    private static List<String> loggedVersions() {
        List<String> versions = new ArrayList<String>();
        for (AccessLog log : AppInfoXml.startedLogs()) {
            // Only logs with a new version count, so other logs the screen started are skipped.
            if (log.getAccFairNewVersion() != null) {
                versions.add(log.getAccFairPreVersion().get("logValue") + "->" + log.getAccFairNewVersion().get("logValue"));
            }
        }
        return versions;
    }

    private Intent autoUpdateResult() {
        // Robolectric records every broadcast sent from the application; the first match is
        // returned, or null until one exists, which is what waitUntil polls.
        List<Intent> sent = shadowOf(application).getBroadcastIntents();
        for (Intent intent : sent) {
            if (AUTO_UPDATE_RESULT.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void anUpdateThatFindsNothingNewerSaysSoAndInstallsNothing() throws Exception {
        // Installed and served versions are both 1.10, so there is nothing newer to fetch.
        files.installedApp(PRODUCT_ID, "Paid One", "1.10", PACKAGE);
        files.serveComponent(PRODUCT_ID, "Paid One", "1.10", null, PACKAGE);

        UpdatePaidAppActivity screen = openUpdate(PRODUCT_ID);

        assertEquals(screen.getString(R.string.zoo_message_error_need_not_to_update), result(screen));
        assertTrue(PlatformPrograms.received(INSTALL_FROM_SD).isEmpty());
        assertEquals("1.10", UpdateTestFiles.readApp(PRODUCT_ID).getVersion());
    }

    @Test
    public void aDownloadThatFailsIsReportedAndTheAppIsLeftAsItWas() throws Exception {
        files.installedApp(PRODUCT_ID, "Paid One", "1.00", PACKAGE);
        // listed at 1.10, but the file is not on the server: the download gets 404
        files.catalogue(PRODUCT_ID, "1.10", PRODUCT_ID + ".zip", "Paid One");

        UpdatePaidAppActivity screen = openUpdate(PRODUCT_ID);

        assertEquals(screen.getString(R.string.zoo_message_error_download), result(screen));
        assertTrue(PlatformPrograms.received(INSTALL_FROM_SD).isEmpty());
        // A failed download must leave the recorded version at 1.00.
        assertEquals("1.00", UpdateTestFiles.readApp(PRODUCT_ID).getVersion());
    }

    @Test
    public void everyApkOfAMultiApkAppIsInstalledAndRecorded() throws Exception {
        String second = "com.example.paid.two";
        files.installedApp(PRODUCT_ID, "Paid Pair", "1.00", PACKAGE, second);
        files.serveComponent(PRODUCT_ID, "Paid Pair", "1.10", null, PACKAGE, second);

        UpdatePaidAppActivity screen = openUpdate(PRODUCT_ID);

        assertEquals(screen.getString(R.string.zoo_message_update_done), result(screen));
        // both APKs are arbitrated at once; the SDK service's stand-in answers each ask
        Set<String> asked = new HashSet<String>();
        for (Intent ask : PlatformPrograms.received(SYS_REQ_SUPPRESS)) {
            asked.add(ask.getStringExtra("PKG_NAME"));
        }
        assertEquals(new HashSet<String>(Arrays.asList(PACKAGE, second)), asked);
        assertEquals("D" + PRODUCT_ID + "_1.10", versionName(PACKAGE));
        assertEquals("D" + PRODUCT_ID + "_1.10", versionName(second));
        for (CheetahApplicationInfo child : UpdateTestFiles.readApp(PRODUCT_ID).getApplicationInfoList()) {
            // The package name is the assertion message, naming which child kept the old version.
            assertEquals(child.getPackageName(), "1.10", child.getVersion());
        }
    }

    @Test
    public void onAPrintOnlyMachineAnAppThatNeedsTheCopierIsRefusedAndReported() throws Exception {
        String second = "com.example.paid.two";
        files.installedApp(PRODUCT_ID, "Paid Pair", "1.00", PACKAGE, second);
        files.serveComponent(PRODUCT_ID, "Paid Pair", "1.10",
                Collections.singletonMap("jp.co.velralio.advop.metadata.RequiredFunction", "limit_func_copy"), PACKAGE, second);
        // the monitor service reports a print-only (LP) machine, as read by the app earlier
        UpdateTestFiles.machineType(1);
        // The finally block restores type 0 even when an assertion fails, so later tests do not
        // run as print-only.
        try {
            UpdatePaidAppActivity screen = openUpdate(PRODUCT_ID);

            // The expected text is the failure message followed by the count line formatted with
            // 1.
            assertEquals(screen.getString(R.string.zoo_message_update_failed_num)
                    + screen.getString(R.string.zoo_display_installFailedNum, 1), result(screen));
            // Reads the error code from the first row of the error list.
            TextView code = (TextView) ((ViewGroup) screen.findViewById(R.id.zoo_dialog_error)).getChildAt(0)
                    .findViewById(R.id.listitem_errorcode);
            // The actual text is the assertion message; only containment of the
            // DEPENDENCY_CHECK_FAIL number is required.
            assertTrue(code.getText().toString(),
                    code.getText().toString().contains(String.valueOf(ErrorCode.DEPENDENCY_CHECK_FAIL.getNumber())));
        } finally {
            UpdateTestFiles.machineType(0);
        }
        // The refused app must get no install intent and must stay recorded at 1.00.
        assertTrue(PlatformPrograms.received(INSTALL_FROM_SD).isEmpty());
        assertEquals("1.00", UpdateTestFiles.readApp(PRODUCT_ID).getVersion());
    }
}
