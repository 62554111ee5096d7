/*
 * Tests the device's service-mode commands for SP number SP_INIT_UNINSTALL. sendSpCommand delivers
 * a command with two leading numbers, the SP number, a sub-command and optional data. Each test
 * then waits with waitForCall for the matching spReply, which repeats those fields and adds a
 * result: 1 where OK is expected, 0 for NG. Sub-commands 1 and 5 start a service, which the test
 * builds from the captured start intent through run(). setUp prepares the installer folder, the
 * files the jobs write and an uninstall list naming two packages that start out installed.
 */
package jp.co.velralio.advop.installer;

import static jp.co.velralio.advop.installer.DeviceJobTestSupport.LEGACY_UI;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.MODEL_INFO_FILE;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.SP_INIT_UNINSTALL;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.app;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.calls;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.installPackage;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.nextStartedService;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.overlays;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.read;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.sendSpCommand;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.spReply;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.versionOf;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.waitForCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.advop.cats.CatsProfile;
import jp.co.velralio.advop.serverinstallui.ServerStandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import stubs.platform.PlatformPrograms;

/** Job 26: the device's service-mode (SP 0x1681) commands, each answered to the device. */
@RunWith(RobolectricTestRunner.class)
public class SpCommandReqReceiverTest {

    /**
     * The uninstall list under /system/etc: each Application entry names a package and the
     * condition under which it is removed.
     */
    static final String UNINSTALL_LIST = "/system/etc" + ServerStandIns.DEVICE_ROOT + "/installer/UninstallAppList.xml";
    /**
     * Sub 1 writes the SP data here; the sub 2 tests write it beforehand as the configuration to
     * check against.
     */
    static final String SP_DATA_RECORD = ServerStandIns.DEVICE_ROOT + "/installer/spdata.txt";
    /**
     * Flag files for this configuration: the OEM flag exists once sub 1 is answered, while the
     * ZooIcon flag appears later together with the model info.
     */
    static final String OEM_FLAG = ServerStandIns.DEVICE_ROOT + "/installer/OEM";
    static final String ZOO_ICON_FLAG = ServerStandIns.DEVICE_ROOT + "/installer/ZooIcon";
    /** Removed on a machine without the smart app, and on NA machines. */
    static final String FOR_SMART = "com.example.forsmart";
    /**
     * Removed only when the destination is 1; SP_DATA gives destination 0 (the layout's
     * machine_destination), so this package stays.
     */
    static final String FOR_NA = "com.example.forna";
    /** 0x1A: wide, OEM, Camel pre-installed; no smart app, AppSite allowed */
    static final String SP_DATA = "26";

    /**
     * Per-test helper for the folders and files set up here; tearDown calls its cleanUp.
     */
    private final DeviceJobTestSupport device = new DeviceJobTestSupport();
    /**
     * Every service a test builds is kept, so tearDown can destroy it even when the test fails.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        CatsProfile.reset();
        PlatformPrograms.start(app());
        device.folder(ServerStandIns.DEVICE_ROOT + "/installer");
        // Deleted before being claimed, so a file left from another run cannot make sub 2 see a
        // finished initial uninstall.
        new File(MODEL_INFO_FILE).delete();
        device.claim(MODEL_INFO_FILE);
        device.claim(SP_DATA_RECORD);
        device.claim(OEM_FLAG);
        device.claim(ZOO_ICON_FLAG);
        // FOR_SMART is removed when smart_app is false and FOR_NA when the destination is 1;
        // SP_DATA has no smart app and destination 0, so sub 1 removes only FOR_SMART.
        device.write(UNINSTALL_LIST, "<UninstallAppList>\n"
                + "  <Application><packageName>" + FOR_SMART + "</packageName>\n"
                + "    <uninstall-Condition><smart_app>false</smart_app></uninstall-Condition></Application>\n"
                + "  <Application><packageName>" + FOR_NA + "</packageName>\n"
                + "    <uninstall-Condition><destination>1</destination></uninstall-Condition></Application>\n"
                + "</UninstallAppList>\n");
        // Both start at version 1.0, so versionOf shows which one sub 1 removed.
        installPackage(FOR_SMART, "1.0");
        installPackage(FOR_NA, "1.0");
    }

    @After
    public void tearDown() {
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        PlatformPrograms.stop();
        device.cleanUp();
        CatsProfile.reset();
    }

    /**
     * Builds the service from the captured intent, records its controller for tearDown, then runs
     * create and onStartCommand with start id 1.
     */
    private <T extends android.app.Service> T run(Class<T> cls, Intent start) {
        ServiceController<T> controller = Robolectric.buildService(cls, start);
        services.add(controller);
        return controller.create().startCommand(0, 1).get();
    }

    /** Sub 1: the apps this configuration must not have are removed and the launcher laid out anew. */
    @Test
    public void initialUninstallRemovesTheConfigurationsAppsAndAnswersOk() throws Exception {
        sendSpCommand(0, 11, SP_INIT_UNINSTALL, 1, SP_DATA);
        AppInitUninstallService service = run(AppInitUninstallService.class,
                nextStartedService(AppInitUninstallService.class));

        // The OK answer carries the same data back; the removal and the launcher layout are
        // checked only after it arrives.
        waitForCall(spReply(0, 11, SP_INIT_UNINSTALL, 1, 1, SP_DATA));
        assertNull(versionOf(FOR_SMART));
        assertEquals("1.0", versionOf(FOR_NA));
        Intent layout = PlatformPrograms.received("com.android.launcher.action.INITIALIZE_LAYOUT").get(0);
        // The layout extras follow the SP data: destination and type 0, no smart app, and the
        // wide, app-site and OEM extras set.
        assertEquals(0, layout.getIntExtra("machine_destination", -1));
        assertEquals(0, layout.getIntExtra("machine_type", -1));
        assertEquals(CatsProfile.pnpModel, layout.getStringExtra("pnp_model"));
        assertFalse(layout.getBooleanExtra("smart_app", true));
        assertTrue(layout.getBooleanExtra("is_wide", false));
        assertTrue(layout.getBooleanExtra("app_site", false));
        assertTrue(layout.getBooleanExtra("is_oem", false));
        assertEquals(SP_DATA, read(SP_DATA_RECORD));
        assertTrue(new File(OEM_FLAG).exists());
        // These appear after the answer, so they are polled; 0x1A equals 26, the decimal SP_DATA.
        DeviceJobTestSupport.waitUntil("the model info and Zoo icon flag", () -> new File(ZOO_ICON_FLAG).exists()
                && CheetahModelInfo.getInstance().get() == 0x1A);
        assertTrue(overlays().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** Sub 1 asked again while the first waits for the launcher: the second is answered NG, the first goes on. */
    @Test
    public void secondInitialUninstallWhileOneRunsIsAnsweredNg() throws Exception {
        sendSpCommand(0, 11, SP_INIT_UNINSTALL, 1, SP_DATA);
        Intent first = nextStartedService(AppInitUninstallService.class);
        // A second command, with sequence 21 and data "1", is captured before the first service
        // runs.
        sendSpCommand(0, 21, SP_INIT_UNINSTALL, 1, "1");
        Intent second = nextStartedService(AppInitUninstallService.class);
        // Only the first intent builds the service; the second start is fed to the same instance.
        ServiceController<AppInitUninstallService> service = Robolectric.buildService(AppInitUninstallService.class, first);
        services.add(service);
        // the second start arrives while the launcher lays out for the first
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                context.unregisterReceiver(this);
                service.get().onStartCommand(second, 0, 2);
            }
        }, new IntentFilter("com.android.launcher.action.INITIALIZE_LAYOUT"));
        service.create().startCommand(0, 1);

        // The second command is answered NG with its own sequence and data, then the first is
        // answered OK; there are exactly two answers, and the record keeps the first command's
        // data, not "1".
        waitForCall(spReply(0, 21, SP_INIT_UNINSTALL, 1, 0, "1"));
        waitForCall(spReply(0, 11, SP_INIT_UNINSTALL, 1, 1, SP_DATA));
        assertEquals(2, calls("sendSpCommandRes(").size());
        assertEquals(SP_DATA, read(SP_DATA_RECORD));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /** Sub 2: the apps match the recorded configuration. */
    @Test
    public void verifyAnswersOkWhenTheAppsMatch() throws Exception {
        // Model info and record are written as a finished initial uninstall leaves them, and
        // FOR_SMART is deleted; FOR_NA may stay because the destination is 0.
        device.write(MODEL_INFO_FILE, "{\"mModelInfo\":26}");
        device.write(SP_DATA_RECORD, SP_DATA);
        shadowOf(app().getPackageManager()).deletePackage(FOR_SMART);

        sendSpCommand(0, 12, SP_INIT_UNINSTALL, 2, null);
        waitForCall(spReply(0, 12, SP_INIT_UNINSTALL, 2, 1, null));
    }

    /** Sub 2: an app that should be gone is still there; no initial uninstall ever ran. */
    @Test
    public void verifyAnswersNgForALeftoverAppOrNoModelInfo() throws Exception {
        // Only the record exists, and FOR_SMART is still installed: the answer is NG.
        device.write(SP_DATA_RECORD, SP_DATA);
        sendSpCommand(0, 13, SP_INIT_UNINSTALL, 2, null);
        waitForCall(spReply(0, 13, SP_INIT_UNINSTALL, 2, 0, null));

        // With the model info added, FOR_SMART is still a leftover, so the answer stays NG.
        device.write(MODEL_INFO_FILE, "{\"mModelInfo\":26}");
        sendSpCommand(0, 14, SP_INIT_UNINSTALL, 2, null);
        waitForCall(spReply(0, 14, SP_INIT_UNINSTALL, 2, 0, null));
    }

    /** Subs 3/4: normal / quick boot asked of the settings program; its result code is the answer. */
    @Test
    public void bootModeIsSetThroughTheSettingsProgram() {
        sendSpCommand(0, 15, SP_INIT_UNINSTALL, 3, null);
        waitForCall(spReply(0, 15, SP_INIT_UNINSTALL, 3, 1, null));
        Intent normal = PlatformPrograms.received("jp.co.velralio.advop.settings2.SET_BOOT_MODE").get(0);
        assertFalse(normal.getBooleanExtra("BOOT_MODE", true));

        // With the settings program's result code set to 1, the sub 4 answer is NG.
        PlatformPrograms.bootModeResultCode = 1;
        sendSpCommand(0, 16, SP_INIT_UNINSTALL, 4, null);
        waitForCall(spReply(0, 16, SP_INIT_UNINSTALL, 4, 0, null));
        Intent quick = PlatformPrograms.received("jp.co.velralio.advop.settings2.SET_BOOT_MODE").get(1);
        assertTrue(quick.getBooleanExtra("BOOT_MODE", false));
    }

    /** Sub 5 with a current LUI: nothing installed, the error display's movies fetched, answer OK. */
    @Test
    public void forcedLuiDownloadOfACurrentLuiFetchesTheMoviesAndAnswersOk() {
        // The installed version is the current part number and version joined by an underscore, so
        // the LUI counts as current.
        installPackage(LEGACY_UI, CatsProfile.luiPartNo + "_" + CatsProfile.luiVersion);
        sendSpCommand(0, 17, SP_INIT_UNINSTALL, 5, "x");
        ApkUpdateService service = run(ApkUpdateService.class, nextStartedService(ApkUpdateService.class));

        waitForCall(spReply(0, 17, SP_INIT_UNINSTALL, 5, 1, "x"));
        // Exactly one notifyLuiUpdate(0) and one notifyLuiUpdate(1); getLuiMachineFile is never
        // called, so nothing is fetched for install.
        assertEquals("[notifyLuiUpdate(0)]", calls("notifyLuiUpdate(0)").toString());
        assertEquals(1, calls("notifyLuiUpdate(1)").size());
        assertTrue(calls("getLuiMachineFile(").isEmpty());
        assertEquals(1, PlatformPrograms.received("jp.co.velralio.advop.errordisplay.MOVIE_DOWNLOAD_REQUEST").size());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** Sub 8: the self-check program resets its flag and its answer goes back to the device. */
    @Test
    public void initializeCheckFlagIsAnsweredWithTheSelfChecksResult() {
        // The leading 2 and the data "d" come back unchanged in the answer.
        sendSpCommand(2, 18, SP_INIT_UNINSTALL, 8, "d");
        waitForCall(spReply(2, 18, SP_INIT_UNINSTALL, 8, 1, "d"));
        Intent request = PlatformPrograms.received("jp.co.velralio.advop.selfcheck.INITIALIZE_SCREEN_CHECK_FLAG").get(0);
        assertNotNull(request.getBundleExtra("sp_info"));
    }

    @Test
    public void unknownSubCommandOrSpNumberIsAnsweredNg() {
        // Sub 6 is not handled and SP 0x1682 is a different number; both are answered NG and
        // neither starts a service.
        sendSpCommand(0, 19, SP_INIT_UNINSTALL, 6, null);
        waitForCall(spReply(0, 19, SP_INIT_UNINSTALL, 6, 0, null));

        sendSpCommand(0, 20, 0x1682, 1, null);
        waitForCall(spReply(0, 20, 0x1682, 1, 0, null));
        assertNull(shadowOf(app()).getNextStartedService());
    }
}
