/*
 * Robolectric tests of EventHandleService, driven by the broadcasts the printer sends. Each test
 * sends an action, takes the service start that the broadcast caused, and runs the service until
 * it stops itself. It then checks which panel-state broadcasts reached PlatformPrograms, which
 * screen was started and which files remain. The auto-update tests set PlatformPrograms.panelState
 * before the event. The icon-registration test rewrites the install state in the "package"
 * preferences between two events. setUp and tearDown start and stop PlatformPrograms and track
 * device files around every test.
 */
package jp.co.velralio.advop.installer.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.velralio.advop.installer.PackageInstallService;
import jp.co.velralio.advop.serverinstallui.AppInfoXml;
import jp.co.velralio.advop.serverinstallui.ServerStandIns;
import jp.co.velralio.advop.serverinstallui.UpdatePaidAppActivity;
import stubs.platform.PlatformPrograms;

@RunWith(RobolectricTestRunner.class)
public class EventHandleServiceTest {

    /**
     * Actions the tests send or watch; the three monitorservice actions are how the service asks
     * for, changes and hears the panel state.
     */
    private static final String AUTO_UPDATE = "jp.co.velralio.advop.installer.AUTO_UPDATE";
    private static final String TOP_MFPICON_REGISTED = "com.android.launcher.action.TOP_MFPICON_REGISTED";
    private static final String GET_PANEL_STATE = "jp.co.velralio.advop.monitorservice.GET_PANEL_STATE";
    private static final String PANEL_STATE_REQUEST = "jp.co.velralio.advop.monitorservice.PANEL_STATE_REQUEST";
    private static final String PANEL_STATE_RESULT = "jp.co.velralio.advop.monitorservice.PANEL_STATE_RESULT";
    /**
     * Firmware package that the icon-registration test expects to be kept while the stored state
     * is UPDATE and removed otherwise.
     */
    private static final File FIRMWARE_PACKAGE = new File("/cache/recovery/package_install/tmp_M2a_System.zip");
    /**
     * The test expects the parent folder of this file, not just the file, to be gone after icon
     * registration.
     */
    private static final File REMOTE_INSTALL_FILE = new File("/data/data/jp.co.velralio.advop.installer/cheetah/files/app.zip");

    private final Application application = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Paired with AppInfoXml.removeCreated in tearDown, so tracking must begin before any test
        // creates files.
        AppInfoXml.trackDeviceFiles();
        PlatformPrograms.start(application);
    }

    @After
    public void tearDown() throws Exception {
        // Ends any wait for the top icon before the printer programs stop, then removes what the
        // test created.
        ServerStandIns.endTopIconWait();
        PlatformPrograms.stop();
        AppInfoXml.removeCreated();
    }

    /** Sends the event as the printer would and runs the EventHandleService that was started for it. */
    private void event(Intent broadcast) {
        application.sendBroadcast(broadcast);
        // The broadcast is expected to start EventHandleService; comparing actions checks that the
        // start carries the event it was sent for.
        Intent started = AppInfoXml.nextStartOf(EventHandleService.class);
        assertEquals(broadcast.getAction(), started.getAction());
        // Started services are only recorded by Robolectric, so the service is built from that
        // start intent and given one start command (flags 0, start id 1).
        EventHandleService service = Robolectric.buildService(EventHandleService.class, started).create().startCommand(0, 1).get();
        // Blocks until the service calls stopSelf, so its work is finished before the caller
        // asserts.
        ServerStandIns.waitUntil(() -> shadowOf(service).isStoppedBySelf());
    }

    private static Intent autoUpdate() {
        // Two product ids and one hybrid id: the URI in the first test shows them joined with
        // commas under productId and productIdHybrid.
        return new Intent(AUTO_UPDATE)
                .putStringArrayListExtra("product_id", new ArrayList<String>(Arrays.asList("12345678", "23456789")))
                .putStringArrayListExtra("product_id_hybrid", new ArrayList<String>(Arrays.asList("34567890")));
    }

    @Test
    public void autoUpdateTurnsTheSleepingPanelOnAndOpensTheUpdateScreenInAutoMode() {
        // Panel state 2 is what this test treats as a sleeping panel.
        PlatformPrograms.panelState = 2;

        event(autoUpdate());
        ServerStandIns.waitUntil(() -> shadowOf(application).peekNextStartedActivity() != null);

        // The first request must ask for state 0; the default -1 makes a missing extra fail rather
        // than pass.
        assertEquals(0, PlatformPrograms.received(PANEL_STATE_REQUEST).get(0).getIntExtra("STATE", -1));
        // The panel state becomes 0 once the request is handled.
        assertEquals(0, PlatformPrograms.panelState);
        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals("jcrai://installserver/autoupdate?productId=12345678,23456789&productIdHybrid=34567890",
                started.getDataString());
        // The screen is started from a service, so the intent needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Resolving the started intent through the package manager checks that the jcrai URI
        // reaches UpdatePaidAppActivity.
        ResolveInfo screen = application.getPackageManager().resolveActivity(started, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(UpdatePaidAppActivity.class.getName(), screen.activityInfo.name);
    }

    /** The monitor service never answers the turn-on request: when the 60 s wait ends, its receiver is released. */
    @Test
    public void anUnansweredTurnOnRequestReleasesItsReceiverWhenTheWaitEnds() {
        PlatformPrograms.panelState = 2;
        IntentFilter request = new IntentFilter(PANEL_STATE_REQUEST);
        request.setPriority(1000);
        // Registered at priority 1000, this receiver runs ahead of the others for an ordered
        // request and aborts it, so no result ever comes back.
        application.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                abortBroadcast();
            }
        }, request);

        event(autoUpdate());
        // First wait until the service has registered its result receiver, so the next wait cannot
        // pass before registration.
        ServerStandIns.waitUntil(() -> listening());
        // Allows 80 s, more than the service's 60 s wait, before failing with the given message.
        ServerStandIns.waitUntil(80000, () -> !listening(), () -> "the result receiver stays registered");
        // No answer came, so the panel stays at 2 and no screen opens.
        assertEquals(2, PlatformPrograms.panelState);
        assertNull(shadowOf(application).getNextStartedActivity());
    }

    private boolean listening() {
        // True while any receiver is registered for PANEL_STATE_RESULT.
        return shadowOf(application).hasReceiverForIntent(new Intent(PANEL_STATE_RESULT));
    }

    @Test
    public void autoUpdateIsCancelledWhileThePanelIsInUse() throws Exception {
        // Panel state 0 is the in-use case here.
        PlatformPrograms.panelState = 0;

        event(autoUpdate());
        // The service must at least have asked for the panel state before the test waits for its
        // decision.
        ServerStandIns.waitUntil(() -> !PlatformPrograms.received(GET_PANEL_STATE).isEmpty());
        // the state arrives through an AsyncTask; give it time to decide
        long end = System.currentTimeMillis() + 1500;
        // Idles the main looper every 20 ms for 1.5 s (about 75 rounds), so a result posted back
        // from the AsyncTask gets to run.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        // No turn-on request and no screen: the update was dropped.
        assertTrue(PlatformPrograms.received(PANEL_STATE_REQUEST).isEmpty());
        assertNull(shadowOf(application).getNextStartedActivity());
    }

    @Test
    public void iconRegistrationCleansUpTheInstallFilesAndKeepsTheFirmwareDuringAnUpdate() throws Exception {
        create(FIRMWARE_PACKAGE);
        create(REMOTE_INSTALL_FILE);
        // State UPDATE is written with commit before the event, so the service reads it
        // synchronously.
        application.getSharedPreferences("package", Context.MODE_PRIVATE).edit()
                .putInt("state", PackageInstallService.State.UPDATE.getInt()).commit();

        event(new Intent(TOP_MFPICON_REGISTED));

        // During an update the firmware zip survives while the remote-install folder is deleted.
        assertTrue(FIRMWARE_PACKAGE.exists());
        assertFalse(REMOTE_INSTALL_FILE.getParentFile().exists());

        // With BEFORE_UPDATE stored, the same event now deletes the firmware zip.
        application.getSharedPreferences("package", Context.MODE_PRIVATE).edit()
                .putInt("state", PackageInstallService.State.BEFORE_UPDATE.getInt()).commit();
        event(new Intent(TOP_MFPICON_REGISTED));

        assertFalse(FIRMWARE_PACKAGE.exists());
    }

    private static void create(File file) throws Exception {
        // Parent folders are made first, since createNewFile does not create them.
        file.getParentFile().mkdirs();
        file.createNewFile();
        // Checks creation here, so a file that could not be made fails at this point and not as a
        // cleanup result.
        assertTrue(file.exists());
    }
}
