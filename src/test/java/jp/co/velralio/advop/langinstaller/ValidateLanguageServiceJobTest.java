/*
 * Runs the language-pack validation service end to end under Robolectric, with the language packs
 * installed by the platform's package installer. Each test installs language-pack APKs with a
 * broadcast and seeds the overlay folder with marker and module files. It then starts
 * ValidateLanguageService with the launcher's icon-registered broadcast, or runs the expand and
 * delete tasks directly, and checks the files left on disk and the error overlay added through the
 * window manager. The tests work in the real overlay, idmap and update-flag paths from
 * LanguagePack, so tearDown deletes only names containing this test's package names, and removes
 * the flag only when the test created it.
 */
package jp.co.velralio.advop.langinstaller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.velralio.advop.installer.R;
import jp.co.velralio.advop.serverinstallui.ServerStandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stubs.platform.PlatformPrograms;
import stubs.platform.TestApks;

@RunWith(RobolectricTestRunner.class)
public class ValidateLanguageServiceJobTest {

    /**
     * Metadata key marking an APK as a language pack; install() sets its value to the last
     * dot-separated part of the package name, e.g. "fr" for com.example.langpack.fr.
     */
    private static final String KEY_LANGUAGE_PACK = "jp.co.velralio.metadata.language_pack";
    private static final String FRENCH = "com.example.langpack.fr";
    private static final String GERMAN = "com.example.langpack.de";
    /**
     * Contents of each module asset; the expanded module files are compared byte for byte with
     * this array.
     */
    private static final byte[] MODULE = "french overlay".getBytes(StandardCharsets.UTF_8);

    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();

    /**
     * These are device paths shared with anything else on the host, not temporary folders, which
     * is why cleanup filters by name.
     */
    private final File overlayDir = new File(LanguagePack.OVERLAY_DIR);
    private final File idmapDir = new File(LanguagePack.IDMAP_DIR);
    private final File updateFlag = new File(LanguagePack.APPLICATION_UPDATE_FLAG_FILE);
    /**
     * Folders created by mkdir, outermost first; tearDown reverses the list so the deepest are
     * removed before their parents.
     */
    private final List<File> made = new ArrayList<File>();
    /**
     * Set before any test writes the flag, so tearDown leaves a flag that already existed.
     */
    private boolean hadUpdateFlag;
    private Application application;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        PlatformPrograms.start(application);
        mkdir(overlayDir);
        hadUpdateFlag = updateFlag.exists();
    }

    @After
    public void tearDown() throws Exception {
        ServerStandIns.endTopIconWait();
        PlatformPrograms.stop();
        deleteTestFiles(overlayDir);
        deleteTestFiles(idmapDir);
        if (!hadUpdateFlag) {
            updateFlag.delete();
        }
        // Reversing puts the deepest created folders first.
        Collections.reverse(made);
        for (File file : made) {
            ServerStandIns.deleteRecursively(file);
        }
    }

    @Test
    public void packsAreExpandedOrphansRemovedAndOnlyTheFailedPackIsShown() throws Exception {
        // The French pack has a plain module file and is expected to expand.
        install(FRENCH, "fr.apk", false);
        // its module is a folder, so it can't be copied: the pack fails to expand
        install(GERMAN, "de.apk", true);
        // A marker and a module for a package that is not installed; the service is expected to
        // remove both.
        File orphanMarker = touch(new File(overlayDir, "com.example.gone"));
        File orphanModule = touch(new File(overlayDir, "com.example.gone_fr.apk"));
        // a pack no longer installed whose name starts with an installed one's
        File longerMarker = touch(new File(overlayDir, FRENCH + "x"));
        File longerModule = touch(new File(overlayDir, FRENCH + "x_fr.apk"));
        // Created beforehand; the run must leave it in place (checked at 111).
        touch(updateFlag);

        ServiceController<ValidateLanguageService> service = startedOnTopIconRegistered();
        // The overlay is added asynchronously, so the test polls for it instead of reading it at
        // once.
        ServerStandIns.waitUntil(() -> overlayView() != null);
        View overlay = overlayView();

        // An expanded module is named package + "_" + asset name, here
        // com.example.langpack.fr_fr.apk, and holds the asset's bytes.
        assertArrayEquals(MODULE, Files.readAllBytes(new File(overlayDir, FRENCH + "_fr.apk").toPath()));
        // The marker file carries just the package name.
        assertTrue(new File(overlayDir, FRENCH).exists());
        assertFalse(orphanMarker.exists());
        assertFalse(orphanModule.exists());
        assertFalse(longerMarker.exists());
        assertFalse(longerModule.exists());
        assertTrue(updateFlag.exists());
        // Each row of the error list holds one pack name in lang_listitem_text; only GERMAN must
        // appear, because its module could not be copied.
        LinearLayout list = overlay.findViewById(R.id.lang_error_dialog);
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(((TextView) list.getChildAt(i).findViewById(R.id.lang_listitem_text)).getText().toString());
        }
        assertEquals(Collections.singletonList(GERMAN), shown);

        // Pressing close must remove the overlay view and make the service stop itself.
        overlay.findViewById(R.id.close_button).performClick();
        assertEquals(null, overlayView());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void noOverlayWhenEveryPackExpanded() throws Exception {
        install(FRENCH, "fr.apk", false);

        ServiceController<ValidateLanguageService> service = startedOnTopIconRegistered();
        // No overlay appears when nothing fails, so the wait is on the service stopping itself
        // rather than on a view.
        ServerStandIns.waitUntil(() -> shadowOf(service.get()).isStoppedBySelf());

        assertTrue(new File(overlayDir, FRENCH + "_fr.apk").exists());
        assertEquals(null, overlayView());
    }

    @Test
    public void expandTaskReplacesTheModulesAndDeleteTaskRemovesThemAndListsTheIdmaps() throws Exception {
        install(FRENCH, "fr.apk", false);
        // An older module of the same pack, which the expand task must remove when it writes the
        // new one.
        File oldModule = touch(new File(overlayDir, FRENCH + "_old.apk"));
        touch(new File(overlayDir, FRENCH));
        mkdir(idmapDir);
        // Idmap names take the form "data@overlay@" + module file name + "@idmap".
        File idmap = touch(new File(idmapDir, "data@overlay@" + FRENCH + "_fr.apk@idmap"));
        // another pack, whose name starts with this one's
        File otherMarker = touch(new File(overlayDir, FRENCH + "x"));
        File otherModule = touch(new File(overlayDir, FRENCH + "x_fr.apk"));
        File otherIdmap = touch(new File(idmapDir, "data@overlay@" + FRENCH + "x_fr.apk@idmap"));
        // the flag file may hold earlier entries
        int flaggedBefore = (int) updateFlag.length();
        // The pack for FRENCH with language "fr", as install() registered it.
        LanguagePack pack = new LanguagePack(FRENCH, "fr", application);

        // A one-element array lets the anonymous callback set a flag that the wait lambda can
        // read.
        final boolean[] expanded = new boolean[1];
        new ExpandLanguageModuleTask() {
            @Override
            public void onCompleteExpandLanguagePack() {
                expanded[0] = true;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pack);
        // The task runs on the thread pool, so the test polls for its callback rather than idling
        // the main looper.
        ServerStandIns.waitUntil(() -> expanded[0]);
        assertFalse(oldModule.exists());
        assertArrayEquals(MODULE, Files.readAllBytes(new File(overlayDir, FRENCH + "_fr.apk").toPath()));

        final boolean[] deleted = new boolean[1];
        new DeleteLanguageModuleTask() {
            @Override
            public void onCompleteDeleteLanguagePack() {
                deleted[0] = true;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pack);
        ServerStandIns.waitUntil(() -> deleted[0]);
        // The delete task removes this pack's module and marker; the FRENCH + "x" files, whose
        // names only begin with this pack's name, must survive.
        assertFalse(new File(overlayDir, FRENCH + "_fr.apk").exists());
        assertFalse(new File(overlayDir, FRENCH).exists());
        assertTrue(otherMarker.exists());
        assertTrue(otherModule.exists());
        String flagged = new String(Files.readAllBytes(updateFlag.toPath()), StandardCharsets.UTF_8)
                .substring(flaggedBefore);
        // The appended text must end with this pack's idmap name and a newline, and must not name
        // the other pack's idmap.
        assertFalse(flagged, flagged.contains(otherIdmap.getName()));
        assertTrue(flagged, flagged.endsWith(idmap.getName() + "\n"));
    }

    /** The launcher's TOP_MFPICON_REGISTED starts the service, which is then run. */
    private ServiceController<ValidateLanguageService> startedOnTopIconRegistered() {
        application.sendBroadcast(new Intent("com.android.launcher.action.TOP_MFPICON_REGISTED"));
        // Idling the main looper delivers the broadcast to its receivers, which queue the service
        // start.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Drains Robolectric's list of started services, skipping any others, until the
        // ValidateLanguageService intent is found; startCommand(0, 1) then runs onStartCommand
        // with flags 0 and start id 1.
        while ((started = shadowOf(application).getNextStartedService()) != null) {
            if (ValidateLanguageService.class.getName().equals(started.getComponent().getClassName())) {
                return Robolectric.buildService(ValidateLanguageService.class, started).create().startCommand(0, 1);
            }
        }
        // Reached when the list runs empty without that service.
        throw new AssertionError("ValidateLanguageService not started");
    }

    /** Builds the language pack with the module as its asset (or a folder of that name) and has the package installer install it. */
    private void install(String packageName, String module, boolean moduleIsFolder) throws Exception {
        // Each package gets its own asset folder under the temporary root.
        File assets = temp.newFolder(packageName + ".assets");
        if (moduleIsFolder) {
            // With moduleIsFolder, the asset path is a directory containing a file, so it cannot
            // be copied as one module file.
            File folder = new File(assets, module);
            folder.mkdir();
            Files.write(new File(folder, "part").toPath(), MODULE);
        } else {
            Files.write(new File(assets, module).toPath(), MODULE);
        }
        // Version code 1 and name "1.0"; the metadata value is the package name's last segment.
        File apk = TestApks.build(temp.getRoot(), packageName, 1, "1.0",
                Collections.singletonMap(KEY_LANGUAGE_PACK, packageName.substring(packageName.lastIndexOf('.') + 1)),
                assets);
        application.sendBroadcast(new Intent("com.android.packageinstaller.INSTALL_FROM_SD")
                .putExtra("INSTALL_APP_URI", Uri.fromFile(apk)));
        // Idling lets the install broadcast be handled; the assertion then confirms the package
        // manager knows the package.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(application.getPackageManager().getPackageInfo(packageName, 0));
    }

    /**
     * Scans the views held by the shadow window manager and returns the first containing
     * lang_error_dialog, or null when no error overlay is shown.
     */
    private View overlayView() {
        WindowManager wm = (WindowManager) application.getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view.findViewById(R.id.lang_error_dialog) != null) {
                return view;
            }
        }
        return null;
    }

    private File touch(File file) throws Exception {
        // An existing file is left as it is; createNewFile does not create missing parents.
        if (!file.exists()) {
            file.createNewFile();
        }
        return file;
    }

    /** Makes the folder (and its missing parents), to be removed in tearDown. */
    private void mkdir(File dir) {
        // Walks up from dir and collects only the folders that do not exist yet, each inserted at
        // the front so the list runs outermost first; for a/b/c with only a present, missing is
        // [a/b, a/b/c], and tearDown deletes nothing that was already there.
        List<File> missing = new ArrayList<File>();
        for (File f = dir; f != null && !f.exists(); f = f.getParentFile()) {
            missing.add(0, f);
        }
        dir.mkdirs();
        made.addAll(missing);
    }

    /** The files of this test's packages in a device folder that may hold others. */
    private static void deleteTestFiles(File dir) {
        // listFiles returns null for a missing or unreadable folder, which is treated as empty.
        File[] files = dir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.getName().contains(FRENCH) || file.getName().contains(GERMAN)
                    || file.getName().contains("com.example.gone")) {
                file.delete();
            }
        }
    }
}
