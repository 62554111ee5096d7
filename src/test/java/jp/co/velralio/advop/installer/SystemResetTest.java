package jp.co.velralio.advop.installer;

import static jp.co.velralio.advop.installer.DeviceJobTestSupport.app;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.idle;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.nextStartedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import jp.co.velralio.advop.cats.CatsProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.platform.PlatformPrograms;

/** Job 30: a certificate (login) change or a system reset clears the proxy credentials where the setting asks. */
@RunWith(RobolectricTestRunner.class)
public class SystemResetTest {

    static final String CER_STATE_SYS = "jp.co.velralio.advop.auth.CER_STATE_SYS";
    private static final String SYSTEM_RESET = "jp.co.velralio.advop.installer.SYSTEM_RESET";
    private static final String DEL_PROXY_SETTINGS_AUTH = "com.android.settings.DEL_PROXY_SETTINGS_AUTH";
    private static final String CER_SETTING_ASK = "jp.co.velralio.advop.auth.CER_SETTING_ASK";

    @Before
    public void setUp() {
        CatsProfile.reset();
        PlatformPrograms.start(app());
    }

    @After
    public void tearDown() {
        PlatformPrograms.stop();
    }

    private static int proxyClears() {
        return PlatformPrograms.received(DEL_PROXY_SETTINGS_AUTH).size();
    }

    /** The user limit set up and now in force: the proxy credentials go; the service login is watched. */
    @Test
    public void userLoginChangeClearsTheProxyAndWatchesTheServiceLogin() {
        PlatformPrograms.cerSetting = 0x10;
        app().sendBroadcast(new Intent(CER_STATE_SYS).putExtra("limit_func_sys", 0x10));
        idle();
        assertEquals("sys", PlatformPrograms.received(CER_SETTING_ASK).get(0).getStringExtra("kind"));
        assertEquals(1, proxyClears());
        nextStartedService(SPLoginWatchService.class);
    }

    /** A state other than the setting keeps the proxy; service and designer limits in force start no watch. */
    @Test
    public void otherStatesKeepTheProxyAndStartNoWatch() {
        PlatformPrograms.cerSetting = 0x10;
        app().sendBroadcast(new Intent(CER_STATE_SYS).putExtra("limit_func_sys", 0x190));
        idle();
        assertEquals(0, proxyClears());
        assertNull(shadowOf(app()).getNextStartedService());

        app().sendBroadcast(new Intent(CER_STATE_SYS).putExtra("limit_func_sys", 0x10).putExtra("is_remote_login", true));
        idle();
        assertEquals(1, PlatformPrograms.received(CER_SETTING_ASK).size());
        assertEquals(0, proxyClears());
    }

    /** A system reset clears the proxy credentials unless the user limit is set up (auth's answer). */
    @Test
    public void systemResetClearsTheProxyOnlyWithoutTheUserLimit() {
        PlatformPrograms.cerSetting = 0x10;
        app().sendBroadcast(new Intent(SYSTEM_RESET));
        idle();
        assertEquals(1, PlatformPrograms.received(CER_SETTING_ASK).size());
        assertEquals(0, proxyClears());

        PlatformPrograms.cerSetting = 0;
        app().sendBroadcast(new Intent(SYSTEM_RESET));
        idle();
        assertEquals(1, proxyClears());
    }
}
