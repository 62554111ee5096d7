package jp.co.velralio.advop.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.velralio.advop.cheetahlog.AccessLog;
import jp.co.velralio.advop.installer.accesslog.LogWriterIntentService;
import jp.co.velralio.advop.serverinstallui.AppInfoXml;
import jp.co.velralio.advop.serverinstallui.ServerStandIns;
import stubs.platform.PlatformPrograms;

@RunWith(RobolectricTestRunner.class)
public class ArbitrationServiceTest {

    /**
     * These are the request action the receiver listens for, the reply action recorded in results,
     * and the action of the question passed on to the platform side.
     */
    private static final String REQ_SUPPRESS = "jp.co.velralio.advop.installer.REQ_SUPPRESS";
    private static final String SUPPRESS_RESULT = "jp.co.velralio.advop.installer.SUPPRESS_RESULT";
    private static final String SYS_REQ_SUPPRESS = "jp.co.velralio.isdk.sdkservice.install.SYS_REQ_SUPPRESS";

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Holds the SUPPRESS_RESULT replies in arrival order; setUp starts a new recording for each
     * case.
     */
    private List<Intent> results;
    /** destroyed after each case, or their local receivers would answer the later cases' requests too */
    private final List<ServiceController<ArbitrationService>> services = new ArrayList<>();

    @Before
    public void setUp() {
        PlatformPrograms.start(application);
        results = AppInfoXml.record(SUPPRESS_RESULT);
    }

    @After
    public void tearDown() {
        for (ServiceController<ArbitrationService> service : services) {
            service.destroy();
        }
        PlatformPrograms.stop();
    }

    /**
     * Sends the request as another program would; the receiver writes the start log and hands the
     * request to the service, which is run here.
     */
    private ArbitrationService request(String packageName, boolean dialog) {
        return request(uninstall(packageName, dialog));
    }

    private ArbitrationService request(Intent intent) {
        // Broadcasts the request, then builds the service from the intent the receiver started it
        // with, not from the broadcast itself.
        return started(sent(intent)).get();
    }

    private ServiceController<ArbitrationService> started(Intent started) {
        // startCommand(flags 0, startId 1); the two-request case calls startCommand again on the
        // same controller with startId 2, so one service sees both starts.
        ServiceController<ArbitrationService> service = Robolectric.buildService(ArbitrationService.class, started)
                .create().startCommand(0, 1);
        services.add(service);
        return service;
    }

    private static Intent uninstall(String packageName, boolean dialog) {
        // A request with none of these three extras is the case that is allowed at once.
        return new Intent(REQ_SUPPRESS).putExtra("PKG_NAME", packageName)
                .putExtra("MODE", Adjuster.UNINSTALL).putExtra("DIALOG", dialog);
    }

    /** Broadcasts the request and returns the intent the receiver starts the service with. */
    private Intent sent(Intent intent) {
        application.sendBroadcast(intent);
        // the start log first, then the request itself
        AppInfoXml.nextStartOf(LogWriterIntentService.class);
        // Both nextStartOf calls take starts in order, so the log start must be consumed before
        // the service's start can be read.
        return AppInfoXml.nextStartOf(ArbitrationService.class);
    }

    /**
     * The app refuses the first question (the SDK service's stand-in answers RESULT false); the
     * retries that the 5 s timer would ask for are answered the same way here.
     */
    private static void refusedThroughout(ArbitrationService service) {
        refusedThroughout(service.adjuster);
    }

    private static void refusedThroughout(Adjuster adjuster) {
        // Waits until the question has reached the platform side, so the refusals answer a
        // question that was already asked.
        ServerStandIns.waitUntil(() -> !PlatformPrograms.received(SYS_REQ_SUPPRESS).isEmpty());
        // Runs MAX_RETRY_COUNT + 1 times, the first question plus each retry; if MAX_RETRY_COUNT
        // were 2, the loop would feed three refusals.
        for (int i = 0; i <= Adjuster.MAX_RETRY_COUNT; i++) {
            adjuster.receiveResult(Adjuster.REJECT);
        }
        // Lets the main-looper work queued by the refusals run before the case checks results or
        // started activities.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void appThatMayBeStoppedIsAnsweredOne() {
        ArbitrationService service = request("com.example.app", false);
        // The reply comes asynchronously, so the case polls until one arrives.
        ServerStandIns.waitUntil(() -> !results.isEmpty());

        Intent asked = PlatformPrograms.received(SYS_REQ_SUPPRESS).get(0);
        assertEquals("com.example.app", asked.getStringExtra("PKG_NAME"));
        assertEquals(Adjuster.UNINSTALL, asked.getIntExtra("MODE", -1));
        // The default 99 makes a missing RESULT extra fail, instead of passing as 0 or 1.
        assertEquals(1, results.get(0).getIntExtra("RESULT", 99));
        assertEquals("com.example.app", results.get(0).getStringExtra("PKG_NAME"));
        // The service stops itself once its only request is answered.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** A second request while the first is still asked about: both are answered, then the service stops. */
    @Test
    public void theServiceStopsOnlyAfterTheLastOfTwoRequestsIsAnswered() {
        // Makes the busy package the refused one, so its request stays open while the second is
        // answered.
        PlatformPrograms.suppressingPackages.add("com.example.busy");
        ServiceController<ArbitrationService> controller = started(sent(uninstall("com.example.busy", false)));
        ArbitrationService service = controller.get();
        // Taken before the second start, which may replace the service's adjuster field; the
        // refusals must reach the busy request's adjuster.
        Adjuster busy = service.adjuster;
        controller.withIntent(sent(uninstall("com.example.app", false))).startCommand(0, 2);

        ServerStandIns.waitUntil(() -> !results.isEmpty());
        assertEquals("com.example.app", results.get(0).getStringExtra("PKG_NAME"));
        assertEquals(1, results.get(0).getIntExtra("RESULT", 99));
        // The busy request is still open, so the service must keep running.
        assertFalse(shadowOf(service).isStoppedBySelf());

        refusedThroughout(busy);
        // The busy reply comes second and carries 0; only then does the service stop itself.
        assertEquals(2, results.size());
        assertEquals("com.example.busy", results.get(1).getStringExtra("PKG_NAME"));
        assertEquals(0, results.get(1).getIntExtra("RESULT", 99));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aRequestWithoutDetailsIsAllowedAtOnce() {
        // A bare intent, with no PKG_NAME, MODE or DIALOG extra.
        ArbitrationService service = request(new Intent(REQ_SUPPRESS));
        ServerStandIns.waitUntil(() -> !results.isEmpty());

        // Nothing is asked of the platform side, yet the reply is still 1.
        assertTrue(PlatformPrograms.received(SYS_REQ_SUPPRESS).isEmpty());
        assertEquals(1, results.get(0).getIntExtra("RESULT", 99));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void appThatMayNotBeStoppedIsAnsweredZero() {
        PlatformPrograms.suppressingPackages.add("com.example.busy");

        refusedThroughout(request("com.example.busy", false));

        assertEquals(1, results.size());
        assertEquals(0, results.get(0).getIntExtra("RESULT", 99));
        // With DIALOG false a refusal is answered 0 directly and no confirmation screen is
        // started.
        assertNull(shadowOf(application).getNextStartedActivity());
    }

    @Test
    public void appThatMayNotBeStoppedIsLeftToTheUserWhenTheRequestAsksForADialog() {
        PlatformPrograms.suppressingPackages.add("com.example.busy");

        refusedThroughout(request("com.example.busy", true));

        // With DIALOG true no reply is sent until the user answers the screen.
        assertTrue(results.isEmpty());
        Intent dialog = shadowOf(application).getNextStartedActivity();
        assertEquals(ArbitrationDialogActivity.class.getName(), dialog.getComponent().getClassName());

        // Back leaves the question open and sends nothing
        ArbitrationDialogActivity screen = Robolectric.buildActivity(ArbitrationDialogActivity.class, dialog)
                .setup().get();
        AlertDialog question = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        question.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(question.isShowing());
        assertTrue(results.isEmpty());

        // "Yes" answers 1.
        answer(screen, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, results.remove(0).getIntExtra("RESULT", 99));

        // A second screen built from the same intent is answered "No", which replies 0 for the
        // busy package.
        answer(dialog, DialogInterface.BUTTON_NEGATIVE);
        Intent no = results.remove(0);
        assertEquals(0, no.getIntExtra("RESULT", 99));
        assertEquals("com.example.busy", no.getStringExtra("PKG_NAME"));
        // "No" leaves a failure log of the uninstall
        Intent log = AppInfoXml.nextStartOf(LogWriterIntentService.class);
        AccessLog failure = (AccessLog) log.getSerializableExtra("log");
        assertEquals("ng-other", failure.getAccFairResult().get("logValue"));
        assertEquals("terminate-fail", failure.getAccFairUpdateErrCode().get("logValue"));
    }

    /** Opens the confirmation screen and taps one of its buttons. */
    private static void answer(Intent dialogIntent, int button) {
        // Builds a fresh activity for each answer, so one dialog intent can be answered more than
        // once.
        answer(Robolectric.buildActivity(ArbitrationDialogActivity.class, dialogIntent).setup().get(), button);
    }

    /** Taps one of the open screen's buttons. */
    private static void answer(ArbitrationDialogActivity activity, int button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Idling after the click runs the posted work, so the reply and the finish happen before
        // the checks.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
