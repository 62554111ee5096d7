/*
 * Checks that a SET_UPDATE_ALLOWED broadcast carrying product ids and an update_allowed flag makes
 * SetUpdateAllowedService rewrite that flag only for listed ids already recorded in AppInfo.xml.
 * setUp seeds three activated entries and tearDown removes created files. The request helper sends
 * the broadcast, takes the service start the receiver made, runs it and waits until it stops
 * itself, so every assertion reads the file only after the write.
 */
package jp.co.velralio.advop.installer.zoo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.velralio.advop.serverinstallui.AppInfoXml;
import jp.co.velralio.advop.serverinstallui.ApplicationInfoActivateState;
import jp.co.velralio.advop.serverinstallui.ServerStandIns;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfoDocument;

@RunWith(RobolectricTestRunner.class)
public class SetUpdateAllowedServiceTest {

    private static final String SET_UPDATE_ALLOWED = "jp.co.velralio.advop.installer.SET_UPDATE_ALLOWED";

    @Before
    public void setUp() throws Exception {
        // Called before any entry is written, so the removeCreated in tearDown can undo what this
        // setUp creates.
        AppInfoXml.trackDeviceFiles();
        AppInfoXml.add(AppInfoXml.entry("11111111", "com.example.first", ApplicationInfoActivateState.ACTIVATED));
        AppInfoXml.add(AppInfoXml.entry("22222222", "com.example.second", ApplicationInfoActivateState.ACTIVATED));
        AppInfoXml.add(AppInfoXml.entry("33333333", "com.example.third", ApplicationInfoActivateState.ACTIVATED));
    }

    @After
    public void tearDown() {
        AppInfoXml.removeCreated();
    }

    /** Sends the request as another app would and runs the service the receiver started until it stops itself. */
    private static void request(boolean allowed, String... productIds) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(SET_UPDATE_ALLOWED)
                .putStringArrayListExtra("product_id", new ArrayList<String>(Arrays.asList(productIds)))
                .putExtra("update_allowed", allowed));
        // The service is built from the intent the receiver actually started, so it sees the
        // extras as the receiver forwarded them.
        Intent started = AppInfoXml.nextStartOf(SetUpdateAllowedService.class);
        SetUpdateAllowedService service = Robolectric.buildService(SetUpdateAllowedService.class, started)
                .create().startCommand(0, 1).get();
        // startCommand returns before the work ends; without this wait the assertions could read
        // AppInfo.xml before the new flags are written.
        ServerStandIns.waitUntil(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void flagOfTheListedKnownAppsIsWrittenToAppInfoXml() throws Exception {
        // 99999999 is not in AppInfo.xml: it must be skipped rather than added, which the count of
        // 3 below confirms.
        request(false, "11111111", "99999999", "33333333");

        assertFalse(AppInfoXml.read("11111111").isUpdateAllowed());
        // The unlisted entry keeps the true value all seeded entries start with.
        assertTrue(AppInfoXml.read("22222222").isUpdateAllowed());
        assertFalse(AppInfoXml.read("33333333").isUpdateAllowed());
        assertEquals(3, new CheetahApplicationInfoDocument(null).readCheetahApplicationInfo().size());

        // A second request naming one id changes only that entry; 11111111 keeps the false written
        // by the first request.
        request(true, "33333333");

        assertTrue(AppInfoXml.read("33333333").isUpdateAllowed());
        assertFalse(AppInfoXml.read("11111111").isUpdateAllowed());
    }
}
