/*
 * Robolectric tests of receivers that only act while a job is running: the firmware check's
 * receivers for the service-mode screen and the forced transition, and the LUI update's receiver
 * for power and offline requests. The last test covers CatsConnectedReceiver, which picks the log
 * to write on device link from stored preferences. Each case starts PlatformPrograms and stops it
 * afterwards. It also destroys every service controller it started, cleans up the helper and
 * resets the firmware-check process state.
 */
package jp.co.velralio.advop.installer;

import static jp.co.velralio.advop.installer.DeviceJobTestSupport.app;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.idle;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.modelXml;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.nextStartedService;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.overlayText;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.overlays;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.velralio.advop.cats.CatsProfile;
import jp.co.velralio.advop.installer.accesslog.LogWriterIntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import stubs.platform.PlatformPrograms;

/**
 * Job 35: the receivers the firmware check and the LUI update register while they run, and the
 * device-link receiver CatsConnectedReceiver.
 */
@RunWith(RobolectricTestRunner.class)
public class RuntimeReceiversTest {

    private static final String DISP_SP_INFO = "jp.co.velralio.advop.legacy.DISP_SP_INFO";
    private static final String POWER_MODE_ASK = "jp.co.velralio.advop.monitorservice.POWER_MODE_ASK";
    private static final String APPLI_OFFLINE_ASK = "jp.co.velralio.advop.monitorservice.APPLI_OFFLINE_ASK";
    private static final String CATS_CONNECTED = "jp.co.velralio.advop.monitorservice.CATS_CONNECTED";

    private final DeviceJobTestSupport device = new DeviceJobTestSupport();
    /**
     * Every controller a test starts is added here, so tearDown can destroy it.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();

    @Before
    public void setUp() {
        CatsProfile.reset();
        PlatformPrograms.start(app());
    }

    @After
    public void tearDown() {
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        PlatformPrograms.stop();
        device.cleanUp();
        // Called last in every tearDown, after the helper's cleanup.
        DeviceJobTestSupport.freshFirmwareCheckProcess();
    }

    /**
     * Starts the firmware check with model data it treats as invalid, and returns once the
     * invalid-firmware overlay is showing. The service's controller is kept in services for
     * tearDown.
     */
    private FirmValidationCheckService barredFirmware() throws Exception {
        device.firmwareCheckSetUp(modelXml("Office", "5", "gen"), modelXml("WF", "5", "gen"), 0);
        ServiceController<FirmValidationCheckService> service =
                FirmValidationCheckServiceTest.start(new Intent(app(), FirmValidationCheckService.class));
        services.add(service);
        waitUntil("the invalid firmware overlay", () -> overlayText() != null);
        return service.get();
    }

    /** The legacy UI's service-mode screen hides the bar; when it closes the firmware is checked again. */
    @Test
    public void serviceModeScreenHidesTheBarUntilItCloses() throws Exception {
        barredFirmware();
        // "on" removes the overlay and raises the service-mode flag.
        app().sendBroadcast(new Intent(DISP_SP_INFO).putExtra("disp", "on"));
        idle();
        assertTrue(overlays().isEmpty());
        assertTrue(DispSpModeReceiver.isVisibleSpMode());

        // "off" clears the flag and runs the check again, so the same invalid-firmware overlay
        // returns.
        app().sendBroadcast(new Intent(DISP_SP_INFO).putExtra("disp", "off"));
        waitUntil("the overlay again", () -> overlayText() != null);
        assertFalse(DispSpModeReceiver.isVisibleSpMode());
        assertTrue(overlayText().startsWith(FirmValidationCheckServiceTest.invalidFirmwareTitle()));
    }

    /** The administrator's forced transition lifts the bar for good. */
    @Test
    public void ownerForceTransitionLiftsTheBar() throws Exception {
        FirmValidationCheckService service = barredFirmware();
        // After this broadcast the overlay is gone and the forcing flag is set.
        app().sendBroadcast(new Intent("jp.co.velralio.advop.legacy.ADVOP_OWNER_FORCE_TRANSITION"));
        idle();
        assertTrue(overlays().isEmpty());
        assertTrue(AdvopOwnerForceTransitionReceiver.isForcingTranstion());

        // Closing the service-mode screen no longer brings the bar back: the check stops itself
        // with no overlay.
        app().sendBroadcast(new Intent(DISP_SP_INFO).putExtra("disp", "off"));
        waitUntil("the check to end", () -> shadowOf(service).isStoppedBySelf());
        assertTrue(overlays().isEmpty());
    }

    /** While the LUI update service runs, power mode 4 and offline mode 3 are refused (aborted). */
    @Test
    public void luiUpdateRefusesPowerModeFourAndOfflineModeThree() {
        ServiceController<ApkUpdateService> service = Robolectric.buildService(ApkUpdateService.class).create();
        services.add(service);
        List<String> passed = new ArrayList<>();
        IntentFilter later = new IntentFilter(POWER_MODE_ASK);
        later.addAction(APPLI_OFFLINE_ASK);
        // Priority -1 makes this receiver run after those at the default priority 0, so it sees
        // only the broadcasts they did not abort.
        later.setPriority(-1);
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records the action's last segment and the mode, taken from POWER_MODE or else
                // MODE. For example, a POWER_MODE_ASK with mode 1 gives "POWER_MODE_ASK 1".
                passed.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " "
                        + intent.getIntExtra("POWER_MODE", intent.getIntExtra("MODE", -1)));
            }
        }, later);

        // Sends both kinds of request for every mode from 1 to 4, each as an ordered broadcast so
        // it can be aborted.
        for (int mode = 1; mode <= 4; mode++) {
            app().sendOrderedBroadcast(new Intent(POWER_MODE_ASK).putExtra("POWER_MODE", mode), null);
            idle();
            app().sendOrderedBroadcast(new Intent(APPLI_OFFLINE_ASK).putExtra("MODE", mode), null);
            idle();
        }
        // Only "POWER_MODE_ASK 4" and "APPLI_OFFLINE_ASK 3" are missing, so only those two were
        // aborted.
        assertEquals(Arrays.asList("POWER_MODE_ASK 1", "APPLI_OFFLINE_ASK 1", "POWER_MODE_ASK 2",
                "APPLI_OFFLINE_ASK 2", "POWER_MODE_ASK 3", "APPLI_OFFLINE_ASK 4"), passed);
    }

    /** Device link up: the pending firmware result log is written, or the saved remote update's log. */
    @Test
    public void deviceLinkUpWritesThePendingUpdateLog() {
        // With the package job waiting to write its log, the device link starts the result
        // service.
        app().getSharedPreferences("package", Context.MODE_PRIVATE).edit()
                .putInt("state", PackageInstallService.State.BEFORE_WRITE_LOG.getInt()).commit();
        app().sendBroadcast(new Intent(CATS_CONNECTED));
        idle();
        nextStartedService(PackageInstallResultService.class);

        // Once the package job is back at BEFORE_UPDATE, the saved remote update's log is the one
        // written instead.
        app().getSharedPreferences("package", Context.MODE_PRIVATE).edit()
                .putInt("state", PackageInstallService.State.BEFORE_UPDATE.getInt()).commit();
        // An unwritten remote-update log: the result, the mode and the versions before and after.
        app().getSharedPreferences("install", Context.MODE_PRIVATE).edit().putBoolean("is_write_log", false)
                .putString("result", "0").putString("mode", "remote")
                .putString("pre_version", "D1_1.00").putString("new_version", "D1_1.10").commit();
        app().sendBroadcast(new Intent(CATS_CONNECTED));
        idle();
        Intent log = nextStartedService(LogWriterIntentService.class);
        // The log is handed to the writer service as a serializable extra, and is_write_log is
        // then set so it is written only once.
        assertNotNull(log.getSerializableExtra(LogWriterIntentService.EXTRA_LOG));
        assertTrue(app().getSharedPreferences("install", Context.MODE_PRIVATE).getBoolean("is_write_log", false));
    }
}
