/*
 * Tests the AppUninstaller screen. setUp installs a RIS package with a settings file under the
 * device data's extension folder, a language-pack package with an overlay file, and a system app,
 * then launches the screen. row finds a package's table row. press clicks its Uninstall button and
 * pauses the activity as the prompt covers it. answer checks the prompt's package URI, removes the
 * package when confirmed, returns the result and resumes. The tests then check which rows and
 * stored files remain.
 */
package jp.co.velralio.advop.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import jp.co.velralio.advop.installer.zoo.ScreenRun;
import jp.co.velralio.advop.serverinstallui.ServerStandIns;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import stubs.platform.PlatformPrograms;

/** Job 12: the uninstall screen, from the list of removable apps through the system's uninstall prompt. */
@RunWith(RobolectricTestRunner.class)
public class AppUninstallerTest {

    /** One of the RIS packages, whose install files are kept in the device's extension folder under /data. */
    private static final String RIS_PACKAGE = "com.velralio.slnx.emb.print.fn";
    private static final String LANGUAGE_PACKAGE = "com.example.langpack";

    private ScreenRun run;
    private ActivityController<AppUninstaller> controller;
    /**
     * The RIS package's settings file; the test expects its whole parent folder to be deleted on
     * uninstall.
     */
    private File stored;
    private File overlay;

    @Before
    public void setUp() throws Exception {
        run = new ScreenRun();
        run.installPackage(RIS_PACKAGE, "D1234567_1.20");
        stored = new File(ServerStandIns.DEVICE_DATA + "/extension/" + RIS_PACKAGE + "/setting.dat");
        run.keepDeviceFile(stored.getPath());
        stored.getParentFile().mkdirs();
        // A single byte is written because only whether the file exists is checked.
        Files.write(stored.toPath(), new byte[] {1});
        // an app with a language pack expanded into the overlay folder
        PackageInfo language = new PackageInfo();
        language.packageName = LANGUAGE_PACKAGE;
        language.versionName = "D7654321_2.00";
        language.applicationInfo = new ApplicationInfo();
        language.applicationInfo.packageName = LANGUAGE_PACKAGE;
        language.applicationInfo.metaData = new Bundle();
        // This metadata key on applicationInfo is what marks the package as a language pack.
        // Uninstalling it is expected to delete the matching file under /data/overlay.
        language.applicationInfo.metaData.putString("jp.co.velralio.metadata.language_pack", "fr");
        shadowOf(run.app().getPackageManager()).installPackage(language);
        overlay = new File("/data/overlay/" + LANGUAGE_PACKAGE);
        run.keepDeviceFile(overlay.getPath());
        run.keepDeviceFile("/data/overlay/updatedApp");
        overlay.getParentFile().mkdirs();
        overlay.createNewFile();
        // a system app is not removable
        PackageInfo system = new PackageInfo();
        system.packageName = "com.example.system";
        system.applicationInfo = new ApplicationInfo();
        system.applicationInfo.packageName = "com.example.system";
        // FLAG_SYSTEM keeps the package off the list; row returns null for it.
        system.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(run.app().getPackageManager()).installPackage(system);

        // setup() takes the activity to resumed, so the table is filled before any test reads it.
        controller = Robolectric.buildActivity(AppUninstaller.class,
                new Intent("jp.co.velralio.advop.installer.UNINSTALL")
                        .setClassName("jp.co.velralio.advop.installer", AppUninstaller.class.getName()))
                .setup();
    }

    @After
    public void tearDown() {
        // The activity is resumed when the test ends, so it is paused before being stopped and
        // destroyed.
        controller.pause().stop().destroy();
        run.close();
    }

    /** The table row of a package (name, part number, version, Uninstall button), or null. */
    private TableRow row(String packageName) {
        TableLayout table = (TableLayout) controller.get().findViewById(R.id.TableLayout_u);
        // Starts at 1 because child 0 is the header row. A package counts as listed only if column
        // 0 holds its exact name; otherwise null is returned.
        for (int i = 1; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            if (packageName.equals(((TextView) row.getChildAt(0)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    /** Presses Uninstall on the package's row; the system prompt opens over the screen. */
    private void press(String packageName) {
        // Column 3 holds the Uninstall button; idling runs the posted work that starts the prompt
        // before answer reads it.
        row(packageName).getChildAt(3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pausing mimics the prompt covering the screen, so the resume in answer completes a real
        // lifecycle step.
        controller.pause();
    }

    /** The system's uninstall prompt for the package: the user confirms (the package goes) or cancels. */
    private void answer(String packageName, boolean confirmed) {
        ShadowActivity.IntentForResult prompt = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals("package:" + packageName, prompt.intent.getDataString());
        if (confirmed) {
            // On confirmation the package is removed before the result is delivered, as the system
            // would do, so the screen's refresh finds it gone.
            PlatformPrograms.removePackage(run.app(), packageName);
        }
        shadowOf(controller.get()).receiveResult(prompt.intent, confirmed ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                null);
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void removableAppsAreListedAndAnUninstalledOneLeavesWithItsStoredFiles() {
        TableRow ris = row(RIS_PACKAGE);
        // The versionName "D1234567_1.20" is split at the underscore into the part number (column
        // 1) and the version (column 2).
        assertEquals("D1234567", ((TextView) ris.getChildAt(1)).getText().toString());
        assertEquals("1.20", ((TextView) ris.getChildAt(2)).getText().toString());
        assertNull(row("com.example.system"));

        press(RIS_PACKAGE);
        answer(RIS_PACKAGE, true);

        assertNull(row(RIS_PACKAGE));
        // The whole extension folder must be gone, not just the settings file.
        assertFalse(stored.getParentFile().exists());
        assertTrue(row(LANGUAGE_PACKAGE) != null);
    }

    @Test
    public void cancellingThePromptKeepsTheStoredFilesAndTheLanguagePack() {
        press(RIS_PACKAGE);
        // Pressing Uninstall alone deletes nothing; the stored file is still there while the
        // prompt is open.
        assertTrue(stored.exists());
        answer(RIS_PACKAGE, false);
        assertTrue(stored.exists());
        assertTrue(row(RIS_PACKAGE) != null);

        press(LANGUAGE_PACKAGE);
        answer(LANGUAGE_PACKAGE, false);
        assertTrue(overlay.exists());
        press(LANGUAGE_PACKAGE);
        answer(LANGUAGE_PACKAGE, true);
        // The overlay file is deleted asynchronously after confirmation, so the test polls until
        // it is gone.
        ScreenRun.waitUntil("language pack deleted", () -> !overlay.exists());
        assertNull(row(LANGUAGE_PACKAGE));
    }
}
