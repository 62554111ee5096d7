/*
 * Tests the service that reports the firmware version and the component apps' versions to the
 * device. setUp writes an AppInfo.xml with four entries, fakes Build.DISPLAY, installs five
 * packages and resets CatsProfile, which records device calls and can be given failures. tearDown
 * puts back the earlier AppInfo.xml or deletes it, and removes only the folders setUp had to
 * create. Each case broadcasts the version list request with a "request" value, takes the service
 * start it causes, runs that service and polls CatsProfile.calls.
 */
package jp.co.velralio.advop.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.velralio.advop.cats.CatsProfile;
import jp.co.velralio.advop.serverinstallui.ServerStandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CheetahInfoReferenceServiceTest {

    /**
     * This is an absolute device path; setUp keeps its earlier bytes so tearDown can restore them.
     */
    private static final File APP_INFO = new File(ServerStandIns.DEVICE_DATA + "/installer/cheetah/AppInfo.xml");
    private static final String VERSION_LIST_REQ = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.CheetahFirmVersionListReq";

    private Application application;
    private String display;
    private byte[] savedAppInfo;
    private final List<File> madeFolders = new ArrayList<File>();

    @Before
    public void setUp() throws Exception {
        application = RuntimeEnvironment.getApplication();
        CatsProfile.reset();
        display = Build.DISPLAY;
        // Read by the service as the firmware version; the value appears in the expected CSV as
        // CDD2_K and 2.1.2.
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", "CDD2_K_2.1.2");
        // Stays null when the file was absent, which tells tearDown to delete rather than restore
        // it.
        savedAppInfo = APP_INFO.exists() ? Files.readAllBytes(APP_INFO.toPath()) : null;
        // Collects the missing folders deepest first, so tearDown deletes children before parents;
        // File.delete leaves a folder that is not empty.
        for (File f = APP_INFO.getParentFile(); !f.exists(); f = f.getParentFile()) {
            madeFolders.add(f);
        }
        APP_INFO.getParentFile().mkdirs();
        // Only beta has a MODULE_ID; alpha's product id is 14 digits long.
        Files.write(APP_INFO.toPath(), ("<APP_INFO_ROOT>"
                + appInfo("12345678901234", "com.example.alpha", "", "ACTIVATED", true)
                + appInfo("22222222", "com.example.beta", "M_BETA", "DEACTIVATED", false)
                + appInfo("33333333", "com.example.delta", "", "DEACTIVATED", true)
                + appInfo("44444444", "com.example.system", "", "ACTIVATED", true)
                + "</APP_INFO_ROOT>").getBytes(StandardCharsets.UTF_8));
        install("com.example.alpha", "1.0", 0);
        install("com.example.beta", "BETA_2.0.1", 0);
        install("com.example.delta", "DELTA_0.9", 0);
        // Listed in AppInfo.xml but flagged as a system app.
        install("com.example.system", "SYS_1.0", ApplicationInfo.FLAG_SYSTEM);
        // installed but not one of the component apps
        install("com.example.gamma", "GAMMA_1.0", 0);
    }

    @After
    public void tearDown() throws Exception {
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", display);
        if (savedAppInfo != null) {
            Files.write(APP_INFO.toPath(), savedAppInfo);
        } else {
            APP_INFO.delete();
        }
        for (File folder : madeFolders) {
            folder.delete();
        }
    }

    @Test
    public void versionListRequestSendsTheCsvOfFirmwareAndComponentAppsToTheDevice() throws Exception {
        runStartedService(request(1));

        // Four rows: the firmware and alpha, delta and beta. The system-flagged package and gamma
        // are left out. Beta uses its MODULE_ID; the others get M_ plus the product id, which is
        // cut to 13 characters for alpha.
        assertEquals("notifyCheetahFirmVersionList(4, 0, "
                + "M2a_System,M2a_System,CDD2_K,2.1.2,2\n"
                + "M_1234567890123,M_1234567890123,12345678901234,1.0,1\n"
                + "M_33333333,M_33333333,DELTA,0.9,0\n"
                + "M_BETA,M_BETA,BETA,2.0.1,2\n)", CatsProfile.calls.get(0));
        // Exactly one call, so a success is not sent again.
        assertEquals(1, CatsProfile.calls.size());
    }

    @Test
    public void aFailedNotificationIsSentOnceMore() throws Exception {
        // With a failure registered for this call, runStartedService waits for two calls: the
        // first try and one more.
        CatsProfile.failures.put("notifyCheetahFirmVersionList", new IOException("not connected"));
        runStartedService(request(1));
        assertEquals(2, CatsProfile.calls.size());
    }

    @Test
    public void anotherRequestValueStartsNothing() {
        request(0);
        // A request value of 0 starts no service at all.
        assertNull(shadowOf(application).getNextStartedService());
    }

    /** The device's version list request, as the NatSettingReceiver gets it. */
    private Intent request(int request) {
        HashMap<String, Object> resource = new HashMap<String, Object>();
        resource.put("request", request);
        application.sendBroadcast(new Intent(VERSION_LIST_REQ).putExtra("RESOURCE_OBJECT", resource));
        // Runs the receiver, so any service start it makes is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(application).getNextStartedService();
    }

    /** Runs the started service until its device call is done (at most 10 s). */
    private void runStartedService(Intent started) throws Exception {
        assertEquals(CheetahInfoReferenceService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(CheetahInfoReferenceService.class, started).create().startCommand(0, 1);
        // Expects two calls when a failure is registered, the try plus one retry; otherwise one.
        int expected = CatsProfile.failures.isEmpty() ? 1 : 2;
        long end = System.currentTimeMillis() + 10000;
        // Polls every 20 ms for up to 10 s, because the device call happens off the test thread.
        while (CatsProfile.calls.size() < expected && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // time for a call too many to show
        Thread.sleep(100);
    }

    private void install(String packageName, String versionName, int flags) {
        PackageInfo info = ServerStandIns.packageInfo(packageName, versionName);
        // Flags are set before installing, so the package manager keeps the system flag.
        info.applicationInfo.flags = flags;
        shadowOf(application.getPackageManager()).installPackage(info);
    }

    private static String appInfo(String productId, String packageName, String moduleId, String state,
            boolean needActivate) {
        return "<APP_INFO PRODUCT_ID=\"" + productId + "\" PARENT=\"true\">"
                + "<NAME>" + packageName + "</NAME>"
                + "<ACTIVATION_STATE>" + state + "</ACTIVATION_STATE>"
                + "<IS_NEED_ACTIVATE>" + needActivate + "</IS_NEED_ACTIVATE>"
                + "<PACKAGE_NAME>" + packageName + "</PACKAGE_NAME>"
                + "<MODULE_ID>" + moduleId + "</MODULE_ID>"
                + "</APP_INFO>";
    }
}
