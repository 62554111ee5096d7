/*
 * Robolectric tests cover machine model information from four sides. The CatsNvInfoA resource
 * notice starts AppInitUninstallService only when the value differs from the model info file. The
 * ordered GET_MACHINE_MODEL_INFO query is answered from the master model file, which is restored
 * from the recovery copy when lost. UPDATE_MACHINE_MODEL_INFO rewrites the master file, and
 * GetSerialNoIntentService adds the serial number to an installer request. setUp and tearDown both
 * clear the model info cached in the InstallValidationCheck singleton, so no test answers from a
 * value left by another. The three model files are registered with device.claim before any test
 * writes them.
 */
package jp.co.velralio.advop.installer;

import static jp.co.velralio.advop.installer.DeviceJobTestSupport.MODEL_INFO_FILE;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.app;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.calls;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.idle;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.map;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.modelXml;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.nextStartedService;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.read;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.resource;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.sendOrdered;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.sentBroadcasts;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import java.io.File;

import jp.co.velralio.advop.cats.CatsProfile;
import jp.co.velralio.advop.installer.DeviceJobTestSupport.OrderedResult;
import jp.co.velralio.advop.serverinstallui.ServerStandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import stubs.platform.PlatformPrograms;

/** Job 27: the machine's model information, as the device notices it and as other programs ask for it. */
@RunWith(RobolectricTestRunner.class)
public class ModelInfoTest {

    private static final String MASTER_FILE = DeviceJobTestSupport.MASTER_MODEL_FILE;
    private static final String RECOVERY_FILE = DeviceJobTestSupport.RECOVERY_MODEL_FILE;
    /**
     * The answer is an ordered-broadcast result. Code 0 comes with string extras type, generation
     * and destination; -1 means no model information could be found.
     */
    private static final String GET_MACHINE_MODEL_INFO = "jp.co.velralio.advop.installer.GET_MACHINE_MODEL_INFO";
    /**
     * The update takes numeric extras, which the answers later report as strings.
     */
    private static final String UPDATE_MACHINE_MODEL_INFO = "jp.co.velralio.advop.installer.UPDATE_MACHINE_MODEL_INFO";

    private final DeviceJobTestSupport device = new DeviceJobTestSupport();
    /**
     * Wildcard type, because the tests start different service classes.
     */
    private ServiceController<?> service;

    @Before
    public void setUp() {
        CatsProfile.reset();
        PlatformPrograms.start(app());
        InstallValidationCheck.getInstance().setMachineModelInfo(null);
        // Each test starts with no model info file before the files are claimed.
        new File(MODEL_INFO_FILE).delete();
        device.claim(MODEL_INFO_FILE);
        device.claim(MASTER_FILE);
        device.claim(RECOVERY_FILE);
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        InstallValidationCheck.getInstance().setMachineModelInfo(null);
        PlatformPrograms.stop();
        device.cleanUp();
        CatsProfile.reset();
    }

    /** A changed CatsNvInfoA re-runs the initial uninstall for the new model, with no answer to the device. */
    @Test
    public void changedModelNoticeReinitializesTheModelSilently() throws Exception {
        device.folder(ServerStandIns.DEVICE_ROOT + "/installer");
        device.claim(SpCommandReqReceiverTest.SP_DATA_RECORD);
        device.claim(SpCommandReqReceiverTest.OEM_FLAG);
        // The file already records 3, so the notice with value 3 is no change and starts nothing.
        device.write(MODEL_INFO_FILE, "{\"mModelInfo\":3}");
        app().sendBroadcast(resource("CatsNvInfoA", map("value", 3)));
        idle();
        assertNull(shadowOf(app()).getNextStartedService());

        // smart app, wide, OEM
        app().sendBroadcast(resource("CatsNvInfoA", map("value", 0x0B)));
        idle();
        // 0x0B differs from the recorded 3, so the uninstall service is started. Its request data
        // "11" is 0x0B in decimal, and reply 0 means the device gets no answer.
        Intent start = nextStartedService(AppInitUninstallService.class);
        Bundle request = start.getBundleExtra("sp_command_req");
        assertEquals("11", request.getString("data"));
        assertEquals(0, request.getInt("reply"));
        // The recorded start intent is replayed into a real service instance.
        service = Robolectric.buildService(AppInitUninstallService.class, start).create().startCommand(0, 1);

        // The new value reaches the CheetahModelInfo singleton; the service has stopped itself by
        // then.
        waitUntil("the new model info", () -> CheetahModelInfo.getInstance().get() == 0x0B);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(1, PlatformPrograms.received("com.android.launcher.action.INITIALIZE_LAYOUT").size());
        assertTrue(new File(SpCommandReqReceiverTest.OEM_FLAG).exists());
        assertTrue(calls("sendSpCommandRes(").isEmpty());
    }

    @Test
    public void modelInfoIsAnsweredFromTheMasterFile() throws Exception {
        device.write(MASTER_FILE, modelXml("Office", "5", "gen"));
        OrderedResult result = sendOrdered(new Intent(GET_MACHINE_MODEL_INFO));
        assertEquals(0, result.code);
        assertEquals("Office", result.extras.getString("type"));
        assertEquals("5", result.extras.getString("generation"));
        assertEquals("gen", result.extras.getString("destination"));
    }

    /** A lost master file is restored from the recovery copy; with neither the answer is -1. */
    @Test
    public void lostMasterFileIsRestoredOrRefused() throws Exception {
        // With neither a master file nor a recovery copy, the answer code is -1.
        assertEquals(-1, sendOrdered(new Intent(GET_MACHINE_MODEL_INFO)).code);

        device.write(RECOVERY_FILE, modelXml("PP", "3", "cn"));
        OrderedResult result = sendOrdered(new Intent(GET_MACHINE_MODEL_INFO));
        assertEquals(0, result.code);
        assertEquals("PP", result.extras.getString("type"));
        // The query wrote the recovery content verbatim into the master file.
        assertEquals(modelXml("PP", "3", "cn"), read(MASTER_FILE));
    }

    /** An update is kept in the master file and answered at once; unmapped values keep the old ones. */
    @Test
    public void updatedModelInfoIsAnsweredAtOnce() throws Exception {
        device.write(MASTER_FILE, modelXml("Office", "5", "gen"));
        assertEquals("Office", sendOrdered(new Intent(GET_MACHINE_MODEL_INFO)).extras.getString("type"));

        // Type 2 is reported as "WF", generation 6 as "6", and the destination reset as "unknown".
        app().sendBroadcast(new Intent(UPDATE_MACHINE_MODEL_INFO).putExtra("type", 2).putExtra("generation", 6)
                .putExtra("destination_reset", true));
        idle();
        assertTrue(read(MASTER_FILE).contains("<machine-type>WF</machine-type>"));
        Bundle answer = sendOrdered(new Intent(GET_MACHINE_MODEL_INFO)).extras;
        assertEquals("WF", answer.getString("type"));
        assertEquals("6", answer.getString("generation"));
        assertEquals("unknown", answer.getString("destination"));

        // Only the generation is sent, so type WF and destination unknown carry over.
        app().sendBroadcast(new Intent(UPDATE_MACHINE_MODEL_INFO).putExtra("generation", 7));
        idle();
        answer = sendOrdered(new Intent(GET_MACHINE_MODEL_INFO)).extras;
        assertEquals("WF", answer.getString("type"));
        assertEquals("7", answer.getString("generation"));
        assertEquals("unknown", answer.getString("destination"));
    }

    /** The package installer asks for the serial number; its request comes back with serialNo added. */
    @Test
    public void serialNumberIsAddedToTheInstallersRequest() {
        // The FILE_PATH and MODE extras come back unchanged in the installer request.
        Intent start = new Intent("jp.co.velralio.advop.installer.action.GET_SERIAL_NO")
                .setClass(app(), GetSerialNoIntentService.class)
                .putExtra("FILE_PATH", "/mnt/sdcard/app.apk").putExtra("MODE", 0);
        service = Robolectric.buildService(GetSerialNoIntentService.class, start).create().startCommand(0, 1);

        String installFromSd = "com.android.packageinstaller.INSTALL_FROM_SD";
        waitUntil("the install request", () -> !sentBroadcasts(installFromSd).isEmpty());
        Intent request = sentBroadcasts(installFromSd).get(0);
        // The request is addressed to the package installer's package.
        assertEquals("com.android.packageinstaller", request.getPackage());
        assertEquals(CatsProfile.machineSerial, request.getStringExtra("serialNo"));
        assertEquals("/mnt/sdcard/app.apk", request.getStringExtra("FILE_PATH"));
        assertEquals(0, request.getIntExtra("MODE", -1));
    }
}
