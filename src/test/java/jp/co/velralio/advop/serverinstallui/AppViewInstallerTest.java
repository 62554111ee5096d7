package jp.co.velralio.advop.serverinstallui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import jp.co.velralio.advop.cats.CatsProfile;
import jp.co.velralio.advop.installer.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerStandIns.ManagedDialogs.class)
public class AppViewInstallerTest {

    private AppViewInstaller screen;

    @Before
    public void setUp() throws Exception {
        CatsProfile.reset();
        ServerStandIns.rememberDeviceFiles();
        ServerStandIns.start();
        ServerStandIns.serveControllerRequestService();
        screen = Robolectric.buildActivity(AppViewInstaller.class,
                new Intent("jp.co.velralio.advop.serverinstallui.APP_VIEW_INSTALLER")).setup().get();
        // Runs whatever the activity queued on the main thread while starting, so the key dialog
        // that enterKey expects is already showing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        ServerStandIns.stop();
        ServerStandIns.removeDeviceFiles();
    }

    /** Types the key into the open key dialog and presses its execute button; returns the dialog. */
    private ProductkeyinputDialog enterKey(String key) {
        // The cast throws a ClassCastException if the newest dialog is not the key dialog, so a
        // wrong dialog order fails here at once.
        ProductkeyinputDialog dialog = (ProductkeyinputDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getEditText().setText(key);
        dialog.findViewById(R.id.execute_button).performClick();
        return dialog;
    }

    /** Presses OK on the result dialog and returns the key dialog it reopens. */
    private Dialog closeResult(AlertDialog result) {
        result.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Lets the dialog reopened by closing the alert be shown before the latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void productKeyLookupIsRefusedByTheLicenceServerAndTheKeyIsAskedAgain() {
        // A 25-character key, one more than the key in the refusal test, so it gets past the
        // length check and reaches the server.
        enterKey("ABCDE12345FGHIJ67890KLMNO");
        String executing = screen.getString(R.string.inst_srv_executing);
        // The answer arrives asynchronously. While the alert still shows the executing text there
        // is no result yet, so the test polls until the message changes.
        ServerStandIns.waitUntil(() -> !executing.equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));

        assertTrue(CatsProfile.calls.contains("getSsdkVersion()"));
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        // E06 from the licence server: EDCServerInvalidLicense (702)
        assertEquals(screen.getString(R.string.inst_srv_error) + "202-702", shadowOf(result).getMessage().toString());
        // A refused key must leave nothing installing and no app views added to the layout.
        assertFalse(screen.isInstalling);
        assertEquals(0, ((ViewGroup) screen.findViewById(R.id.appLayout)).getChildCount());
        Dialog again = closeResult(result);
        assertTrue(again instanceof ProductkeyinputDialog && again.isShowing());
        // The reopened dialog starts with an empty key field rather than the refused key.
        assertEquals("", ((ProductkeyinputDialog) again).getEditText().getText().toString());
    }

    @Test
    public void aKeyOf24CharactersIsRefusedOnTheSpot() {
        // 24 characters, one short of the key in the test above.
        enterKey("ABCDE12345FGHIJ67890KLMN");

        // shown at once: no spinner, no SSDK version request, no lookup
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.inst_srv_productkey_count_err), shadowOf(refusal).getMessage().toString());
        assertFalse(CatsProfile.calls.contains("getSsdkVersion()"));
        assertFalse(screen.isInstalling);
        // The count error goes through the same OK path as a server refusal and reopens the key
        // dialog.
        Dialog again = closeResult(refusal);
        assertTrue(again instanceof ProductkeyinputDialog && again.isShowing());
    }
}
