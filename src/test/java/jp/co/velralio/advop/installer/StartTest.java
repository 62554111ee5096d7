package jp.co.velralio.advop.installer;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListAdapter;
import android.widget.ListView;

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

import jp.co.velralio.advop.cats.CatsProfile;
import jp.co.velralio.advop.serverinstallui.ServerStandIns;
import stubs.platform.PlatformPrograms;

/**
 * Starts the app as the printer's launcher does (the manifest's MAIN/LAUNCHER activity) with the
 * stand-ins running, and prints the menu it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        CatsProfile.reset();
        PlatformPrograms.start(RuntimeEnvironment.getApplication());
        ServerStandIns.rememberDeviceFiles();
        ServerStandIns.start();
    }

    @After
    public void tearDown() {
        PlatformPrograms.stop();
        ServerStandIns.stop();
        ServerStandIns.removeDeviceFiles();
    }

    @Test
    public void launcherShowsTheInstallMenu() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // setPackage limits resolution to this app, so the single match asserted is its own
        // launcher entry.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(launcher, 0);
        assertEquals(1, found.size());
        // The class is loaded by the name the manifest resolves to, so the test follows whichever
        // activity is marked as the launcher.
        Class<? extends Activity> start = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);

        // setup() drives the activity through creation up to resumed and visible, so the list is
        // filled before it is read.
        Activity menu = Robolectric.buildActivity(start, launcher).setup().get();

        ListAdapter items = ((ListView) menu.findViewById(R.id.listViewAction)).getAdapter();
        List<String> shown = new ArrayList<String>();
        System.out.println(menu.getTitle() + " (" + start.getName() + ")");
        // The adapter's items are Strings; each is kept for the comparison and printed numbered
        // from 1.
        for (int i = 0; i < items.getCount(); i++) {
            shown.add((String) items.getItem(i));
            System.out.println("  " + (i + 1) + ". " + items.getItem(i));
        }
        // Compared with the app's string resources rather than literals, so the check does not
        // depend on the locale.
        assertEquals(Arrays.asList(menu.getString(R.string.install_sdcard),
                menu.getString(R.string.inst_srv_title_inst_from_srv),
                menu.getString(R.string.inst_srv_title_activation),
                menu.getString(R.string.inst_srv_title_update),
                menu.getString(R.string.inst_srv_title_uninstall),
                menu.getString(R.string.inst_srv_title_connectcheck)), shown);
    }
}
