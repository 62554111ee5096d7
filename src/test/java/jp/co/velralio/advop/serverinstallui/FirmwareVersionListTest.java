/*
 * Tests the screen that lists the firmware and installed app versions. open starts it through its
 * action with the cerState and cerSetting extras and waits until the list has an adapter. Rows are
 * maps with APP_NAME, ID, APP_VER and MODULE_ID, and the firmware row comes first. The SD save
 * button is enabled only while a card is mounted on target 0; it sends the list to the settings
 * program stubbed by PlatformPrograms and shows the answer in a dialog. The history button starts
 * another activity, and both buttons are shown or hidden by the limit extras. tearDown deletes the
 * files, restores Build.DISPLAY and stops the stubs.
 */
package jp.co.velralio.advop.serverinstallui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

import jp.co.velralio.advop.installer.R;
import stubs.platform.OrderedBroadcasts;
import stubs.platform.PlatformPrograms;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FirmwareVersionListTest.ImplicitServiceIntents.class)
public class FirmwareVersionListTest {

    private static final String ACTION_FIRMWARE_VERSION_LIST = "jp.co.velralio.advop.serverinstallui.FIRMWARE_VERSION_LIST";
    private static final String MEDIA_MOUNTED = "jp.co.velralio.advop.monitorservice.MEDIA_MOUNTED";
    private static final String MEDIA_UNMOUNTED = "jp.co.velralio.advop.monitorservice.MEDIA_UNMOUNTED";
    private static final String PRODUCT_ID = "7700000701";
    private static final String PACKAGE = "com.example.listed.one";

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Saved when the test object is built, before any test changes it, so tearDown can put it
     * back.
     */
    private final String display = Build.DISPLAY;
    private UpdateTestFiles files;

    @Before
    public void setUp() throws Exception {
        PlatformPrograms.start(application);
        files = new UpdateTestFiles();
    }

    @After
    public void tearDown() throws Exception {
        files.delete();
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", display);
        PlatformPrograms.stop();
    }

    /** Starts the list through its manifest filter, with the auth program's limit bits. */
    private FirmwareVersionList open(int cerState, int cerSetting) {
        Intent intent = new Intent(ACTION_FIRMWARE_VERSION_LIST).putExtra("cerState", cerState).putExtra("cerSetting", cerSetting);
        FirmwareVersionList screen = files.open(FirmwareVersionList.class, intent);
        ListView list = (ListView) screen.findViewById(R.id.listViewFirmware);
        // The adapter is set once the list has been built, which can happen after the activity has
        // started.
        ServerStandIns.waitUntil(() -> list.getAdapter() != null);
        return screen;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> row(FirmwareVersionList screen, String name) {
        ListView list = (ListView) screen.findViewById(R.id.listViewFirmware);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Map<String, String> row = (Map<String, String>) list.getAdapter().getItem(i);
            if (name.equals(row.get("APP_NAME"))) {
                return row;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    private void installPackage(String label, String versionName) {
        // The version name joins ID and version with an underscore, and the screen splits them:
        // "D7700000701_1.20" gives ID "D7700000701" and version "1.20".
        PackageInfo info = ServerStandIns.packageInfo(PACKAGE, versionName);
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(application.getPackageManager()).installPackage(info);
    }

    private static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no alert has been shown yet.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void listsFirmwareAndInstalledAppsWithVersionsSavesToSdAndOpensTheHistory() throws Exception {
        // The firmware row comes from this display string: "M2a_System_1.50" splits at its last
        // underscore into ID "M2a_System" and version "1.50".
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", "M2a_System_1.50");
        installPackage("Listed One", "D" + PRODUCT_ID + "_1.20");
        files.installedApp(PRODUCT_ID, "Listed One", "1.20", PACKAGE);
        PlatformPrograms.mediaMounted = true;
        // With a card mounted on target 0, the panel slot in this test's terms, save is enabled
        // from the start.
        PlatformPrograms.mediaTarget = 0;

        FirmwareVersionList screen = open(0, 0);

        ListView list = (ListView) screen.findViewById(R.id.listViewFirmware);
        assertEquals("Firmware", ((Map<?, ?>) list.getAdapter().getItem(0)).get("APP_NAME"));
        Map<String, String> firmware = row(screen, "Firmware");
        assertEquals("M2a_System", firmware.get("ID"));
        assertEquals("1.50", firmware.get("APP_VER"));
        Map<String, String> app = row(screen, "Listed One");
        assertEquals("D" + PRODUCT_ID, app.get("ID"));
        assertEquals("1.20", app.get("APP_VER"));
        // The module ID is "M_" followed by the product ID, here "M_7700000701".
        assertEquals("M_" + PRODUCT_ID, app.get("MODULE_ID"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.version_list).getVisibility());

        // SD save: the settings program saves the list and answers
        View save = screen.findViewById(R.id.btn_sd_save);
        assertTrue(save.isEnabled());
        save.performClick();
        // The stub answers the save request and returns it. Draining the looper lets the screen
        // handle the answer and show its dialog.
        Intent request = PlatformPrograms.answerSdSave();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("installList_", request.getStringExtra("fileName"));
        // The content holds each app as name, ID and version lines, each ended by CRLF. If the
        // check fails, the content itself is printed as the failure message.
        assertTrue(request.getStringExtra("content"), request.getStringExtra("content").contains(
                "applicationName:Listed One\r\napplicationId:D" + PRODUCT_ID + "\r\napplicationVersion:1.20\r\n"));
        assertEquals(screen.getString(R.string.setting2_list_sd_success), latestDialogMessage());

        screen.findViewById(R.id.btn_history).performClick();
        assertEquals("jp.co.velralio.advop.seting2.VERSION_HISTORY_LIST",
                shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void sdSaveIsOnlyOfferedWhileACardIsMountedOnThePanelAndAFailedSaveIsReported() {
        PlatformPrograms.mediaMounted = true;
        PlatformPrograms.mediaTarget = 1;
        // The stub will answer the next save as failed.
        PlatformPrograms.sdSaveResult = false;
        FirmwareVersionList screen = open(0, 0);
        View save = screen.findViewById(R.id.btn_sd_save);
        // a card in the controller's slot does not count
        assertFalse(save.isEnabled());

        // A mount on target 0 while the screen is open enables the button without reopening the
        // screen.
        application.sendBroadcast(new Intent(MEDIA_MOUNTED).putExtra("MEDIA_TYPE", 0).putExtra("MOUNT_TARGET", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(save.isEnabled());
        save.performClick();
        PlatformPrograms.answerSdSave();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.setting2_list_sd_failed), latestDialogMessage());

        // An unmount broadcast, here naming target 1, turns the button off again.
        application.sendBroadcast(new Intent(MEDIA_UNMOUNTED).putExtra("MEDIA_TYPE", 0).putExtra("MOUNT_TARGET", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(save.isEnabled());
    }

    /**
     * Each open builds a fresh activity, so the four cases do not affect each other. The last case
     * differs from the third only in bit 0 of cerState.
     */
    @Test
    public void theButtonsFollowTheLoginLimits() {
        // no limits set up: anyone may save and see the history
        assertButtons(View.VISIBLE, open(0x1ff, 0));
        // user authentication set up and nobody logged in
        assertButtons(View.INVISIBLE, open(0x1ff, 0x11));
        // machine administrator and service limits in force
        assertButtons(View.INVISIBLE, open(0x1ff, 0x81));
        // the machine administrator has logged in
        assertButtons(View.VISIBLE, open(0x1fe, 0x81));
    }

    /**
     * Checks the save and history buttons together against one expected visibility.
     */
    private static void assertButtons(int visibility, FirmwareVersionList screen) {
        assertEquals(visibility, screen.findViewById(R.id.btn_sd_save).getVisibility());
        assertEquals(visibility, screen.findViewById(R.id.btn_history).getVisibility());
    }

    /**
     * startService as Android checks it: an implicit service intent is refused only from
     * targetSdkVersion 21 on (the app targets 19); Robolectric refuses it always. It replaces the
     * project's ContextImpl shadow for this class, so it keeps its ordered broadcasts.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class ImplicitServiceIntents extends OrderedBroadcasts {

        @Override
        protected void validateServiceIntent(Intent intent) {
            // Below LOLLIPOP the method returns without any check, so the implicit intent is
            // accepted as it is.
            if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
                super.validateServiceIntent(intent);
            }
        }
    }
}
