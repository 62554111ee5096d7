/*
 * Tests the service that builds a JSON list of the apps in the app info XML. An APPS_INFO
 * broadcast leads to a start of ApplicationInfoListService, which the test runs by hand. The
 * service writes the list to APP_LIST and the installer version to ZOO_VERSION, then answers with
 * an APPS_INFO_RESULT broadcast that carries a result code and the list's path. The list groups
 * apps by group ID and is rewritten only when it is stale. setUp tracks the device files and
 * records the replies; tearDown removes the files the test created.
 */
package jp.co.velralio.advop.serverinstallui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfo;
import jp.co.velralio.advop.serverinstallui.util.MetaDataUtils;

@RunWith(RobolectricTestRunner.class)
public class ApplicationInfoListServiceTest {

    private static final String APPS_INFO = "jp.co.velralio.advop.installer.APPS_INFO";
    private static final String APPS_INFO_RESULT = "jp.co.velralio.advop.installer.APPS_INFO_RESULT";

    /**
     * Holds replies in arrival order. request takes each one out, so the list is empty again
     * between requests.
     */
    private List<Intent> results;

    @Before
    public void setUp() throws Exception {
        AppInfoXml.trackDeviceFiles();
        results = AppInfoXml.record(APPS_INFO_RESULT);
    }

    @After
    public void tearDown() {
        AppInfoXml.removeCreated();
    }

    /** Sends the request as another app would, runs the started service and returns its reply. */
    private Intent request() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(APPS_INFO));
        // Robolectric records started services without running them, so the test takes the start
        // intent and creates the service and gives it start id 1 by hand.
        Intent started = AppInfoXml.nextStartOf(ApplicationInfoListService.class);
        Robolectric.buildService(ApplicationInfoListService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Each request must produce exactly one reply.
        assertEquals(1, results.size());
        return results.remove(0);
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    /** product_id → "from update" of every listed app, and the number of groups. */
    private static TreeMap<String, String> listed() throws Exception {
        // A TreeMap orders the product ids, so toString gives a fixed text such as "{11111111=…,
        // 22222222=…}" whatever the order in the file. A product id listed twice would keep only
        // its last value.
        TreeMap<String, String> apps = new TreeMap<String, String>();
        for (JsonElement group : JsonParser.parseString(read(AppInfoXml.APP_LIST)).getAsJsonArray()) {
            JsonArray products = group.getAsJsonObject().getAsJsonArray("products");
            for (JsonElement product : products) {
                JsonObject app = product.getAsJsonObject();
                // Each value is version, from and update joined by single spaces, e.g. "1.00
                // market allow".
                apps.put(app.get("product_id").getAsString(), app.get("version").getAsString() + " "
                        + app.get("from").getAsString() + " " + app.get("update").getAsString());
            }
        }
        return apps;
    }

    /**
     * Counts the top-level group objects in the list.
     */
    private static int groups() throws Exception {
        return JsonParser.parseString(read(AppInfoXml.APP_LIST)).getAsJsonArray().size();
    }

    /** Installs a package whose meta-data forbids or allows uninstalling it from the web tool. */
    private static void install(String packageName, boolean limitUninstall) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putBoolean(MetaDataUtils.LIMIT_UNINSTALL, limitUninstall);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void requestWritesTheListOfInstalledAppsAndAnswersItsPath() throws Exception {
        install("com.example.app", false);
        AppInfoXml.add(AppInfoXml.entry("12345678", "com.example.app", ApplicationInfoActivateState.ACTIVATED));

        Intent result = request();

        // 99 is a default that cannot pass, so a reply without a result extra fails.
        assertEquals(0, result.getIntExtra("result", 99));
        assertEquals(AppInfoXml.APP_LIST, result.getStringExtra("filepath"));
        assertEquals("{12345678=1.00 market allow}", listed().toString());
        // The service records the installer version next to the list. The rebuild test changes
        // this file to simulate a version change.
        assertEquals("1.0", read(AppInfoXml.ZOO_VERSION));
    }

    @Test
    public void membersOfAGroupShareOneEntryEachWithItsOwnOrigin() throws Exception {
        install("com.example.free", false);
        install("com.example.fixed", true);
        CheetahApplicationInfo free = AppInfoXml.entry("11111111", "com.example.free", ApplicationInfoActivateState.ACTIVATED);
        // Group IDs "G1" and "g1" differ only in case. Two groups for three apps means these two
        // are listed as one group.
        free.setGroupID("G1");
        CheetahApplicationInfo fixed = AppInfoXml.entry("22222222", "com.example.fixed", ApplicationInfoActivateState.ACTIVATED);
        fixed.setGroupID("g1");
        // This app both limits uninstalling in its meta-data and disallows updates, and it is the
        // one listed as "other prohibit".
        fixed.setUpdateAllowed(false);
        AppInfoXml.add(free);
        AppInfoXml.add(fixed);
        // This app is never installed in the package manager, yet it is still listed with "market
        // allow".
        AppInfoXml.add(AppInfoXml.entry("33333333", "com.example.alone", ApplicationInfoActivateState.ACTIVATED));

        request();

        assertEquals(2, groups());
        assertEquals("{11111111=1.00 market allow, 22222222=1.00 other prohibit, 33333333=1.00 market allow}",
                listed().toString());
    }

    @Test
    public void listIsRebuiltOnlyAfterAnAppInfoChangeOrAnInstallerVersionUp() throws Exception {
        AppInfoXml.add(AppInfoXml.entry("12345678", "com.example.app", ApplicationInfoActivateState.ACTIVATED));
        request();
        File list = new File(AppInfoXml.APP_LIST);

        // Overwrites the list by hand. The next request keeps "[]" and still answers 0, which
        // shows nothing is rebuilt while the app info and version are unchanged.
        Files.write(list.toPath(), "[]".getBytes(StandardCharsets.UTF_8));
        assertEquals(0, request().getIntExtra("result", 99));
        assertEquals("[]", read(AppInfoXml.APP_LIST));

        // An older recorded version forces a rebuild, which restores the real list and writes
        // "1.0" again.
        Files.write(new File(AppInfoXml.ZOO_VERSION).toPath(), "0.9".getBytes(StandardCharsets.UTF_8));
        request();
        assertEquals("{12345678=1.00 market allow}", listed().toString());
        assertEquals("1.0", read(AppInfoXml.ZOO_VERSION));

        AppInfoXml.add(AppInfoXml.entry("87654321", "com.example.new", ApplicationInfoActivateState.ACTIVATED));
        // Adding an entry deletes the list file, and that is what makes the next request rebuild
        // it.
        assertFalse(list.exists());
        request();
        assertTrue(listed().containsKey("87654321"));
    }
}
