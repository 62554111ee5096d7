/*
 * Tests two ordered-broadcast queries that look up a package in the app info XML. One answers the
 * package's activation state in ACTIVATION_STATE, the other its product ID in PRODUCT_ID. A hit
 * sets result code 0 and the value; an unknown package gets -1 and no value. A package listed
 * inside a multi-APK entry is answered from the parent entry. Each test adds entries to the XML,
 * and the created files are removed afterwards.
 */
package jp.co.velralio.advop.serverinstallui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfo;

@RunWith(RobolectricTestRunner.class)
public class ApplicationInfoReceiverTest {

    private static final String GET_ACTIVATION_STATE = "jp.co.velralio.advop.serverinstallui.APPLICATION_INFO_RECEIVER";
    private static final String GET_PRODUCT_ID = "jp.co.velralio.advop.serverinstallui.GET_PRODUCT_ID";

    /** The final result of an ordered query: code and extras. */
    private static class Answer extends BroadcastReceiver {
        /**
         * Stays 99 if the final receiver is never called, so a query that was never delivered
         * cannot look like a 0 or -1 answer.
         */
        int code = 99;
        Bundle extras;

        @Override
        public void onReceive(Context context, Intent intent) {
            code = getResultCode();
            // Passing true makes an empty bundle when no receiver set extras, so the null checks
            // test a key instead of failing on a null bundle.
            extras = getResultExtras(true);
        }
    }

    @Before
    public void setUp() {
        AppInfoXml.trackDeviceFiles();
    }

    @After
    public void tearDown() {
        AppInfoXml.removeCreated();
    }

    /** Sends the ordered query as another app would, starting from result code 99. */
    private static Answer ask(String action, String packageName) {
        Answer answer = new Answer();
        Intent query = new Intent(action).putExtra("PACKAGE_NAME", packageName);
        // Answer is the final receiver and is called after every other receiver with the result
        // they left. The call passes no permission, scheduler, initial data or extras.
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(query, null, answer, null, 99, null, null);
        // Ordered delivery and the final receiver run on the main looper, so draining it finishes
        // the query before the answer is read.
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }

    @Test
    public void answersActivationStateAndProductIdFromAppInfoXml() throws Exception {
        AppInfoXml.add(AppInfoXml.entry("12345678", "com.example.app", ApplicationInfoActivateState.ACTIVATED));

        Answer state = ask(GET_ACTIVATION_STATE, "com.example.app");
        Answer productId = ask(GET_PRODUCT_ID, "com.example.app");

        assertEquals(0, state.code);
        assertEquals("ACTIVATED", state.extras.getString("ACTIVATION_STATE"));
        assertEquals(0, productId.code);
        assertEquals("12345678", productId.extras.getString("PRODUCT_ID"));
    }

    @Test
    public void unknownPackageIsAnsweredMinusOneWithoutValues() throws Exception {
        AppInfoXml.add(AppInfoXml.entry("12345678", "com.example.app", ApplicationInfoActivateState.ACTIVATED));

        Answer state = ask(GET_ACTIVATION_STATE, "com.example.other");
        Answer productId = ask(GET_PRODUCT_ID, "com.example.other");

        assertEquals(-1, state.code);
        assertNull(state.extras.getString("ACTIVATION_STATE"));
        assertEquals(-1, productId.code);
        assertNull(productId.extras.getString("PRODUCT_ID"));
    }

    @Test
    public void packageOfAMultiApkAppIsAnsweredWithItsParentEntry() throws Exception {
        // The parent carries no package name of its own, so the matches come from its two
        // children.
        CheetahApplicationInfo parent = AppInfoXml.entry("22223333", "", ApplicationInfoActivateState.DEACTIVATED);
        parent.setApplicationInfoList(Arrays.asList(
                AppInfoXml.entry("22223333", "com.example.first", ApplicationInfoActivateState.DEACTIVATED),
                AppInfoXml.entry("22223333", "com.example.second", ApplicationInfoActivateState.DEACTIVATED)));
        AppInfoXml.add(parent);

        // One query names the second child and the other names the first, so both list positions
        // are looked up.
        Answer state = ask(GET_ACTIVATION_STATE, "com.example.second");
        Answer productId = ask(GET_PRODUCT_ID, "com.example.first");

        assertEquals("DEACTIVATED", state.extras.getString("ACTIVATION_STATE"));
        assertEquals("22223333", productId.extras.getString("PRODUCT_ID"));
    }
}
