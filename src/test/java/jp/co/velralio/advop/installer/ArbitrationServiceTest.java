package jp.co.velralio.advop.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.velralio.advop.cheetahlog.AccessLog;
import jp.co.velralio.advop.installer.accesslog.LogWriterIntentService;
import jp.co.velralio.advop.serverinstallui.AppInfoXml;
import jp.co.velralio.advop.serverinstallui.ServerStandIns;
import stubs.platform.PlatformPrograms;

@RunWith(RobolectricTestRunner.class)
public class ArbitrationServiceTest {

    private static final String REQ_SUPPRESS = "jp.co.velralio.advop.installer.REQ_SUPPRESS";
    private static final String SUPPRESS_RESULT = "jp.co.velralio.advop.installer.SUPPRESS_RESULT";
    private static final String SYS_REQ_SUPPRESS = "jp.co.velralio.isdk.sdkservice.install.SYS_REQ_SUPPRESS";

    private final Application application = RuntimeEnvironment.getApplication();
    private List<Intent> results;

    @Before
    public void setUp() {
        PlatformPrograms.start(application);
        results = AppInfoXml.record(SUPPRESS_RESULT);
    }

    @After
    public void tearDown() {
        PlatformPrograms.stop();
    }

    /**
     * Sends the request as another program would; the receiver writes the start log and hands the
     * request to the service, which is run here.
     */
    private ArbitrationService request(String packageName, boolean dialog) {
        return request(new Intent(REQ_SUPPRESS).putExtra("PKG_NAME", packageName)
                .putExtra("MODE", Adjuster.UNINSTALL).putExtra("DIALOG", dialog));
    }

    private ArbitrationService request(Intent intent) {
        application.sendBroadcast(intent);
        // the start log first, then the request itself
        AppInfoXml.nextStartOf(LogWriterIntentService.class);
        Intent started = AppInfoXml.nextStartOf(ArbitrationService.class);
        return Robolectric.buildService(ArbitrationService.class, started).create().startCommand(0, 1).get();
    }

    /**
     * The app refuses the first question (the SDK service's stand-in answers RESULT false); the
     * retries that the 5 s timer would ask for are answered the same way here.
     */
    private static void refusedThroughout(ArbitrationService service) {
        ServerStandIns.waitUntil(() -> !PlatformPrograms.received(SYS_REQ_SUPPRESS).isEmpty());
        Adjuster adjuster = service.adjuster;
        for (int i = 0; i <= Adjuster.MAX_RETRY_COUNT; i++) {
            adjuster.receiveResult(Adjuster.REJECT);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void appThatMayBeStoppedIsAnsweredOne() {
        ArbitrationService service = request("com.example.app", false);
        ServerStandIns.waitUntil(() -> !results.isEmpty());

        Intent asked = PlatformPrograms.received(SYS_REQ_SUPPRESS).get(0);
        assertEquals("com.example.app", asked.getStringExtra("PKG_NAME"));
        assertEquals(Adjuster.UNINSTALL, asked.getIntExtra("MODE", -1));
        assertEquals(1, results.get(0).getIntExtra("RESULT", 99));
        assertEquals("com.example.app", results.get(0).getStringExtra("PKG_NAME"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aRequestWithoutDetailsIsAllowedAtOnce() {
        ArbitrationService service = request(new Intent(REQ_SUPPRESS));
        ServerStandIns.waitUntil(() -> !results.isEmpty());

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
        assertNull(shadowOf(application).getNextStartedActivity());
    }

    @Test
    public void appThatMayNotBeStoppedIsLeftToTheUserWhenTheRequestAsksForADialog() {
        PlatformPrograms.suppressingPackages.add("com.example.busy");

        refusedThroughout(request("com.example.busy", true));

        assertTrue(results.isEmpty());
        Intent dialog = shadowOf(application).getNextStartedActivity();
        assertEquals(ArbitrationDialogActivity.class.getName(), dialog.getComponent().getClassName());

        answer(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, results.remove(0).getIntExtra("RESULT", 99));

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
        ArbitrationDialogActivity activity = Robolectric.buildActivity(ArbitrationDialogActivity.class, dialogIntent)
                .setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
