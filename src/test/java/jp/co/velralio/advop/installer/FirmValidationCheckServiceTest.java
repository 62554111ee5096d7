package jp.co.velralio.advop.installer;

import static jp.co.velralio.advop.installer.DeviceJobTestSupport.MASTER_MODEL_FILE;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.app;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.idle;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.map;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.modelXml;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.overlayText;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.overlays;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.read;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.resource;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.startedServices;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.velralio.advop.cats.CatsProfile;
import jp.co.velralio.advop.installer.event.EventHandleService;
import jp.co.velralio.advop.langinstaller.ValidateLanguageService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import stubs.platform.PlatformPrograms;

/** Job 28: the installed firmware checked against the machine's model; an overlay bars a wrong one. */
@RunWith(RobolectricTestRunner.class)
public class FirmValidationCheckServiceTest {

    /**
     * The launcher sends this action once the home icons are registered; sending it is what
     * schedules the delayed check in the first test.
     */
    static final String TOP_MFPICON_REGISTED = "com.android.launcher.action.TOP_MFPICON_REGISTED";
    /**
     * The "invalidation" extra of the last banner broadcast is 1 while the firmware is barred and
     * 0 when it fits.
     */
    static final String LOWER_BANNER = "jp.co.velralio.advop.banner.INVALIDATE_LOWER_BANNER";
    static final String FUNCTION_KEY = "com.android.launcher.action.REQUEST_INVALIDATE_FUNCTION_KEY";

    private final DeviceJobTestSupport device = new DeviceJobTestSupport();
    /**
     * Set only by tests that start the service; stays null otherwise, so tearDown skips destroy.
     */
    private ServiceController<FirmValidationCheckService> service;

    @Before
    public void setUp() {
        CatsProfile.reset();
        PlatformPrograms.start(app());
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        PlatformPrograms.stop();
        device.cleanUp();
        DeviceJobTestSupport.freshFirmwareCheckProcess();
    }

    static ServiceController<FirmValidationCheckService> start(Intent intent) {
        // Flags 0 and startId 1 give a single onStartCommand, as if the app had started the
        // service once.
        return Robolectric.buildService(FirmValidationCheckService.class, intent).create().startCommand(0, 1);
    }

    static String invalidFirmwareTitle() {
        // The overlay carries more than this title, so the tests compare with startsWith.
        return app().getString(R.string.invalid_firmware_dom);
    }

    /** The home screen's icons are up: 10 s later the check runs and bars the other model's firmware. */
    @Test
    public void topIconsRegisteredStartTheCheckThatBarsAnInvalidFirmware() throws Exception {
        // The target's type WF differs from the master's Office, with the same generation 5 and
        // destination gen, so the check is expected to bar it.
        device.firmwareCheckSetUp(modelXml("Office", "5", "gen"), modelXml("WF", "5", "gen"), 0);
        app().sendBroadcast(new Intent(TOP_MFPICON_REGISTED));
        // After idling, only these two services have been started; the firmware check is not yet
        // among them.
        idle();
        assertEquals(Arrays.asList(ValidateLanguageService.class.getName(), EventHandleService.class.getName()),
                startedServices());

        Intent[] check = new Intent[1];
        // The poll allows 15 s because the check is started about 10 s later. The one-slot array
        // carries the intent out of the lambda, which can only capture effectively final locals.
        waitUntil("the check to be started", 15_000, () -> {
            check[0] = shadowOf(app()).getNextStartedService();
            return check[0] != null;
        });
        assertEquals(FirmValidationCheckService.class.getName(), check[0].getComponent().getClassName());
        // Robolectric only records startService calls, so the recorded intent is replayed into a
        // real instance here.
        service = start(check[0]);

        waitUntil("the invalid firmware overlay", () -> overlayText() != null);
        assertTrue(overlayText().startsWith(invalidFirmwareTitle()));
        Intent banner = last(LOWER_BANNER);
        assertEquals(1, banner.getIntExtra("invalidation", -1));
        assertEquals(2, banner.getIntExtra("invalidate_key", -1));
        assertEquals(app().getPackageName(), banner.getStringExtra("package"));
        assertTrue(last(FUNCTION_KEY).getBooleanExtra("invalidation", false));
        // While the bar is shown, the service keeps running instead of stopping itself.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
    }

    /**
     * Returns the newest broadcast of the action; throws IndexOutOfBoundsException if none was
     * received.
     */
    static Intent last(String action) {
        List<Intent> received = PlatformPrograms.received(action);
        return received.get(received.size() - 1);
    }

    /** The master file takes the controller's destination; the firmware then fits and the keys stay usable. */
    @Test
    public void validFirmwareLeavesNoOverlayAndTheMasterFileTakesTheDestination() throws Exception {
        // Generation 5 lies in the open range "4-" (4 and up). Once the destination cn is replaced
        // by gen, type, generation and destination all match.
        device.firmwareCheckSetUp(modelXml("Office", "5", "cn"), modelXml("Office", "4-", "gen"), 2);
        service = start(new Intent(app(), FirmValidationCheckService.class));

        waitUntil("the check to end", () -> shadowOf(service.get()).isStoppedBySelf());
        assertTrue(overlays().isEmpty());
        // Only the XML declaration is stripped, since the file as written carries one and modelXml
        // does not.
        assertEquals(modelXml("Office", "5", "gen"), read(MASTER_MODEL_FILE).replaceAll("<\\?xml[^>]*>", ""));
        assertEquals(0, last(LOWER_BANNER).getIntExtra("invalidation", -1));
        assertFalse(last(FUNCTION_KEY).getBooleanExtra("invalidation", true));
    }

    /** Without the service and designer limits in force (someone is logged in) nothing is checked. */
    @Test
    public void noCheckWhileTheServiceLimitsAreLifted() throws Exception {
        device.firmwareCheckSetUp(modelXml("Office", "5", "gen"), modelXml("WF", "5", "gen"), 0);
        // With this controller state in place, the service only asks for the state, exactly once,
        // and then does nothing else.
        PlatformPrograms.cerState = 0x80;
        service = start(new Intent(app(), FirmValidationCheckService.class));
        idle();
        assertEquals(1, PlatformPrograms.received("jp.co.velralio.advop.auth.CER_STATE_ASK").size());
        assertTrue(overlays().isEmpty());
        assertTrue(PlatformPrograms.received(LOWER_BANNER).isEmpty());
    }

    /** Type allow/deny lists, generation numbers and ranges, and the destination, against Office 6 gen. */
    @Test
    public void firmwareFitsByTypeGenerationAndDestination() throws Exception {
        // The master is Office, generation 6, gen. Each fits() below rewrites only the target
        // file.
        device.firmwareCheckSetUp(modelXml("Office", "6", "gen"), modelXml("!WF|PP", "3,5-7,9-", "gen"), 0);
        // "!WF|PP" denies WF and PP, so Office passes; 6 falls in 5-7.
        assertTrue(fits(modelXml("!WF|PP", "3,5-7,9-", "gen")));
        // Office is on the allow list, and 6 is within "4-".
        assertTrue(fits(modelXml("PP|Office", "4-", "gen")));
        // The allow list WF|PP leaves Office out.
        assertFalse(fits(modelXml("WF|PP", "6", "gen")));
        // The deny list names Office itself.
        assertFalse(fits(modelXml("!Office", "6", "gen")));
        // 6 matches none of 3, 7-8 or 9-.
        assertFalse(fits(modelXml("Office", "3,7-8,9-", "gen")));
        // Type and generation match, but destination cn differs from gen.
        assertFalse(fits(modelXml("Office", "6", "cn")));
    }

    private boolean fits(String target) throws Exception {
        device.write(DeviceJobTestSupport.TARGET_MODEL_FILE, target);
        return InstallValidationCheck.getInstance().isValidFirmware(DeviceJobTestSupport.TARGET_MODEL_FILE);
    }

    /** The device registering the Cheetah application (apli 2) lifts the bar for good. */
    @Test
    public void applicationRegisteredLiftsTheBar() throws Exception {
        device.firmwareCheckSetUp(modelXml("Office", "5", "gen"), modelXml("WF", "5", "gen"), 0);
        service = start(new Intent(app(), FirmValidationCheckService.class));
        waitUntil("the invalid firmware overlay", () -> overlayText() != null);

        ArrayList<Object> registered = new ArrayList<>();
        // Nested maps mimic the ApliRegistInfo resource: one entry for application 2 with regist
        // 1.
        registered.add(map("apliId", 2, "regist", 1));
        app().sendBroadcast(resource("ApliRegistInfo", map("apliRegistInfo", map("array", registered))));
        idle();
        assertTrue(overlays().isEmpty());

        // the limits back in force would check again, but the bar stays lifted
        app().sendBroadcast(new Intent("jp.co.velralio.advop.auth.CER_STATE_SYS").putExtra("limit_func_sys", 0x180));
        // Rather than show the overlay again, the check runs and ends with the service stopping
        // itself.
        waitUntil("the check to end", () -> shadowOf(service.get()).isStoppedBySelf());
        assertTrue(overlays().isEmpty());
        // The last banner broadcast lifts the invalidation (0).
        assertEquals(0, last(LOWER_BANNER).getIntExtra("invalidation", -1));
    }
}
