/*
 * Tests the activation and deactivation screen against the ServerStandIns licence and app-info
 * doubles. setUp resets CatsProfile, sets aside device files, starts ServerStandIns and registers
 * three entries: one deactivated, one activated with a licence UID, and one whose last flag is
 * false. It then opens the screen through its action intent. Helpers read the list rows, tap a row
 * by name, type a product key and wait for the result dialog past the confirmation and spinner.
 * The tests cover activation and deactivation refused by the licence server, a 24-character key
 * refused on the spot, and a row that opens no dialog.
 */
package jp.co.velralio.advop.serverinstallui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import jp.co.velralio.advop.cats.CatsProfile;
import jp.co.velralio.advop.installer.CheetahInfoReferenceService;
import jp.co.velralio.advop.installer.R;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfo;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerStandIns.ManagedDialogs.class)
public class ActivationOrdeActivationActivityTest {

    /**
     * Product ids, also the keys by which ServerStandIns.appInfo looks entries up.
     */
    private static final String SCAN = "0000000001";
    private static final String COPY = "0000000002";
    private static final String FAX = "0000000003";

    private Activity screen;

    @Before
    public void setUp() throws Exception {
        CatsProfile.reset();
        ServerStandIns.rememberDeviceFiles();
        ServerStandIns.start();
        // Fax App is the only entry with the last flag false, which the test at 364 shows as
        // needing no activation; only Copy App has a licence UID.
        ServerStandIns.addAppInfo(
                new CheetahApplicationInfo("Scan App", "1.0.0", "D0000001", "TYPEJ_APPLICATION", SCAN, "",
                        ApplicationInfoActivateState.DEACTIVATED, "com.example.scan", true, "M_SCAN"),
                new CheetahApplicationInfo("Copy App", "2.0.0", "D0000002", "TYPEJ_APPLICATION", COPY, "UID-COPY",
                        ApplicationInfoActivateState.ACTIVATED, "com.example.copy", true, "M_COPY"),
                new CheetahApplicationInfo("Fax App", "3.0.0", "D0000003", "TYPEJ_APPLICATION", FAX, "",
                        ApplicationInfoActivateState.DEACTIVATED, "com.example.fax", false, "M_FAX"));
        // setup() takes the activity through create, start and resume, so the list is filled
        // before any test reads it.
        screen = Robolectric.buildActivity(ActivationOrdeActivationActivity.class,
                new Intent("jp.co.velralio.advop.serverinstallui.ACTIVATION_OR_DEACTIVATION_ACTIVITY")).setup().get();
    }

    @After
    public void tearDown() {
        // The reverse of setUp: ServerStandIns stops before the device files are restored.
        ServerStandIns.stop();
        ServerStandIns.removeDeviceFiles();
    }

    /** Shown rows: application name -> status text. */
    private Map<String, String> rows() {
        ListView list = (ListView) screen.findViewById(R.id.listview);
        // A LinkedHashMap keeps the adapter's order; passing null as convertView makes the adapter
        // inflate a new row for each position.
        Map<String, String> rows = new LinkedHashMap<String, String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.put(((TextView) row.findViewById(R.id.textview1)).getText().toString(),
                    ((TextView) row.findViewById(R.id.textview2)).getText().toString());
        }
        return rows;
    }

    private void tap(String applicationName) {
        ListView list = (ListView) screen.findViewById(R.id.listview);
        int position = 0;
        // Adapter items are maps, and the row is found by their "appname" entry.
        while (!applicationName.equals(((Map<?, ?>) list.getAdapter().getItem(position)).get("appname"))) {
            position++;
        }
        shadowOf(list).performItemClick(position);
    }

    /** Types the key into the product key dialog and presses its execute button. */
    private void enterKey(String key) {
        // The product key dialog is expected to be the latest dialog, opened by the preceding tap.
        ProductkeyinputDialog dialog = (ProductkeyinputDialog) ShadowDialog.getLatestDialog();
        dialog.getEditText().setText(key);
        dialog.findViewById(R.id.execute_button).performClick();
    }

    /** Waits for the result dialog (after the confirmation and the spinner), presses OK, returns its message. */
    private String resultDialogClosed(String confirmation) {
        String executing = screen.getString(R.string.inst_srv_executing);
        // Polls until the latest alert shows a message that is neither the spinner's executing
        // text nor the given confirmation text; activation passes null since it shows no
        // confirmation.
        ServerStandIns.waitUntil(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            String message = latest == null ? null : String.valueOf(shadowOf(latest).getMessage());
            return message != null && !message.equals(executing) && !message.equals(confirmation);
        });
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(result).getMessage().toString();
        // OK is the neutral button; idling afterwards runs whatever the screen posts once the
        // dialog closes.
        result.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    @Test
    public void activationIsRefusedByTheLicenceServerAndTheStateStaysDeactivated() throws Exception {
        // Status texts map to the entries' states: deactivated is unfinished, activated is
        // finished, and Fax App reads no need.
        assertEquals(screen.getString(R.string.inst_srv_apl_status_unfinished), rows().get("Scan App"));
        assertEquals(screen.getString(R.string.inst_srv_apl_status_finished), rows().get("Copy App"));
        assertEquals(screen.getString(R.string.inst_srv_apl_status_noneed), rows().get("Fax App"));
        assertEquals(3, rows().size());

        tap("Scan App");
        // A 25-character key, the length accepted here; the next test shows 24 refused.
        enterKey("ABCDE12345FGHIJ67890KLMNO");
        // The state is ACTIVATING as soon as the key is submitted, before the server answers.
        assertEquals(ApplicationInfoActivateState.ACTIVATING, ServerStandIns.appInfo(SCAN).getActivationState());

        // E06 from the licence server: EDCServerInvalidLicense (702)
        assertEquals(screen.getString(R.string.inst_srv_error) + "202-702", resultDialogClosed(null));
        CheetahApplicationInfo scan = ServerStandIns.appInfo(SCAN);
        assertEquals(ApplicationInfoActivateState.DEACTIVATED, scan.getActivationState());
        // A refused activation leaves the licence UID empty.
        assertEquals("", scan.getLicenseUID());
        assertEquals(screen.getString(R.string.inst_srv_apl_status_unfinished), rows().get("Scan App"));
        // After the result the screen has started CheetahInfoReferenceService, the first service
        // on Robolectric's list.
        Intent started = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(CheetahInfoReferenceService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void aKeyOf24CharactersIsRefusedOnTheSpot() throws Exception {
        tap("Scan App");
        // One character short of the 25 accepted above.
        enterKey("ABCDE12345FGHIJ67890KLMN");

        // shown at once, before any request: no spinner, no background task
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.inst_srv_productkey_count_err), shadowOf(refusal).getMessage().toString());
        // Closing the refusal leaves the entry DEACTIVATED, as no request was made.
        refusal.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ApplicationInfoActivateState.DEACTIVATED, ServerStandIns.appInfo(SCAN).getActivationState());
    }

    @Test
    public void deactivationIsRefusedByTheLicenceServerAndTheAppStaysActivated() throws Exception {
        tap("Copy App");
        // Deactivation first asks for confirmation, with the app name as the message; the positive
        // button confirms.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Copy App", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The entry stays DEACTIVATING until the server answers.
        assertEquals(ApplicationInfoActivateState.DEACTIVATING, ServerStandIns.appInfo(COPY).getActivationState());

        // The confirmation text is passed so the wait does not mistake the confirmation dialog for
        // the result.
        assertEquals(screen.getString(R.string.inst_srv_error) + "202-702", resultDialogClosed("Copy App"));
        CheetahApplicationInfo copy = ServerStandIns.appInfo(COPY);
        // A refused deactivation restores ACTIVATED and keeps the existing licence UID.
        assertEquals(ApplicationInfoActivateState.ACTIVATED, copy.getActivationState());
        assertEquals("UID-COPY", copy.getLicenseUID());
    }

    @Test
    public void anAppThatNeedsNoActivationOpensNoDialog() {
        tap("Fax App");
        // No dialog at all, not even the key dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
