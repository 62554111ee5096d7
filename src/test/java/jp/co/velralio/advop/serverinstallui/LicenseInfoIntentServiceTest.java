/*
 * Checks how LicenseInfoIntentService answers REQ_LICENSE_INFO from the AppInfo.xml entries,
 * replying with a RES_LICENSE_INFO broadcast. request() sends the broadcast the way another app
 * does and takes the service start that followed it. run() creates and starts the service with
 * that intent, then idles the main looper until a reply is recorded. setUp begins tracking device
 * files and recording replies, and tearDown removes what was created.
 */
package jp.co.velralio.advop.serverinstallui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Bundle;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfo;

@RunWith(RobolectricTestRunner.class)
public class LicenseInfoIntentServiceTest {

    private static final String REQ_LICENSE_INFO = "jp.co.velralio.isdk.sdkservice.system.AppManager.REQ_LICENSE_INFO";
    private static final String RES_LICENSE_INFO = "jp.co.velralio.isdk.sdkservice.system.AppManager.RES_LICENSE_INFO";

    /**
     * Replies are recorded in arrival order. run() removes the first one, so consecutive requests
     * in one test each read their own answer.
     */
    private List<Intent> replies;

    @Before
    public void setUp() {
        AppInfoXml.trackDeviceFiles();
        replies = AppInfoXml.record(RES_LICENSE_INFO);
    }

    @After
    public void tearDown() {
        AppInfoXml.removeCreated();
    }

    /**
     * Builds an ACTIVATED entry with fixed date and term. The term is stored as the string "30"
     * and expected back as the int 30.
     */
    private static CheetahApplicationInfo activated(String productId, String packageName,
            ApplicationInfoLicenseType type) {
        CheetahApplicationInfo info = AppInfoXml.entry(productId, packageName, ApplicationInfoActivateState.ACTIVATED);
        info.setLicenseType(type);
        info.setExpirationDate("2030/12/31");
        info.setExpirationTerm("30");
        return info;
    }

    /** Runs the service with the intent and returns its reply. */
    private Bundle run(Intent intent) {
        // Flags 0 and start id 1. The service answers by broadcast, so nothing is read from its
        // return value.
        Robolectric.buildService(LicenseInfoIntentService.class, intent).create().startCommand(0, 1);
        ServerStandIns.waitUntil(() -> !replies.isEmpty());
        return replies.remove(0).getExtras();
    }

    /** The request as another app sends it: the app-info receiver hands it to the service. */
    private Bundle request(String packageName) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(REQ_LICENSE_INFO).putExtra("PACKAGE_NAME", packageName));
        return run(AppInfoXml.nextStartOf(LicenseInfoIntentService.class));
    }

    @Test
    public void requestIsAnsweredWithStateTypeAndDateOfTheLicence() throws Exception {
        AppInfoXml.add(activated("12345678", "com.example.app", ApplicationInfoLicenseType.TIME_NON_AUTO));

        Bundle reply = request("com.example.app");

        // 99 as the default tells a missing RESULT apart from 0.
        assertEquals(0, reply.getInt("RESULT", 99));
        assertEquals("com.example.app", reply.getString("PACKAGE_NAME"));
        assertEquals("ACTIVATED", reply.getString("ACTIVATION_STATE"));
        // A TIME_NON_AUTO entry is reported as LIMITED_DURATION, and its date is passed on
        // unchanged.
        assertEquals("LIMITED_DURATION", reply.getString("LICENSE_TYPE"));
        assertEquals("2030/12/31", reply.getString("DATE"));
        assertEquals(30, reply.getInt("EXPIRATION_TERM"));
    }

    @Test
    public void unknownPackageIsAnsweredMinusOne() throws Exception {
        AppInfoXml.add(activated("12345678", "com.example.app", ApplicationInfoLicenseType.TRIAL));

        Bundle reply = request("com.example.other");

        // An unknown package still gets an answer: -1, the package name echoed back, and no state.
        assertEquals(-1, reply.getInt("RESULT", 99));
        assertEquals("com.example.other", reply.getString("PACKAGE_NAME"));
        assertNull(reply.getString("ACTIVATION_STATE"));
    }

    @Test
    public void licenceFieldsFollowTheTypeAndComeOnlyForActivatedApps() throws Exception {
        AppInfoXml.add(activated("11111111", "com.example.trial", ApplicationInfoLicenseType.TRIAL));
        AppInfoXml.add(activated("22222222", "com.example.locked", ApplicationInfoLicenseType.CLIENT_LOCK));
        CheetahApplicationInfo deactivated = activated("33333333", "com.example.off", ApplicationInfoLicenseType.TRIAL);
        // The entry keeps its type and date but is no longer activated, so its reply must leave
        // the licence fields out.
        deactivated.setActivationState(ApplicationInfoActivateState.DEACTIVATED);
        AppInfoXml.add(deactivated);

        Bundle trial = request("com.example.trial");
        Bundle locked = request("com.example.locked");
        Bundle off = request("com.example.off");

        assertEquals("TRIAL", trial.getString("LICENSE_TYPE"));
        assertEquals("2030/12/31", trial.getString("DATE"));
        // CLIENT_LOCK is reported as UNLIMITED and carries neither DATE nor EXPIRATION_TERM.
        assertEquals("UNLIMITED", locked.getString("LICENSE_TYPE"));
        assertFalse(locked.containsKey("DATE"));
        assertFalse(locked.containsKey("EXPIRATION_TERM"));
        assertEquals(0, off.getInt("RESULT", 99));
        assertEquals("DEACTIVATED", off.getString("ACTIVATION_STATE"));
        assertFalse(off.containsKey("LICENSE_TYPE"));
    }

    @Test
    public void anotherRequestKindIsRefusedWithMinusOne() {
        // This explicit intent reaches the service directly with another action. It is answered -1
        // without PACKAGE_NAME.
        Intent other = new Intent(RuntimeEnvironment.getApplication(), LicenseInfoIntentService.class)
                .setAction("jp.co.velralio.isdk.sdkservice.system.AppManager.REQ_UPDATE_LICENSE")
                .putExtra("PACKAGE_NAME", "com.example.app");

        Bundle reply = run(other);

        assertEquals(-1, reply.getInt("RESULT", 99));
        assertFalse(reply.containsKey("PACKAGE_NAME"));
    }
}
