/*
 * Tests ApkUpdateService, which brings the legacy UI package up to the version the device holds.
 * setUp resets CatsProfile, starts PlatformPrograms, clears the service's static dialog flag,
 * installs LEGACY_UI at D0000000_0.90, and makes the device's LUI file a real APK at
 * DEVICE_LUI_VERSION. Tests start the service through run and watch overlays, recorded device
 * calls, broadcasts and the installed version. tearDown destroys every controller run created,
 * then stops platform programs and resets the profile.
 */
package jp.co.velralio.advop.installer;

import static jp.co.velralio.advop.installer.DeviceJobTestSupport.LEGACY_UI;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.SERVICE_MODE_INFO_FILE;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.SP_INIT_UNINSTALL;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.app;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.calls;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.installPackage;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.nextStartedService;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.overlayText;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.overlays;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.sentBroadcasts;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.spReply;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.versionOf;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.waitForCall;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.advop.cats.CatsProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import stubs.platform.PlatformPrograms;
import stubs.platform.TestApks;

/** Job 25: the legacy UI (LUI) brought up to the version the device holds. */
@RunWith(RobolectricTestRunner.class)
public class ApkUpdateServiceTest {

    /**
     * The REBOOT extra decides the outcome: false starts the update service, while the test that
     * sends no extra sees no service started.
     */
    private static final String FONT_PRIORITY_CHANGED = "jp.co.velralio.advop.installer.REBOOT_FOR_CHANGE_FONT_PRIORITY";
    /** CatsProfile's partNo "_" version */
    private static final String DEVICE_LUI_VERSION = "D0000000_1.00";

    @Rule
    public TemporaryFolder temporary = new TemporaryFolder();

    private final DeviceJobTestSupport device = new DeviceJobTestSupport();
    /**
     * Holds every controller created by run, including one restarted with withIntent, so that
     * tearDown can destroy them all.
     */
    private final List<ServiceController<ApkUpdateService>> services = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        CatsProfile.reset();
        PlatformPrograms.start(app());
        // Static fields can outlive a single test, so the flag is reset to false before each one.
        DeviceJobTestSupport.setStatic(ApkUpdateService.class, "isVisbleLuiDialog", false);
        // The installed 0.90 is older than DEVICE_LUI_VERSION's 1.00, so an update is due; tests
        // that want no update reinstall 1.00.
        installPackage(LEGACY_UI, "D0000000_0.90");
        // The bytes the device returns for the LUI file form a valid APK at DEVICE_LUI_VERSION, so
        // a successful install makes versionOf(LEGACY_UI) report that version.
        CatsProfile.luiFileContent = Files.readAllBytes(
                TestApks.build(temporary.getRoot(), LEGACY_UI, 2, DEVICE_LUI_VERSION, null).toPath());
    }

    @After
    public void tearDown() {
        for (ServiceController<ApkUpdateService> service : services) {
            service.destroy();
        }
        PlatformPrograms.stop();
        device.cleanUp();
        CatsProfile.reset();
    }

    private ApkUpdateService run(Intent start) {
        ServiceController<ApkUpdateService> controller = Robolectric.buildService(ApkUpdateService.class, start);
        services.add(controller);
        // Runs onCreate and then onStartCommand with flags 0 and start id 1, and returns the
        // service so tests can check isStoppedBySelf.
        return controller.create().startCommand(0, 1).get();
    }

    /** The font priority change (no reboot) starts the update; the result overlay's OK ends it. */
    @Test
    public void fontPriorityChangeInstallsTheDevicesLegacyUi() {
        app().sendBroadcast(new Intent(FONT_PRIORITY_CHANGED).putExtra("REBOOT", false));
        // Idling delivers the broadcast so its receiver can start the service; nextStartedService
        // then takes that intent and run executes it.
        DeviceJobTestSupport.idle();
        ApkUpdateService service = run(nextStartedService(ApkUpdateService.class));

        String done = app().getString(R.string.impexp_msg_change_end);
        // The update runs off the main thread, so the test polls for the end overlay; the message
        // is read from resources so it matches any locale.
        waitUntil("the update end overlay", () -> done.equals(overlayText()));
        assertEquals(DEVICE_LUI_VERSION, versionOf(LEGACY_UI));
        // The update shuts the old LUI down once and then restarts its ServiceMain, which is the
        // next service started.
        assertEquals(1, PlatformPrograms.received("jp.co.velralio.advop.legacy.Shutdown").size());
        Intent restart = shadowOf(app()).getNextStartedService();
        assertEquals("jp.co.velralio.advop.legacy.ServiceMain", restart.getComponent().getClassName());

        // Pressing OK on the result overlay closes it, sends LUI_AUTO_UPDATE_COMPLETED once and
        // lets the service stop itself.
        overlays().get(0).findViewById(R.id.bt_fail_ok).performClick();
        assertTrue(overlays().isEmpty());
        assertEquals(1, sentBroadcasts("jp.co.velralio.advop.installer.action.LUI_AUTO_UPDATE_COMPLETED").size());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** A forced download (SP 0x1681-5) asked while an update runs: answered NG, the update ends as before. */
    @Test
    public void forcedDownloadDuringAnUpdateIsAnsweredNg() {
        ApkUpdateService service = run(new Intent(app(), ApkUpdateService.class));
        // The SP command arrives while the update from the plain start intent is running. Its
        // resulting start intent goes to the same controller as a second command, with start id 2.
        DeviceJobTestSupport.sendSpCommand(0, 8, SP_INIT_UNINSTALL, 5, null);
        services.get(0).withIntent(nextStartedService(ApkUpdateService.class)).startCommand(0, 2);
        // Waits for the reply to the SP command. The later calls check shows it is the only
        // sendSpCommandRes, and no movie download is requested.
        waitForCall(spReply(0, 8, SP_INIT_UNINSTALL, 5, 0, null));

        String done = app().getString(R.string.impexp_msg_change_end);
        waitUntil("the update end overlay", () -> done.equals(overlayText()));
        overlays().get(0).findViewById(R.id.bt_fail_ok).performClick();
        assertEquals(1, sentBroadcasts("jp.co.velralio.advop.installer.action.LUI_AUTO_UPDATE_COMPLETED").size());
        assertEquals("[" + spReply(0, 8, SP_INIT_UNINSTALL, 5, 0, null) + "]", calls("sendSpCommandRes(").toString());
        assertTrue(PlatformPrograms.received("jp.co.velralio.advop.errordisplay.MOVIE_DOWNLOAD_REQUEST").isEmpty());
        assertEquals(DEVICE_LUI_VERSION, versionOf(LEGACY_UI));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void rebootRequestStartsNothing() {
        app().sendBroadcast(new Intent(FONT_PRIORITY_CHANGED));
        DeviceJobTestSupport.idle();
        assertEquals(null, shadowOf(app()).getNextStartedService());
    }

    /** Current LUI, LUI download barred by the operation type, LUI update barred in service mode. */
    @Test
    public void nothingIsFetchedWhenTheUpdateIsNotDue() throws IOException {
        // Case one: the installed version already equals the device's, so the service stops before
        // getOpeTypeAction is ever asked.
        installPackage(LEGACY_UI, DEVICE_LUI_VERSION);
        assertStopsWithoutDownload();
        assertTrue(calls("getOpeTypeAction(").isEmpty());

        installPackage(LEGACY_UI, "D0000000_0.90");
        // Case two: the version is older, but with this operation-type setting getOpeTypeAction is
        // asked once and nothing is downloaded.
        CatsProfile.opeTypeSetting = 0x08;
        assertStopsWithoutDownload();
        assertEquals(1, calls("getOpeTypeAction(").size());

        CatsProfile.opeTypeSetting = 0;
        // Case three: the operation type is cleared and the service-mode info file holds "1";
        // nothing is fetched and 0.90 stays installed.
        device.write(SERVICE_MODE_INFO_FILE, "1\n");
        assertStopsWithoutDownload();
        assertEquals("D0000000_0.90", versionOf(LEGACY_UI));
    }

    private void assertStopsWithoutDownload() {
        // Each call starts a fresh service, which must stop by itself without asking for the LUI
        // file or showing an overlay.
        ApkUpdateService service = run(new Intent(app(), ApkUpdateService.class));
        waitUntil("the service to stop", () -> shadowOf(service).isStoppedBySelf());
        assertTrue(calls("getLuiMachineFile(").isEmpty());
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void failedInstallShowsE2WithTheInstallersCode() {
        // Bytes that are not an APK make the install fail. The overlay shows E2 with the
        // installer's code in parentheses, 0.90 stays installed, and no LUI restart service is
        // started.
        CatsProfile.luiFileContent = "not an apk".getBytes();
        run(new Intent(app(), ApkUpdateService.class));

        String failed = app().getString(R.string.impexp_msg_failed);
        waitUntil("the failure overlay", () -> failed.equals(overlayText()));
        TextView code = (TextView) overlays().get(0).findViewById(R.id.text_failcode);
        assertEquals("Error: E2(-100)", code.getText().toString());
        assertEquals("D0000000_0.90", versionOf(LEGACY_UI));
        assertEquals(null, shadowOf(app()).getNextStartedService());
    }

    /**
     * A shutdown accepted while the forced download (SP 0x1681-5) waits for the device: the download
     * thread stops the service, which answers the device NG. (The thread's stop() once meant
     * Thread.stop(): no answer and the service stayed.)
     */
    @Test
    public void shutdownDuringForcedDownloadStopsAndAnswersNg() {
        // getLuiMachineFile is made to throw, so the download cannot complete; the last assertion
        // shows it was requested exactly once.
        CatsProfile.failures.put("getLuiMachineFile", new IOException("device busy"));
        DeviceJobTestSupport.sendSpCommand(0, 7, SP_INIT_UNINSTALL, 5, null);
        ApkUpdateService service = run(nextStartedService(ApkUpdateService.class));
        waitUntil("the download to start", () -> !calls("getLuiMachineFile(").isEmpty() && !overlays().isEmpty());

        // The ordered SUPPRESS_ASK broadcast acts as the shutdown; after idling, the download
        // overlay must be gone.
        app().sendOrderedBroadcast(new Intent("jp.co.velralio.advop.monitorservice.SUPPRESS_ASK"), null);
        DeviceJobTestSupport.idle();
        assertTrue(overlays().isEmpty());

        waitForCall(spReply(0, 7, SP_INIT_UNINSTALL, 5, 0, null));
        // Stopping reports notifyLuiUpdate(1) exactly once, together with the reply to the device
        // and the service stopping itself.
        assertEquals(1, calls("notifyLuiUpdate(1)").size());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(1, calls("getLuiMachineFile(").size());
    }
}
