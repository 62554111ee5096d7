package jp.co.velralio.advop.installer;

import static jp.co.velralio.advop.installer.DeviceJobTestSupport.app;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.calls;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.idle;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.nextStartedService;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.sentBroadcasts;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.advop.cats.CatsProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToneGenerator;

import stubs.platform.PlatformPrograms;

/** Job 29: a service-mode login takes the panel offline and watches for the logout. */
@RunWith(RobolectricTestRunner.class)
public class SPLoginWatchServiceTest {

    /**
     * For each of these four actions the tests read only the last intent received: login flips its
     * extra one way and logout flips it back.
     */
    private static final String DISABLE_DISP_CHANGE = "jp.co.velralio.advop.monitorservice.SET_DISABLE_DISP_CHANGE";
    private static final String FORCE_TRANSITION = "jp.co.velralio.advop.legacy.ENABLE_FORCE_TRANSITION";
    private static final String BUTTON_CHANGE = "jp.co.velralio.advop.settings.button_change";
    private static final String SP_MODE_LOGOUT = "jp.co.velralio.advop.auth.SP_MODE_LOGOUT";

    /**
     * Kept in a field so tearDown can destroy whatever service the test built; it stays null if a
     * test fails before building one.
     */
    private ServiceController<SPLoginWatchService> service;

    @Before
    public void setUp() {
        CatsProfile.reset();
        PlatformPrograms.start(app());
        // islogin is static on the service class, so a value left by an earlier test could make a
        // login assertion pass or fail for the wrong reason.
        SPLoginWatchService.islogin = false;
    }

    @After
    public void tearDown() {
        // shutDownBeforeOfflineAnswerGoesBackOnline replaces the executor; if it fails before
        // putting it back, later AsyncTasks would only be collected into a list and never run.
        ShadowPausedAsyncTask.overrideExecutor(null);
        if (service != null) {
            service.destroy();
        }
        SPLoginWatchService.islogin = false;
        PlatformPrograms.stop();
        CatsProfile.reset();
    }

    /** A login's certificate change starts the watch; the panel goes offline and the settings open. */
    private SPLoginWatchService loggedIn() {
        PlatformPrograms.cerState = 0;
        // The receiver answers this limit value by starting the watch service; idle() lets the
        // receiver run, so nextStartedService can then find the start intent.
        app().sendBroadcast(new Intent(SystemResetTest.CER_STATE_SYS).putExtra("limit_func_sys", 0x100));
        idle();
        // Robolectric does not run a service started with startService, so the captured intent is
        // fed to a controller that drives create and onStartCommand itself.
        service = Robolectric.buildService(SPLoginWatchService.class, nextStartedService(SPLoginWatchService.class));
        service.create().startCommand(0, 1);
        // The offline request runs asynchronously, and the callers check its effects only after
        // the settings screen has been started.
        waitUntil("the settings screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
        return service.get();
    }

    private static Intent last(String action) {
        List<Intent> received = PlatformPrograms.received(action);
        return received.get(received.size() - 1);
    }

    @Test
    public void loginGoesOfflineAndLogoutComesBack() {
        SPLoginWatchService watch = loggedIn();
        // calls() records each call as a string, so this checks for exactly one offline call with
        // exactly these three arguments.
        assertEquals("[doAplioffline2(ex_offline, false, 1)]", calls("doAplioffline2(").toString());
        assertTrue(SPLoginWatchService.islogin);
        assertTrue(last(DISABLE_DISP_CHANGE).getBooleanExtra("disable", false));
        assertFalse(last(FORCE_TRANSITION).getBooleanExtra("enabled", true));
        assertFalse(last(BUTTON_CHANGE).getBooleanExtra("back_enabled", true));
        // The login ends with tone type 107; a refused login ends with 108 instead (see
        // refusedOfflineLogsOut).
        assertEquals(107, lastTone());
        // This consumes the activity that loggedIn only peeked at.
        Intent settings = shadowOf(app()).getNextStartedActivity();
        assertEquals("android.settings.SETTINGS", settings.getAction());
        assertFalse(settings.getBooleanExtra("ENABLE_TITLE_BACK", true));

        // logout: the service and designer limits are in force again
        app().sendBroadcast(new Intent(SystemResetTest.CER_STATE_SYS).putExtra("limit_func_sys", 0x180));
        // The logout is handled asynchronously, so the test waits for the service to stop itself
        // before it checks that every login extra was flipped back.
        waitUntil("the watch to end", () -> shadowOf(watch).isStoppedBySelf());
        // The full argument string is matched, so exactly one online call with these arguments
        // counts.
        assertEquals(1, calls("doAplioffline2(online, false, 0)").size());
        assertFalse(SPLoginWatchService.islogin);
        assertFalse(last(DISABLE_DISP_CHANGE).getBooleanExtra("disable", true));
        assertTrue(last(FORCE_TRANSITION).getBooleanExtra("enabled", false));
        assertTrue(last(BUTTON_CHANGE).getBooleanExtra("back_enabled", false));
    }

    /**
     * Type of the last tone played; throws an index exception, failing the test, if no tone was
     * played.
     */
    private static int lastTone() {
        List<ShadowToneGenerator.Tone> tones = ShadowToneGenerator.getPlayedTones();
        return tones.get(tones.size() - 1).type();
    }

    /** Another program lends the offline state (STOP_) and gives it back (RESTART_); a refused restart logs out. */
    @Test
    public void offlineIsLentAndTakenBack() {
        SPLoginWatchService watch = loggedIn();
        // STOP_ makes the watch give up the offline state: it goes online once and answers with
        // result true.
        app().sendBroadcast(new Intent(SPLoginWatchService.ACTION_STOP_SERVICE_OFFLINE));
        waitUntil("the stop answer", () -> !sentBroadcasts(SPLoginWatchService.ACTION_RES_STOP_SERVICE_OFFLINE).isEmpty());
        assertTrue(sentBroadcasts(SPLoginWatchService.ACTION_RES_STOP_SERVICE_OFFLINE).get(0).getBooleanExtra("result", false));
        // Only the prefix is matched here, so any online call counts, whatever its other
        // arguments.
        assertEquals(1, calls("doAplioffline2(online").size());

        // RESTART_ takes the panel offline again, so the ex_offline count rises from the login's
        // one call to two.
        app().sendBroadcast(new Intent(SPLoginWatchService.ACTION_RESTART_SERVICE_OFFLINE));
        String restarted = SPLoginWatchService.ACTION_RES_RESTART_SERVICE_OFFLINE;
        waitUntil("the restart answer", () -> !sentBroadcasts(restarted).isEmpty());
        assertTrue(sentBroadcasts(restarted).get(0).getBooleanExtra("result", false));
        assertEquals(2, calls("doAplioffline2(ex_offline").size());

        CatsProfile.offline2Result = -1;
        app().sendBroadcast(new Intent(SPLoginWatchService.ACTION_RESTART_SERVICE_OFFLINE));
        // The first answer is still in the list, so the test waits for a second one rather than
        // for a non-empty list.
        waitUntil("the second restart answer", () -> sentBroadcasts(restarted).size() == 2);
        assertFalse(sentBroadcasts(restarted).get(1).getBooleanExtra("result", true));
        assertEquals(1, PlatformPrograms.received(SP_MODE_LOGOUT).size());
        assertFalse(SPLoginWatchService.islogin);
        assertTrue(shadowOf(watch).isStoppedBySelf());
    }

    /** The device refuses to go offline: the service mode is left at once. */
    @Test
    public void refusedOfflineLogsOut() {
        // Set before the service starts, so the very first offline request fails; the 0x80 limit
        // still starts the watch, or nextStartedService would fail.
        CatsProfile.offline2Result = -1;
        app().sendBroadcast(new Intent(SystemResetTest.CER_STATE_SYS).putExtra("limit_func_sys", 0x80));
        idle();
        service = Robolectric.buildService(SPLoginWatchService.class, nextStartedService(SPLoginWatchService.class));
        service.create().startCommand(0, 1);

        waitUntil("the logout", () -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals(1, PlatformPrograms.received(SP_MODE_LOGOUT).size());
        assertEquals(108, lastTone());
        assertFalse(SPLoginWatchService.islogin);
        // No display-change lock was ever sent: a refused offline skips every login side-effect.
        assertTrue(PlatformPrograms.received(DISABLE_DISP_CHANGE).isEmpty());
    }

    /** The panel shuts down (SUPPRESS_INFO) before the offline answer is handled: the panel is put back online. */
    @Test
    public void shutDownBeforeOfflineAnswerGoesBackOnline() {
        app().sendBroadcast(new Intent(SystemResetTest.CER_STATE_SYS).putExtra("limit_func_sys", 0x100));
        idle();
        service = Robolectric.buildService(SPLoginWatchService.class, nextStartedService(SPLoginWatchService.class));
        // the offline request is held until the shutdown notice has been handled
        List<Runnable> held = new ArrayList<Runnable>();
        // AsyncTask runnables are collected instead of run, so the offline request stays pending
        // while idle() delivers and handles SUPPRESS_INFO.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        service.create().startCommand(0, 1);
        app().sendBroadcast(new Intent("jp.co.velralio.advop.legacy.SUPPRESS_INFO"));
        idle();
        // Restored before the held task runs, so any task it starts runs normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Exactly one task was held: the offline request.
        assertEquals(1, held.size());
        // The offline answer is handled only after the shutdown, so the service goes back online,
        // and the calls are recorded as ex_offline, then online.
        held.get(0).run();

        waitUntil("the watch to end", () -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals("[doAplioffline2(ex_offline, false, 1), doAplioffline2(online, false, 0)]",
                calls("doAplioffline2(").toString());
        assertFalse(SPLoginWatchService.islogin);
        assertTrue(last(FORCE_TRANSITION).getBooleanExtra("enabled", false));
    }
}
