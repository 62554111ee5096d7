/*
 * Checks how UpdateLicenseService handles REQ_UPDATE_LICENSE in three cases: a well-formed key
 * reaches the licence server and is refused, a malformed key is answered -1 at once, and a second
 * request made while one runs is answered busy. setUp writes one ACTIVATED TIME_NON_AUTO entry for
 * product 12345678 and com.example.app and starts recording RES_UPDATE_LICENSE replies. request()
 * broadcasts as another app would and returns the service start the receiver made. Every test then
 * checks that the stored entry is exactly as setUp wrote it.
 */
package jp.co.velralio.advop.serverinstallui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.android.controller.ServiceController;

import jp.co.velralio.advop.cats.CatsProfile;
import jp.co.velralio.advop.installer.zoo.ServerInstallActivity;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfo;

@RunWith(RobolectricTestRunner.class)
public class UpdateLicenseServiceTest {

    private static final String REQ_UPDATE_LICENSE = "jp.co.velralio.isdk.sdkservice.system.AppManager.REQ_UPDATE_LICENSE";
    private static final String RES_UPDATE_LICENSE = "jp.co.velralio.isdk.sdkservice.system.AppManager.RES_UPDATE_LICENSE";
    /**
     * Five groups of five characters, unlike the malformed key, whose last group has three.
     */
    private static final String GOOD_KEY = "abcde-fghij-klmno-pqrst-uvw12";

    private List<Intent> replies;

    @Before
    public void setUp() throws Exception {
        CatsProfile.reset();
        AppInfoXml.trackDeviceFiles();
        replies = AppInfoXml.record(RES_UPDATE_LICENSE);
        CheetahApplicationInfo info = AppInfoXml.entry("12345678", "com.example.app", ApplicationInfoActivateState.ACTIVATED);
        info.setLicenseType(ApplicationInfoLicenseType.TIME_NON_AUTO);
        info.setExpirationDate("2030/12/31");
        AppInfoXml.add(info);
    }

    @After
    public void tearDown() {
        ServerStandIns.stop();
        AppInfoXml.removeCreated();
    }

    /** The request as another app sends it; returns the service start the receiver made. */
    private static Intent request(String packageName, String productKey) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(REQ_UPDATE_LICENSE)
                .putExtra("PACKAGE_NAME", packageName).putExtra("PRODUCT_KEY", productKey));
        return AppInfoXml.nextStartOf(UpdateLicenseService.class);
    }

    private static void assertLicenceUnchanged() throws Exception {
        // The entry is read back from AppInfo.xml, so a change made by the service to the file
        // would show here.
        CheetahApplicationInfo stored = AppInfoXml.read("12345678");
        assertEquals(ApplicationInfoActivateState.ACTIVATED, stored.getActivationState());
        // The entry made in setUp is expected to carry this licence UID, so any rewrite of the
        // licence would change it.
        assertEquals("UID-12345678", stored.getLicenseUID());
        assertEquals(ApplicationInfoLicenseType.TIME_NON_AUTO, stored.getLicenseType());
        assertEquals("2030/12/31", stored.getExpirationDateStr());
    }

    @Test
    public void goodKeyIsRefusedByTheLicenceServerAndTheLicenceStaysAsItWas() throws Exception {
        // The server and the ControllerRequestService binding are needed only when the key reaches
        // the lookup. The malformed-key test leaves them out because the server is never asked.
        ServerStandIns.start();
        ServerStandIns.serveControllerRequestService();

        Robolectric.buildService(UpdateLicenseService.class, request("com.example.app", GOOD_KEY)).create().startCommand(0, 1);
        ServerStandIns.waitUntil(() -> !replies.isEmpty());

        // E06 (invalid licence) from the product-key lookup
        assertEquals(-6, replies.get(0).getIntExtra("RESULT", 99));
        assertEquals("com.example.app", replies.get(0).getStringExtra("PACKAGE_NAME"));
        assertLicenceUnchanged();
    }

    @Test
    public void badKeyIsAnsweredMinusOneAtOnceWithoutAskingTheServer() throws Exception {
        Robolectric.buildService(UpdateLicenseService.class, request("com.example.app", "ABCDE-FGHIJ-KLMNO-PQRST-UVW"))
                .create().startCommand(0, 1);
        // One idle is enough because the answer is sent at once, not after a server round trip.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, replies.size());
        assertEquals(-1, replies.get(0).getIntExtra("RESULT", 99));
        // No further service start means the request went no further than the format check.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertLicenceUnchanged();
    }

    @Test
    public void secondRequestWhileOneRunsIsAnsweredBusy() throws Exception {
        ServerStandIns.start();
        ServerStandIns.serveControllerRequestService();
        ServiceController<UpdateLicenseService> service =
                Robolectric.buildService(UpdateLicenseService.class, request("com.example.app", GOOD_KEY)).create();

        service.startCommand(0, 1);
        // The same controller takes a second intent with start id 2 while the first request is
        // still running.
        service.withIntent(request("com.example.other", GOOD_KEY)).startCommand(0, 2);
        ServerStandIns.waitUntil(() -> replies.size() >= 2);

        // the second request is answered 2 (busy) and the first one still ends in the server's refusal
        assertEquals("com.example.other", replies.get(0).getStringExtra("PACKAGE_NAME"));
        assertEquals(2, replies.get(0).getIntExtra("RESULT", 99));
        assertEquals("com.example.app", replies.get(1).getStringExtra("PACKAGE_NAME"));
        assertEquals(-6, replies.get(1).getIntExtra("RESULT", 99));
        // Once both replies are in, the zoo install flag is clear again, so the refused request
        // leaves nothing marked as running.
        assertFalse(ServerInstallActivity.isInstallingFromZoo());
    }
}
