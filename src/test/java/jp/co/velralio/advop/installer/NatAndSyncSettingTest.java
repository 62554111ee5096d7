/*
 * Robolectric tests that send device resources (SyncSetting, NatSetting) and an ethernet change as
 * broadcasts, then check what the installer does with them. The checks cover the service-mode
 * file's contents, the NatSettingService starts and the doNatSetting calls recorded by
 * DeviceJobTestSupport. For the NAT cases the test sets the "ethernet" system service to a
 * NatEthernetService holding a state number. The asserts show state 2 pushed as doNatSetting(1),
 * state 1 as doNatSetting(0), and state 0 as no call. CatsProfile is reset before and after each
 * case.
 */
package jp.co.velralio.advop.installer;

import static jp.co.velralio.advop.installer.DeviceJobTestSupport.SERVICE_MODE_INFO_FILE;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.app;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.calls;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.idle;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.nextStartedService;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.read;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.resource;
import static jp.co.velralio.advop.installer.DeviceJobTestSupport.waitForCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import jp.co.velralio.advop.cats.CatsProfile;
import jp.co.velralio.advop.cats.resources.NatSetting;
import jp.co.velralio.advop.cats.resources.SyncSetting;
import jp.co.velralio.advop.serverinstallui.ServerStandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import stubs.platform.NatEthernetService;

/** Job 31: the device's sync setting kept for the service mode, and the panel's NAT state pushed to the device. */
@RunWith(RobolectricTestRunner.class)
public class NatAndSyncSettingTest {

    /**
     * Used both as a broadcast action and as the ACTION extra when onStart is called directly.
     */
    private static final String ETHERNET_SETTINGS_CHANGED = "android.intent.action.ACTION_ETHERNET_SETTINGS_CHANGED";

    /**
     * A helper per test; whatever it sets up is undone by cleanUp in tearDown.
     */
    private final DeviceJobTestSupport device = new DeviceJobTestSupport();

    @Before
    public void setUp() {
        // Clears profile state left by an earlier test; tearDown resets it again.
        CatsProfile.reset();
    }

    @After
    public void tearDown() {
        device.cleanUp();
        CatsProfile.reset();
    }

    /** The firmware-update bar of the sync setting ("1" bars firmware and LUI updates); none leaves it. */
    @Test
    public void syncSettingWritesTheUpdateBarToTheServiceModeFile() throws Exception {
        // Both are prepared through the helper before any broadcast; the asserts then read the
        // file the receiver writes.
        device.folder(ServerStandIns.DEVICE_ROOT);
        device.claim(SERVICE_MODE_INFO_FILE);
        // Only the first SyncSetting value varies across the three sends. A nonzero 2 is written
        // as "1\n" (updates barred), and 0 is written as "0\n".
        app().sendBroadcast(resource("SyncSetting", new SyncSetting(2, 5)));
        // Lets the receiver handle the broadcast before the file is read.
        idle();
        assertEquals("1\n", read(SERVICE_MODE_INFO_FILE));

        app().sendBroadcast(resource("SyncSetting", new SyncSetting(0, 5)));
        idle();
        assertEquals("0\n", read(SERVICE_MODE_INFO_FILE));

        // A null first value leaves the file unchanged, so the read still shows the "0\n" from the
        // previous send.
        app().sendBroadcast(resource("SyncSetting", new SyncSetting(null, 5)));
        idle();
        assertEquals("0\n", read(SERVICE_MODE_INFO_FILE));
    }

    /** The device's NAT notice, then an ethernet change: each time the panel's NAT state goes to the device. */
    @Test
    public void natStateIsPushedToTheDevice() {
        // Must be set before the broadcast; the service reads the NAT state from it when it runs.
        shadowOf(app()).setSystemService("ethernet", new NatEthernetService(2));
        // Value 0 starts the service; the last test shows that NatSetting(1) starts nothing.
        app().sendBroadcast(resource("NatSetting", new NatSetting(0)));
        idle();
        Intent start = nextStartedService(NatSettingService.class);
        assertEquals(DeviceJobTestSupport.DID_CHANGE_RESOURCE + "NatSetting", start.getStringExtra("ACTION"));
        // Robolectric only records a started service, so the test builds it from the captured
        // intent and runs start id 1 itself.
        ServiceController<NatSettingService> service =
                Robolectric.buildService(NatSettingService.class, start).create().startCommand(0, 1);
        // Waits for the call instead of asserting at once, because the setting may not be done yet
        // when startCommand returns.
        waitForCall("doNatSetting(1)");

        // Swapped before the change broadcast so the second push carries the new state.
        shadowOf(app()).setSystemService("ethernet", new NatEthernetService(1));
        app().sendBroadcast(new Intent(ETHERNET_SETTINGS_CHANGED));
        idle();
        // Reuses the same controller with start id 2, so one service instance handles both starts.
        service.withIntent(nextStartedService(NatSettingService.class)).startCommand(0, 2);
        waitForCall("doNatSetting(0)");
        // Exactly one call per push; neither start produced an extra call.
        assertEquals(2, calls("doNatSetting(").size());
    }

    /** A NAT state that never becomes known: the start returns after its polls and sets nothing. */
    @Test
    public void anUnknownNatStateEndsThePollsAndSetsNothing() throws Exception {
        shadowOf(app()).setSystemService("ethernet", new NatEthernetService(0));
        // Built without a start command; onStart is then called by hand with the ethernet-change
        // action.
        NatSettingService service = Robolectric.buildService(NatSettingService.class).create().get();
        // onStart runs on a thread of its own here, so that a start that never returns fails the case
        Thread start = new Thread(() -> service.onStart(new Intent().putExtra("ACTION", ETHERNET_SETTINGS_CHANGED), 1));
        start.setDaemon(true);
        start.start();
        // The 30 s join bounds the polling. If the thread is still alive afterwards, the start
        // never returned.
        start.join(30000);
        assertFalse(start.isAlive());
        // Gives any late doNatSetting call time to show up before the list is checked.
        Thread.sleep(4000);
        assertTrue(calls("doNatSetting(").isEmpty());
    }

    @Test
    public void natNoticeWithoutSettingStartsNothing() {
        // NatSetting(1) is broadcast without a prior NAT state, and no service start is recorded.
        app().sendBroadcast(resource("NatSetting", new NatSetting(1)));
        idle();
        assertNull(shadowOf(app()).getNextStartedService());
    }
}
