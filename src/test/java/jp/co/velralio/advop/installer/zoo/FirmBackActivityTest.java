/*
 * Robolectric tests of the firmware rollback screen. Each test launches FirmBackActivity through
 * ScreenRun, clicks through the top prompt and the confirmation, and then checks the device calls
 * recorded in CatsProfile and whether the screen closes or shows an error. The device result or
 * failure is set on CatsProfile after launch and before confirming, because every launch builds a
 * new ScreenRun that resets CatsProfile. The table test repeats launch, confirm, read message and
 * OK once per error code.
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
import android.widget.TextView;

import java.io.IOException;

import jp.co.velralio.advop.cats.CatsProfile;
import jp.co.velralio.advop.cats.resources.FirmBackRcvRes;
import jp.co.velralio.advop.installer.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 9: firmware rollback, from launch through the device request to closing or the error screen. */
@RunWith(RobolectricTestRunner.class)
public class FirmBackActivityTest {

    /**
     * Replaced by every call to top(); tearDown closes whichever run is current.
     */
    private ScreenRun run;

    @After
    public void tearDown() {
        run.close();
    }

    /** Launches the screen and waits for the top prompt. */
    private FirmBackActivity top() {
        // The ScreenRun constructor resets CatsProfile and starts PlatformPrograms, so each launch
        // begins from default device answers.
        run = new ScreenRun();
        FirmBackActivity screen = run.launch(FirmBackActivity.class,
                new Intent().setClassName("jp.co.velralio.advop.installer", FirmBackActivity.class.getName()));
        waitForFragment(screen, FirmBackTopFragment.class);
        return screen;
    }

    /** Top OK, then Execute on the confirmation. */
    private void confirm(FirmBackActivity screen) {
        // Button 3 is OK on the top prompt and, on the confirmation, Execute.
        click(screen.getFragmentManager().findFragmentById(R.id.zoo_fragment).getView(), R.id.blue_dialog_button3);
        click(waitForFragment(screen, FirmBackConfirmFragment.class), R.id.blue_dialog_button3);
    }

    @Test
    public void rollbackIsRequestedOnlineAndTheScreenCloses() {
        FirmBackActivity screen = top();
        confirm(screen);

        // The rollback request is made off the main thread, so the test waits for the call before
        // checking the screen.
        waitForCall("requestFirmBack()");
        waitUntil("screen closed", screen::isFinishing);
        // The call recorded as doAplioffline2(online, false, 0) must come earlier in
        // CatsProfile.calls than requestFirmBack().
        assertTrue(CatsProfile.calls.indexOf("doAplioffline2(online, false, 0)")
                < CatsProfile.calls.indexOf("requestFirmBack()"));
    }

    @Test
    public void cancelOnTheTopClosesWithoutARequest() {
        FirmBackActivity screen = top();
        // Button 1 on the top prompt is Cancel.
        click(screen.getFragmentManager().findFragmentById(R.id.zoo_fragment).getView(), R.id.blue_dialog_button1);

        // click idles the main looper, so the finish is already visible.
        assertTrue(screen.isFinishing());
        assertFalse(CatsProfile.calls.contains("requestFirmBack()"));
    }

    @Test
    public void eachDeviceErrorCodeShowsItsMessageAndOkCloses() {
        // Each row pairs a FirmBackRcvRes code with the string resource the error screen must show
        // for it.
        Object[][] table = {
            {FirmBackRcvRes.FIRMBACK_BAN_FROM_CHEETAH, R.string.zoo_rollback_error_panel_updated},
            {FirmBackRcvRes.FIRMBACK_BAN, R.string.zoo_rollback_error_forbidden},
            {FirmBackRcvRes.FIRMBACK_DATA_NONE_ERR, R.string.zoo_rollback_error_no_data},
            {FirmBackRcvRes.FIRMBACK_NETWORK_ERR, R.string.failed_connect},
            {FirmBackRcvRes.FIRMBACK_UPDATE_FORBIDDEN, R.string.zoo_message_error_fwu_prohibit},
            {FirmBackRcvRes.FIRMBACK_CUSTUM_FW_ERR, R.string.zoo_message_other_error},
        };
        for (Object[] row : table) {
            // Closes the previous row's run before top() replaces it; the last one is closed by
            // tearDown.
            if (run != null) {
                run.close();
            }
            FirmBackActivity screen = top();
            // Set after launch, because the new run's constructor resets CatsProfile.
            CatsProfile.firmBackResult = (Integer) row[0];
            confirm(screen);

            View error = waitForFragment(screen, FirmBackErrorFragment.class);
            // The row's code is in the message, so a failing row can be told apart.
            assertEquals("code " + row[0], screen.getString((Integer) row[1]),
                    ((TextView) error.findViewById(R.id.f_dialog_text)).getText().toString());
            // The error screen stays open until OK is pressed.
            assertFalse(screen.isFinishing());
            click(error, R.id.blue_dialog_button3);
            assertTrue("code " + row[0], screen.isFinishing());
        }
    }

    @Test
    public void aFailedDeviceCallShowsTheGeneralError() {
        FirmBackActivity screen = top();
        // The failure is registered after top() for the same reason: launching resets CatsProfile.
        CatsProfile.failures.put("requestFirmBack", new IOException("device unreachable"));
        confirm(screen);

        // A failed call shows its message on the screen's own message line, not in an error
        // fragment.
        waitForMessage(screen, R.string.zoo_message_other_error);
        assertFalse(screen.isFinishing());
    }
}
