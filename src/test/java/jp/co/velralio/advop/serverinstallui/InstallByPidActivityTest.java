/*
 * Drives InstallByPidActivity the way a link does, with a view intent that carries productId and
 * productKey, and checks how it handles a product-key lookup the licence server refuses and a
 * malformed id or key. Each test opens the screen through launch(), which keeps the controller for
 * tearDown and then polls the status line until it shows the expected text. setUp resets
 * CatsProfile, starts PlatformPrograms and the server, and binds ControllerRequestService before
 * any screen is resumed. tearDown closes the screens first and only then stops what setUp started.
 * assertRefusalHandled holds the outcome shared by the refusal cases.
 */
package jp.co.velralio.advop.serverinstallui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import jp.co.velralio.advop.cats.CatsProfile;
import jp.co.velralio.advop.installer.R;
import stubs.platform.PlatformPrograms;

@RunWith(RobolectricTestRunner.class)
public class InstallByPidActivityTest {

    /**
     * Tests append the product id and then "&productKey=..." to this prefix, so the screen reads
     * both from the query.
     */
    private static final String LINK = "jcrai://installserver/install?productId=";
    /** What the screen logs with the product-key lookup's answer. */
    private static final String LOOKUP_REFUSED = "getProductKeyInfo ret: EDCServerInvalidLicense";

    @Before
    public void setUp() throws Exception {
        CatsProfile.reset();
        PlatformPrograms.start(RuntimeEnvironment.getApplication());
        ServerStandIns.rememberDeviceFiles();
        ServerStandIns.start();
        // Must run before launch resumes the screen, because Robolectric otherwise connects
        // bindService with no binder.
        ServerStandIns.serveControllerRequestService();
    }

    /**
     * Holds every controller launched in the current test, so tearDown can close each screen even
     * when an assertion fails halfway.
     */
    private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

    @After
    public void tearDown() {
        // onPause releases the machine; without it the screen's 30 s post-processing timer runs in a later test
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        // Runs only after every screen is destroyed, so no screen is still running when
        // PlatformPrograms and the server go away.
        PlatformPrograms.stop();
        ServerStandIns.stop();
        ServerStandIns.removeDeviceFiles();
    }

    /** Launches the screen as a link would and waits until its status line shows the text. */
    private Activity launch(String uri, int expected) {
        // ACTION_VIEW with the parsed URI is what the screen receives when the link is opened.
        ActivityController<InstallByPidActivity> controller = Robolectric.buildActivity(InstallByPidActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        screens.add(controller);
        // setup() takes the screen through create, start and resume, and the lookup starts from
        // there.
        Activity screen = controller.setup().get();
        waitForStatus(screen, expected);
        return screen;
    }

    private static void waitForStatus(Activity screen, int expected) {
        TextView status = (TextView) screen.findViewById(R.id.zoo_dialog_list_line1);
        // waitUntil idles the main looper every 20 ms and fails after 10 s, so a status that never
        // appears ends the test with an AssertionError rather than hanging it.
        ServerStandIns.waitUntil(() -> screen.getString(expected).equals(status.getText().toString()));
    }

    private static boolean logged(String message) {
        // Matches only whole messages under the screen's log tag, so a longer or partial line does
        // not count as logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Inst:Srv:InstAct")) {
            if (message.equals(item.msg)) {
                return true;
            }
        }
        return false;
    }

    /** The refusal ends in the error screen with only a close button; nothing is installed or recorded. */
    private static void assertRefusalHandled(Activity screen) throws Exception {
        assertTrue(logged(LOOKUP_REFUSED));
        View close = screen.findViewById(R.id.blue_dialog_button3);
        assertEquals(View.VISIBLE, close.getVisibility());
        assertTrue(PlatformPrograms.received("com.android.packageinstaller.INSTALL_FROM_SD").isEmpty());
        // The id is the one in the link, so this shows that no AppInfo.xml entry was written for
        // it.
        assertNull(ServerStandIns.appInfo("1234567890"));
        // The close button must end the screen; isFinishing confirms it.
        close.performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void productKeyLookupIsRefusedByTheLicenceServer() throws Exception {
        // The key has five groups of five characters, so it passes the format check and reaches
        // the server, which refuses it.
        Activity screen = launch(LINK + "1234567890&productKey=abcde-12345-fghij-67890-klmno",
                R.string.zoo_message_error_server_disconnect);
        assertRefusalHandled(screen);
    }

    @Test
    public void aProductIdOfSevenDigitsIsRefusedWithoutAsking() throws Exception {
        // The second id in the comma-separated list has seven digits, so the input error is shown
        // and the lookup is never logged.
        Activity screen = launch(LINK + "1234567890,1234567&productKey=abcde-12345-fghij-67890-klmno",
                R.string.zoo_message_pid_input_error);
        assertFalse(logged(LOOKUP_REFUSED));
    }

    @Test
    public void aKeyOf24CharactersIsAskedAgainAndTheTypedKeyIsRefusedByTheLicenceServer() throws Exception {
        // The last group has four characters: 5+5+5+5+4 gives 24 without the dashes, one short of
        // a full key.
        Activity screen = launch(LINK + "1234567890&productKey=abcde-12345-fghij-67890-klmn",
                R.string.zoo_message_processing_productkey_confirm);
        // Idles the looper so the key dialog fragment is attached before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(logged(LOOKUP_REFUSED));
        Fragment keyDialog = screen.getFragmentManager().findFragmentById(R.id.zoo_fragment);
        View keyView = keyDialog.getView();
        assertEquals(screen.getString(R.string.zoo_message_invalid_product_key),
                ((TextView) keyView.findViewById(R.id.textview_label_title)).getText().toString());
        EditText lastPart = (EditText) keyView.findViewById(R.id.productkey_4);
        // The dialog shows the short last group upper-cased, "klmn" becoming "KLMN".
        assertEquals("KLMN", lastPart.getText().toString());

        // Five characters make the key full again (25), and button3 of the dialog sends it to the
        // same refused lookup.
        lastPart.setText("KLMNO");
        keyView.findViewById(R.id.blue_dialog_button3).performClick();

        waitForStatus(screen, R.string.zoo_message_error_server_disconnect);
        assertRefusalHandled(screen);
    }
}
