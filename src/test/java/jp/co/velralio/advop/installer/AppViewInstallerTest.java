/*
 * Tests AppViewInstaller, the SD-card install screen. Helpers put plain APKs in the card's root
 * and component zips (an APK plus a .dalp) in its folders. launch waits until the table shows a
 * header plus one filled row per app. Tests select apps, install, wait for the result dialog, then
 * check installed versions, arbitration broadcasts, AppInfo.xml, access logs and the reboot
 * request. Tests that remove the HDD through a sticky Sysconfig broadcast restore it in finally.
 * tearDown empties the card and the work folder.
 */
package jp.co.velralio.advop.installer;

import static jp.co.velralio.advop.installer.zoo.ScreenRun.waitUntil;
import static jp.co.velralio.advop.serverinstallui.ServerStandIns.deleteRecursively;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.co.velralio.advop.cats.CatsProfile;
import jp.co.velralio.advop.cats.resources.Sysconfig;
import jp.co.velralio.advop.installer.accesslog.ErrorCode;
import jp.co.velralio.advop.installer.zoo.ScreenRun;
import jp.co.velralio.advop.langinstaller.LanguagePack;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfo;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfoDocument;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.platform.PlatformPrograms;
import stubs.platform.TestApks;

/** Job 11: SD-card install, from the apps on the SD card through the package-installer stand-in to the result. */
@RunWith(RobolectricTestRunner.class)
public class AppViewInstallerTest {

    /**
     * The sticky broadcast action whose RESOURCE_OBJECT extra carries a Sysconfig; the HDD tests
     * use it to change the machine configuration.
     */
    private static final String SYSCONFIG = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.Sysconfig";

    private ScreenRun run;
    private File sdCard;
    private File work;

    @Before
    public void setUp() throws Exception {
        run = new ScreenRun();
        run.keepDeviceFile(ScreenRun.APP_INFO_XML);
        run.keepDeviceFile(LanguagePack.APPLICATION_UPDATE_FLAG_FILE);
        sdCard = Environment.getExternalStorageDirectory();
        // APKs are built in this separate temp folder and then copied, so only the chosen files
        // appear on the card the screen scans.
        work = Files.createTempDirectory("sd-apks").toFile();
    }

    @After
    public void tearDown() {
        run.close();
        // Only the card's contents are deleted, not the card directory itself, which the next test
        // reuses.
        for (File file : sdCard.listFiles()) {
            deleteRecursively(file);
        }
        deleteRecursively(work);
    }

    /** An APK named after its package, in the SD card's root. */
    private void apkOnSd(String packageName, String versionName) throws Exception {
        File apk = TestApks.build(work, packageName, 1, versionName, null);
        // The copy keeps the built file's name, placing it directly in the card's root.
        Files.copy(apk.toPath(), new File(sdCard, apk.getName()).toPath());
    }

    /** A component zip (the APK and a .dalp) in one of the SD card's folders. */
    private void zipOnSd(String folder, String packageName, String versionName, String productId, boolean needHdd)
            throws Exception {
        File apk = TestApks.build(work, packageName, 1, versionName, null);
        File dir = new File(sdCard, folder);
        dir.mkdirs();
        // The zip is named after the product id and holds two entries: the APK, then
        // <productId>.dalp.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(dir, productId + ".zip")))) {
            out.putNextEntry(new ZipEntry(apk.getName()));
            out.write(Files.readAllBytes(apk.toPath()));
            out.closeEntry();
            out.putNextEntry(new ZipEntry(productId + ".dalp"));
            // The .dalp sets need_activate to false and module_id to empty, passes through the
            // need_hdd flag, and uses the package name as title. Tests find zip rows by that
            // title.
            out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<dalp><product-id>" + productId + "</product-id>"
                    + "<apk_app_info><need_activate>false</need_activate><module_id></module_id>"
                    + "<need_hdd>" + needHdd + "</need_hdd></apk_app_info>"
                    + "<information><title>" + packageName + "</title><application-ver>1.00</application-ver></information>"
                    + "</dalp>").getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
    }

    /** Launches the screen and waits until every app on the card is in the table with its versions. */
    private AppViewInstaller launch(final int apps) {
        final AppViewInstaller screen = run.launch(AppViewInstaller.class,
                new Intent("jp.co.velralio.advop.installer.APP_VIEW_INSTALLER")
                        .setClassName("jp.co.velralio.advop.installer", AppViewInstaller.class.getName()));
        // Rows are filled asynchronously, and a row can appear before its text. So the wait needs
        // the header plus exactly apps rows, each with a non-empty name cell.
        waitUntil(apps + " apps listed", () -> {
            TableLayout table = (TableLayout) screen.findViewById(R.id.TableLayout1);
            if (table.getChildCount() != apps + 1) {
                return false;
            }
            for (int i = 1; i <= apps; i++) {
                if (text((TableRow) table.getChildAt(i), 0).isEmpty()) {
                    return false;
                }
            }
            return true;
        });
        return screen;
    }

    private static String text(TableRow row, int column) {
        CharSequence text = ((TextView) row.getChildAt(column)).getText();
        // A null cell text becomes "", so the emptiness check and string concatenation never fail
        // on null.
        return text == null ? "" : text.toString();
    }

    /** The table row of the app: name, installed part and version, new part and version, check box. */
    private static TableRow row(AppViewInstaller screen, String name) {
        TableLayout table = (TableLayout) screen.findViewById(R.id.TableLayout1);
        for (int i = 1; i < table.getChildCount(); i++) {
            if (name.equals(text((TableRow) table.getChildAt(i), 0))) {
                return (TableRow) table.getChildAt(i);
            }
        }
        // Throwing here fails the test at once with the missing name, instead of a null pointer
        // error later.
        throw new AssertionError("no row " + name);
    }

    private static boolean checked(AppViewInstaller screen, String name) {
        // Column 5 holds the row's check box.
        return ((CheckBox) row(screen, name).getChildAt(5)).isChecked();
    }

    private static void click(AppViewInstaller screen, int buttonId) {
        screen.findViewById(buttonId).performClick();
        // Idling runs whatever the click posted to the main looper before the test checks the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog waitForResult(final String message) {
        // Polls the most recent alert dialog; startsWith is used because the shown message may
        // have more text after the resource string.
        waitUntil("result " + message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith(message));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String installedVersion(String packageName) {
        try {
            return run.app().getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // null means the package is not installed.
            return null;
        }
    }

    /** Three apps on the card: the screen asks GET_APP_INFO for each at once, with one intent. */
    @Test
    public void threeAppsOnTheCardAreListedInstalledRecordedAndThePanelRestarts() throws Exception {
        zipOnSd("app", "com.example.gamma", "D1000003_1.00", "10000003", false);
        apkOnSd("com.example.alpha", "D1000001_1.00");
        apkOnSd("com.example.delta", "D1000006_1.00");
        // The log server must run before launch so writeLogs can return every log. After the first
        // entry, one entry follows per installed app.
        run.startLogServer();
        AppViewInstaller screen = launch(3);

        TableRow gamma = row(screen, "com.example.gamma");
        // Column 2, the installed version, is empty for an app that is not installed, which gives
        // the leading space. Columns 3 and 4 hold the new part number and version split from
        // versionName.
        assertEquals(" D1000003 1.00", text(gamma, 2) + " " + text(gamma, 3) + " " + text(gamma, 4));
        TableRow alpha = row(screen, "com.example.alpha");
        assertEquals(" D1000001 1.00", text(alpha, 2) + " " + text(alpha, 3) + " " + text(alpha, 4));
        TableRow delta = row(screen, "com.example.delta");
        assertEquals(" D1000006 1.00", text(delta, 2) + " " + text(delta, 3) + " " + text(delta, 4));
        // Install stays disabled until at least one row is checked.
        assertFalse(screen.findViewById(R.id.installButton).isEnabled());
        click(screen, R.id.selectAllButton);
        assertTrue(screen.findViewById(R.id.installButton).isEnabled());
        click(screen, R.id.installButton);

        AlertDialog result = waitForResult(screen.getString(R.string.succeed_all_message));
        assertEquals("D1000003_1.00", installedVersion("com.example.gamma"));
        assertEquals("D1000001_1.00", installedVersion("com.example.alpha"));
        assertEquals("D1000006_1.00", installedVersion("com.example.delta"));
        // new apps are not arbitrated
        assertTrue(PlatformPrograms.received("jp.co.velralio.isdk.sdkservice.install.SYS_REQ_SUPPRESS").isEmpty());
        // the component is recorded in AppInfo.xml
        CheetahApplicationInfo recorded = new CheetahApplicationInfoDocument(null).readCheetahApplicationInfo()
                .get("10000003");
        assertEquals("com.example.gamma", recorded.getPackageName());
        assertEquals("D1000003", recorded.getPiecemark());
        List<Map<String, String>> logs = run.writeLogs();
        StringBuilder added = new StringBuilder();
        for (Map<String, String> log : logs.subList(1, logs.size())) {
            added.append(log.get("accFairResult") + " " + log.get("accFairUpdateMode") + " "
                    + log.get("accFairNewPartsNumber") + " " + log.get("accFairNewVersion") + ";");
        }
        // Four logs are expected: the first entry plus one per app; the collected lines serve as
        // the failure message.
        assertEquals(added.toString(), 4, logs.size());
        // Only containment is checked, because the order in which the three results are logged is
        // not asserted.
        for (String part : new String[] {"D1000001", "D1000003", "D1000006"}) {
            assertTrue(added.toString(), added.toString().contains("success sd-add " + part + " 1.00;"));
        }

        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("reboot", () -> !PlatformPrograms.received("jp.co.velralio.advop.monitorservice.REBOOT_INFO").isEmpty());
        // Pressing the positive button on the success dialog leads to a REBOOT_INFO broadcast with
        // REBOOT_TYPE 2 and a notifyLuiUpdate(1) call.
        assertEquals(2, PlatformPrograms.received("jp.co.velralio.advop.monitorservice.REBOOT_INFO").get(0)
                .getIntExtra("REBOOT_TYPE", 0));
        assertTrue(CatsProfile.calls.contains("notifyLuiUpdate(1)"));
    }

    @Test
    public void anUpdateIsArbitratedBeforeItIsInstalled() throws Exception {
        apkOnSd("com.example.beta", "D1000002_2.00");
        // Same part number D1000002 with installed 1.00 older than the card's 2.00, so the row is
        // an update.
        run.installPackage("com.example.beta", "D1000002_1.00");
        run.startLogServer();
        AppViewInstaller screen = launch(1);
        TableRow beta = row(screen, "com.example.beta");
        // Columns 1 to 4 give the installed part and version, then the new part and version, split
        // from the two versionNames.
        assertEquals("D1000002 1.00 D1000002 2.00", text(beta, 1) + " " + text(beta, 2) + " " + text(beta, 3)
                + " " + text(beta, 4));
        click(screen, R.id.selectAllButton);
        click(screen, R.id.installButton);

        waitForResult(screen.getString(R.string.succeed_all_message));
        assertEquals("D1000002_2.00", installedVersion("com.example.beta"));
        Intent asked = PlatformPrograms.received("jp.co.velralio.isdk.sdkservice.install.SYS_REQ_SUPPRESS").get(0);
        assertEquals("com.example.beta", asked.getStringExtra("PKG_NAME"));
        // The -1 default means a missing MODE extra would fail, not match 0.
        assertEquals(0, asked.getIntExtra("MODE", -1));
        Map<String, String> updated = run.writeLogs().get(1);
        assertEquals("success sd-update D1000002 1.00 D1000002 2.00", updated.get("accFairResult") + " "
                + updated.get("accFairUpdateMode") + " " + updated.get("accFairPrePartsNumber") + " "
                + updated.get("accFairPreVersion") + " " + updated.get("accFairNewPartsNumber") + " "
                + updated.get("accFairNewVersion"));
    }

    @Test
    public void selectionButtonsFollowTheInstalledVersion() throws Exception {
        apkOnSd("com.example.beta", "D1000002_2.00");
        // The card's version equals the installed one: "select all without same" leaves it
        // unchecked, "select all" checks it, and reset clears it and disables Install again.
        run.installPackage("com.example.beta", "D1000002_2.00");
        AppViewInstaller screen = launch(1);

        click(screen, R.id.selectAllWithoutSameButton);
        assertFalse(checked(screen, "com.example.beta"));
        click(screen, R.id.selectAllButton);
        assertTrue(checked(screen, "com.example.beta"));
        assertTrue(screen.findViewById(R.id.installButton).isEnabled());
        click(screen, R.id.recetCheckButton);
        assertFalse(checked(screen, "com.example.beta"));
        assertFalse(screen.findViewById(R.id.installButton).isEnabled());
    }

    @Test
    public void anotherPartNumberIsConfirmedFirstAndCancelInstallsNothing() throws Exception {
        apkOnSd("com.example.beta", "D1000002_2.00");
        // The installed part D1000009 differs from the card's D1000002, so a confirmation dialog
        // appears before anything is installed.
        run.installPackage("com.example.beta", "D1000009_1.00");
        run.startLogServer();
        AppViewInstaller screen = launch(1);
        click(screen, R.id.selectAllButton);
        click(screen, R.id.installButton);

        AlertDialog confirm = waitForResult(screen.getString(R.string.not_much_part_number));
        // Cancelling installs nothing and sends no INSTALL_FROM_SD. It logs ng-other with
        // INSTALL_ERROR and re-enables the Install button.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("D1000009_1.00", installedVersion("com.example.beta"));
        assertTrue(PlatformPrograms.received("com.android.packageinstaller.INSTALL_FROM_SD").isEmpty());
        Map<String, String> cancelled = run.writeLogs().get(1);
        assertEquals("ng-other", cancelled.get("accFairResult"));
        assertEquals(ErrorCode.INSTALL_ERROR.getValue(), cancelled.get("accFairUpdateErrCode"));
        assertTrue(screen.findViewById(R.id.installButton).isEnabled());
    }

    /** How many device calls recorded so far start with the prefix. */
    private static int calls(String prefix) {
        int found = 0;
        // Iterates while holding the list's own monitor, because device calls may be recorded from
        // other threads during the loop.
        synchronized (CatsProfile.calls) {
            for (String call : CatsProfile.calls) {
                if (call.startsWith(prefix)) {
                    found++;
                }
            }
        }
        return found;
    }

    /** Both apps need the HDD the machine lacks: the screen finishes once, with one result. */
    @Test
    public void twoRefusedAppsFinishTheInstallOnce() throws Exception {
        zipOnSd("romdata", "com.example.hdd", "D1000005_1.00", "10000005", true);
        zipOnSd("romdata", "com.example.hdd2", "D1000007_1.00", "10000007", true);
        // Posts a sticky configuration without the HDD; both zips set need_hdd to true, so both
        // apps must be refused.
        run.app().sendStickyBroadcast(new Intent(SYSCONFIG).putExtra("RESOURCE_OBJECT", new Sysconfig(0, 0, 0)));
        try {
            AppViewInstaller screen = launch(2);
            click(screen, R.id.selectAllButton);
            // no idling: the install thread refuses both before the screen runs what it posted
            screen.findViewById(R.id.installButton).performClick();
            // Gives both refusals 20 seconds to be counted, checking every 20 ms, without idling
            // the main looper.
            long end = System.currentTimeMillis() + 20000;
            while (screen.installFinishedFileNum < 2) {
                assertTrue("both refusals counted", System.currentTimeMillis() < end);
                Thread.sleep(20);
            }
            String failed = screen.getString(R.string.failed_all_message);
            waitForResult(failed);
            // Waits until notifyLuiUpdate(1) has been seen and the AsyncTask pool is idle, so the
            // dialog and call counts below are final.
            ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            waitUntil("the online request", () -> calls("notifyLuiUpdate(1)") > 0
                    && tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());

            int results = 0;
            // Counts every failure dialog shown so far; a second finish would add a second one.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof AlertDialog
                        && String.valueOf(shadowOf((AlertDialog) dialog).getMessage()).startsWith(failed)) {
                    results++;
                }
            }
            assertEquals(1, results);
            // Exactly one online request and one LUI notification are expected; the full call list
            // serves as the failure message.
            assertEquals(CatsProfile.calls.toString(), 1, calls("doAplioffline2(online"));
            assertEquals(CatsProfile.calls.toString(), 1, calls("notifyLuiUpdate(1)"));
        } finally {
            run.app().sendStickyBroadcast(new Intent(SYSCONFIG).putExtra("RESOURCE_OBJECT", new Sysconfig(0, 0, 1)));
            // Re-reads the restored sticky broadcast into the SystemConfiguration singleton, so
            // later tests see the HDD.
            SystemConfiguration.getInstance().initSysConfig(run.app());
        }
    }

    @Test
    public void anAppNeedingTheHddIsRefusedWithoutOneEvenAfterAnUnreadableZip() throws Exception {
        // app/ is read before romdata/: the unreadable zip takes the first file place but no table row
        new File(sdCard, "app").mkdirs();
        // A file named like a component zip but with unreadable content; launch(1) still expects
        // only the romdata app's row.
        Files.write(new File(sdCard, "app/10000004.zip").toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
        zipOnSd("romdata", "com.example.hdd", "D1000005_1.00", "10000005", true);
        run.app().sendStickyBroadcast(new Intent(SYSCONFIG).putExtra("RESOURCE_OBJECT", new Sysconfig(0, 0, 0)));
        run.startLogServer();
        try {
            AppViewInstaller screen = launch(1);
            click(screen, R.id.selectAllButton);
            click(screen, R.id.installButton);

            waitForResult(screen.getString(R.string.failed_all_message));
            // The refused app is not installed, and its log carries GW_HDD_NOT_AVAILABLE with
            // result ng-other.
            assertEquals(null, installedVersion("com.example.hdd"));
            Map<String, String> refused = run.writeLogs().get(1);
            assertEquals("ng-other", refused.get("accFairResult"));
            assertEquals(ErrorCode.GW_HDD_NOT_AVAILABLE.getValue(), refused.get("accFairUpdateErrCode"));
        } finally {
            // the machine configuration is a process-wide singleton: give it the HDD back
            run.app().sendStickyBroadcast(new Intent(SYSCONFIG).putExtra("RESOURCE_OBJECT", new Sysconfig(0, 0, 1)));
            SystemConfiguration.getInstance().initSysConfig(run.app());
        }
    }
}
