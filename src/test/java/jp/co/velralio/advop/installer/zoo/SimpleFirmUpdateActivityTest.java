/*
 * Drives SimpleFirmUpdateActivity through a ScreenRun: launch, the choice dialog, then the
 * immediate, reserve, cancel or confirm dialog. It checks the device calls recorded in
 * CatsProfile.calls and the single ACTION_NOTIFY_FW_REQ_RESULT broadcast caught in results. Tests
 * that change a CatsProfile result set it before choice(), because the screen asks the device
 * while launching and the dialogs offered depend on the answer.
 */
package jp.co.velralio.advop.installer.zoo;

import static jp.co.velralio.advop.installer.zoo.ScreenRun.click;
import static jp.co.velralio.advop.installer.zoo.ScreenRun.waitForCall;
import static jp.co.velralio.advop.installer.zoo.ScreenRun.waitForFragment;
import static jp.co.velralio.advop.installer.zoo.ScreenRun.waitForMessage;
import static jp.co.velralio.advop.installer.zoo.ScreenRun.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.util.List;

import jp.co.velralio.advop.cats.CatsProfile;
import jp.co.velralio.advop.installer.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 8: the stand-alone firmware update screen, from launch to the device request and the result broadcast. */
@RunWith(RobolectricTestRunner.class)
public class SimpleFirmUpdateActivityTest {

    private ScreenRun run;
    /**
     * Filled by the run as result broadcasts arrive; only waitForResult reads it.
     */
    private List<Intent> results;

    @Before
    public void setUp() {
        run = new ScreenRun();
        // Catching starts before any launch, so a result sent early in a test is not missed.
        results = run.catchBroadcasts(ZooConstants.ACTION_NOTIFY_FW_REQ_RESULT);
    }

    @After
    public void tearDown() {
        run.close();
    }

    /** Launches the screen and waits for the choice dialog (the device reports no reservation unless told). */
    private SimpleFirmUpdateActivity choice() {
        SimpleFirmUpdateActivity screen = run.launch(SimpleFirmUpdateActivity.class,
                new Intent().setClassName("jp.co.velralio.advop.installer",
                        SimpleFirmUpdateActivity.class.getName()));
        waitForFragment(screen, FirmUpdateChoiceDialogFragment.class);
        return screen;
    }

    /**
     * Waits for the first broadcast, then requires exactly one, so a duplicate result fails the
     * test. The default of 99 makes a broadcast without the extra fail.
     */
    private void waitForResult(final int value) {
        waitUntil("request result " + value, () -> !results.isEmpty());
        assertEquals(1, results.size());
        assertEquals(value, results.get(0).getIntExtra(ZooConstants.EXTRA_NOTIFY_FW_REQ_RESULT, 99));
    }

    @Test
    public void updateNowAsksTheDeviceAndClosesOnSuccess() {
        SimpleFirmUpdateActivity screen = choice();
        // the screen took the machine offline before offering the choice
        assertTrue(CatsProfile.calls.contains("doAplioffline2(ex_offline, false, 1)"));
        // In the choice dialog button2 leads to the immediate-update dialog here, but to the
        // reserve dialog once a reservation is reported (see the time-change test); button3
        // reserves and button1 cancels.
        click(screen.getFragmentManager().findFragmentById(R.id.zoo_fragment).getView(), R.id.blue_dialog_button2);
        click(waitForFragment(screen, FirmUpdateImmediatelyDialogFragment.class), R.id.blue_dialog_button3);

        // waitForCall returns the recorded call text; an immediate request carries empty start and
        // end fields.
        assertEquals("pullFwUpdateReq(0, , , 2)", waitForCall("pullFwUpdateReq"));
        waitForResult(ZooConstants.NotifyFirmwareUpdateRequestResultParams.SUCCESS.getValue());
        waitUntil("screen closed", screen::isFinishing);
        // back online before the request
        assertTrue(CatsProfile.calls.indexOf("doAplioffline2(online, false, 0)")
                < CatsProfile.calls.indexOf("pullFwUpdateReq(0, , , 2)"));
    }

    @Test
    public void reservationSendsTheTypedHoursAndShowsTheConfirmation() {
        SimpleFirmUpdateActivity screen = choice();
        click(screen.getFragmentManager().findFragmentById(R.id.zoo_fragment).getView(), R.id.blue_dialog_button3);
        View reserve = waitForFragment(screen, FirmUpdateReserveDialogFragment.class);
        ((EditText) reserve.findViewById(R.id.zoo_dialog_01_timer_edittext)).setText("150");
        // Taken before the click, so the start the screen computes lies at or after now + 99
        // hours; the 60-second tolerance covers the gap.
        long now = System.currentTimeMillis() / 1000;
        click(reserve, R.id.blue_dialog_button3);

        // Stripping letters and parentheses turns "pullFwUpdateReq(1, S, E, 2)" into "1, S, E, 2",
        // which splits into the four fields checked below.
        String[] request = waitForCall("pullFwUpdateReq").replaceAll("[a-zA-Z()]", "").split(", ");
        assertEquals("1", request[0]);
        // typed hours above 99 are taken as 99; the window lasts 3 hours
        long start = Long.parseLong(request[1]);
        // Typed 150 is capped to 99, so the start is about now + 99 × 3600 = now + 356400 seconds.
        assertTrue(Math.abs(start - (now + 99 * 3600)) < 60);
        // The end is the start plus 3 × 3600 = 10800 seconds.
        assertEquals(start + 3 * 3600, Long.parseLong(request[2]));
        assertEquals("2", request[3]);
        waitForResult(ZooConstants.NotifyFirmwareUpdateRequestResultParams.SUCCESS.getValue());

        click(waitForFragment(screen, FirmUpdateConfirmDialogFragment.class), R.id.blue_dialog_button3);
        // Confirming the reservation closes the screen at once.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cancellingTheReservationReportsCancelSuccess() {
        CatsProfile.checkPullFwuRequestResult = 0;
        SimpleFirmUpdateActivity screen = choice();
        click(screen.getFragmentManager().findFragmentById(R.id.zoo_fragment).getView(), R.id.blue_dialog_button1);
        click(waitForFragment(screen, FirmUpdateCancelDialogFragment.class), R.id.blue_dialog_button3);

        waitForCall("cancelPullFwUpdateReq");
        waitForResult(ZooConstants.NotifyFirmwareUpdateRequestResultParams.CANCEL_SUCCESS.getValue());
        waitForMessage(screen, R.string.zoo_message_firm_update_cancel_success);
        // A cancel alone issues no new request; the capital P in cancelPullFwUpdateReq keeps the
        // cancel call from matching this text.
        assertFalse(CatsProfile.calls.toString().contains("pullFwUpdateReq("));
    }

    @Test
    public void aCancelRefusedBecauseTheUpdateStartedReportsCancelFailure() {
        CatsProfile.checkPullFwuRequestResult = 0;
        // 2: the firmware update has already started
        CatsProfile.cancelPullFwuRequestResult = 2;
        SimpleFirmUpdateActivity screen = choice();
        click(screen.getFragmentManager().findFragmentById(R.id.zoo_fragment).getView(), R.id.blue_dialog_button1);
        click(waitForFragment(screen, FirmUpdateCancelDialogFragment.class), R.id.blue_dialog_button3);

        waitForResult(ZooConstants.NotifyFirmwareUpdateRequestResultParams.CANCEL_FAILURE.getValue());
        waitForMessage(screen, R.string.zoo_message_fwu_cancel_ng_start);
    }

    @Test
    public void changingTheTimeCancelsFirstThenReservesAgain() {
        CatsProfile.checkPullFwuRequestResult = 0;
        SimpleFirmUpdateActivity screen = choice();
        click(screen.getFragmentManager().findFragmentById(R.id.zoo_fragment).getView(), R.id.blue_dialog_button2);
        // Confirmed without typing, so the dialog's own default hours are sent.
        click(waitForFragment(screen, FirmUpdateReserveDialogFragment.class), R.id.blue_dialog_button3);

        // Waits for the reservation call itself; the second waitForCall returns the same recorded
        // text so its position can be compared with the cancel.
        waitForCall("pullFwUpdateReq(1, ");
        assertTrue(CatsProfile.calls.indexOf("cancelPullFwUpdateReq()")
                < CatsProfile.calls.indexOf(waitForCall("pullFwUpdateReq")));
        waitForResult(ZooConstants.NotifyFirmwareUpdateRequestResultParams.CHANGE_RESERVATION_TIME_SUCCESS.getValue());
    }

    @Test
    public void aRefusedRequestReportsFailureWithTheDevicesReason() {
        // -4: firmware updates are prohibited on this machine
        CatsProfile.pullFwuRcvResult = -4;
        SimpleFirmUpdateActivity screen = choice();
        click(screen.getFragmentManager().findFragmentById(R.id.zoo_fragment).getView(), R.id.blue_dialog_button2);
        click(waitForFragment(screen, FirmUpdateImmediatelyDialogFragment.class), R.id.blue_dialog_button3);

        waitForResult(ZooConstants.NotifyFirmwareUpdateRequestResultParams.FAILURE.getValue());
        waitForMessage(screen, R.string.zoo_message_error_fwu_prohibit);
        // On refusal the screen stays open so the reason stays visible, unlike the success path.
        assertFalse(screen.isFinishing());
    }
}
