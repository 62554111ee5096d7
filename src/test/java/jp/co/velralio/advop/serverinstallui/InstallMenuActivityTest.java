/*
 * Checks InstallMenuActivity's list of actions and the screen each one opens, both on a normal
 * machine and on one marked OEM, and runs the connection check against a running server and a
 * stopped one. items reads the labels from the list's adapter. click presses a label and returns
 * the intent the menu started. screen resolves that intent to the activity declared in the
 * manifest. setUp notes which device paths are missing, so that tearDown can delete only what the
 * test created, such as the OEM flag, and then stop the server.
 */
package jp.co.velralio.advop.serverinstallui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import jp.co.velralio.advop.cats.CatsProfile;
import jp.co.velralio.advop.installer.AppInitUninstallService;
import jp.co.velralio.advop.installer.R;

@RunWith(RobolectricTestRunner.class)
public class InstallMenuActivityTest {

    @Before
    public void setUp() {
        CatsProfile.reset();
        ServerStandIns.rememberDeviceFiles();
    }

    @After
    public void tearDown() {
        ServerStandIns.stop();
        ServerStandIns.removeDeviceFiles();
    }

    /** The menu's labels, in display order. */
    static List<String> items(Activity menu) {
        // The adapter's items are the label strings themselves, so the cast holds and the list
        // order is the display order.
        ListView list = (ListView) menu.findViewById(R.id.listViewAction);
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add((String) list.getAdapter().getItem(i));
        }
        return items;
    }

    private static Intent click(Activity menu, String label) {
        ListView list = (ListView) menu.findViewById(R.id.listViewAction);
        // The item is found by its label, not by position, so the same helper works for both the
        // full menu and the OEM menu. getNextStartedActivity consumes the intent, so each click
        // reads only its own.
        shadowOf(list).performItemClick(items(menu).indexOf(label));
        return shadowOf(menu).getNextStartedActivity();
    }

    /** The manifest component that the started intent reaches. */
    private static String screen(Activity menu, Intent started) {
        // A null result means no manifest activity answers the intent with MATCH_DEFAULT_ONLY, and
        // the assertion then names the intent.
        ResolveInfo target = menu.getPackageManager().resolveActivity(started, PackageManager.MATCH_DEFAULT_ONLY);
        assertNotNull("no screen for " + started, target);
        return target.activityInfo.name;
    }

    @Test
    public void listsItsItemsAndEachItemOpensItsScreen() {
        Activity menu = Robolectric.buildActivity(InstallMenuActivity.class).setup().get();

        // Six labels in this order on a normal machine. The connection check is last, and this
        // test does not click it because it opens no screen.
        assertEquals(Arrays.asList(menu.getString(R.string.install_sdcard),
                menu.getString(R.string.inst_srv_title_inst_from_srv),
                menu.getString(R.string.inst_srv_title_activation),
                menu.getString(R.string.inst_srv_title_update),
                menu.getString(R.string.inst_srv_title_uninstall),
                menu.getString(R.string.inst_srv_title_connectcheck)), items(menu));
        // The SD-card and uninstall targets are compared by class name strings, and each click is
        // resolved through the manifest.
        assertEquals("jp.co.velralio.advop.installer.AppViewInstaller",
                screen(menu, click(menu, menu.getString(R.string.install_sdcard))));
        assertEquals(AppViewInstaller.class.getName(),
                screen(menu, click(menu, menu.getString(R.string.inst_srv_title_inst_from_srv))));
        assertEquals(ActivationOrdeActivationActivity.class.getName(),
                screen(menu, click(menu, menu.getString(R.string.inst_srv_title_activation))));
        assertEquals(AppUpdateActivity.class.getName(),
                screen(menu, click(menu, menu.getString(R.string.inst_srv_title_update))));
        assertEquals("jp.co.velralio.advop.installer.AppUninstaller",
                screen(menu, click(menu, menu.getString(R.string.inst_srv_title_uninstall))));
    }

    @Test
    public void oemMachineKeepsOnlySdMarketAndUninstallAndMarketOpensTheMarketApp() throws Exception {
        // The market package must be installed so that the menu can start its MainActivity.
        PackageInfo market = new PackageInfo();
        market.packageName = "jp.co.velralio.isdk.appsite";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(market);
        File oemFlag = new File(AppInitUninstallService.OEM_FLAG_FILEPATH);
        // The flag's folders may not exist yet, so they are created first; removeDeviceFiles later
        // deletes any listed device path that setUp found missing.
        oemFlag.getParentFile().mkdirs();
        oemFlag.createNewFile();
        Activity menu = Robolectric.buildActivity(InstallMenuActivity.class).setup().get();

        // With the OEM flag present, the menu has three items and a market entry between SD card
        // and uninstall.
        assertEquals(Arrays.asList(menu.getString(R.string.install_sdcard),
                menu.getString(R.string.inst_srv_title_marketinstall),
                menu.getString(R.string.inst_srv_title_uninstall)), items(menu));
        Intent started = click(menu, menu.getString(R.string.inst_srv_title_marketinstall));
        // flattenToShortString writes the class as ".MainActivity" because it lies inside the
        // package.
        assertEquals("jp.co.velralio.isdk.appsite/.MainActivity", started.getComponent().flattenToShortString());
    }

    @Test
    public void connectionCheckAsksTheServerAndShowsSuccess() throws Exception {
        // The server must be running and named in the settings before the menu is built, because
        // the check reads the host from there.
        ServerStandIns.start();
        Activity menu = Robolectric.buildActivity(InstallMenuActivity.class).setup().get();

        click(menu, menu.getString(R.string.inst_srv_title_connectcheck));
        // The check answers with a toast, so waiting for any toast is enough before reading its
        // text.
        ServerStandIns.waitUntil(() -> ShadowToast.getLatestToast() != null);

        assertEquals(menu.getString(R.string.success_connect), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectionCheckWithTheServerStoppedShowsFailureWithItsCode() throws Exception {
        ServerStandIns.start();
        // start() writes the port into the settings and stop() then shuts the server down, so the
        // check should meet a refused connection.
        ServerStandIns.stop();
        Activity menu = Robolectric.buildActivity(InstallMenuActivity.class).setup().get();

        click(menu, menu.getString(R.string.inst_srv_title_connectcheck));
        ServerStandIns.waitUntil(() -> ShadowToast.getLatestToast() != null);

        // a refused connection is an IOException of the HTTP connector: SDKNetworkErrorOther (807)
        assertEquals(menu.getString(R.string.failed_connect) + " (101-807)", ShadowToast.getTextOfLatestToast());
    }
}
