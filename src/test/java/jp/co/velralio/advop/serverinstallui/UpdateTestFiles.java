package jp.co.velralio.advop.serverinstallui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import jp.co.velralio.advop.cats.CatsProfile;
import jp.co.velralio.advop.cats.resources.Sysconfig;
import jp.co.velralio.advop.installer.SystemConfiguration;
import jp.co.velralio.advop.langinstaller.LanguagePack;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfo;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfoDocument;
import stubs.platform.PlatformPrograms;
import stubs.platform.TestApks;
import stubs.server.ComponentServer;

/**
 * Test helper for the update jobs: component zips (APKs made by TestApks plus a minimal .dalp)
 * served by ComponentServer, AppInfo.xml entries written through the app's own document class,
 * the screens a test opens, and removal of the device files a run created.
 */
final class UpdateTestFiles {

    static final String APP_INFO_XML = ServerStandIns.DEVICE_DATA + "/installer/cheetah/AppInfo.xml";
    /** The app's data folder on the device; both download paths (inst_srv, cheetah) lie under it. */
    private static final File DEVICE_DATA_DIR = new File("/data/data/jp.co.velralio.advop.installer");
    /** The vendor folder holding AppInfo.xml and the DALP copies. */
    private static final File VENDOR_DATA_DIR = new File(ServerStandIns.DEVICE_DATA);

    private final List<String[]> entries = new ArrayList<String[]>();
    private final boolean appInfoExisted = new File(APP_INFO_XML).exists();
    private final boolean updateFlagExisted = new File(LanguagePack.APPLICATION_UPDATE_FLAG_FILE).exists();
    private final boolean dataDirExisted = DEVICE_DATA_DIR.exists();
    private final boolean vendorDirExisted = VENDOR_DATA_DIR.exists();
    private final File work;
    /** The screens a test opened, closed by {@link #delete()} so that none of their receivers outlives it. */
    private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

    UpdateTestFiles() throws IOException {
        work = Files.createTempDirectory("update-apks").toFile();
    }

    /**
     * The set-up of the update screens' tests: the device API and platform stand-ins, ComponentServer,
     * the bound ControllerRequestService and 4 GB free on the device's data partition.
     */
    static UpdateTestFiles withServer() throws Exception {
        CatsProfile.reset();
        PlatformPrograms.start(RuntimeEnvironment.getApplication());
        ServerStandIns.start();
        ServerStandIns.serveControllerRequestService();
        UpdateTestFiles files = new UpdateTestFiles();
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 1000000, 1000000);
        return files;
    }

    /** The tear-down of {@link #withServer()}. */
    void finishWithServer() throws Exception {
        delete();
        ServerStandIns.stop();
        PlatformPrograms.stop();
    }

    /** Starts the screen with the intent, which must reach it through the manifest. */
    <T extends Activity> T open(Class<T> screen, Intent intent) {
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(screen.getName(), target.activityInfo.name);
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        screens.add(controller);
        return controller.setup().get();
    }

    /**
     * Puts a component on the server: a zip of one APK per package (versionName
     * "&lt;piecemark&gt;_&lt;version&gt;") and a .dalp, listed in catalogue.tsv at that version.
     */
    void serveComponent(String productId, String title, String version, Map<String, String> metaData,
            String... packageNames) throws Exception {
        File zip = new File(ComponentServer.folder(), productId + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            int code = 1;
            for (String packageName : packageNames) {
                File apk = TestApks.build(new File(work, productId), packageName, code++, "D" + productId + "_" + version,
                        metaData);
                out.putNextEntry(new ZipEntry(packageName + ".apk"));
                out.write(Files.readAllBytes(apk.toPath()));
                out.closeEntry();
            }
            out.putNextEntry(new ZipEntry(productId + ".dalp"));
            out.write(dalp(productId, title, version).getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        catalogue(productId, version, zip.getName(), title);
    }

    /** Builds one of the component's APKs as serveComponent does, with other meta-data. */
    File apk(String productId, String packageName, String version, Map<String, String> metaData) throws Exception {
        return TestApks.build(new File(work, "rebuilt"), packageName, 1, "D" + productId + "_" + version, metaData);
    }

    /** Lists a component in catalogue.tsv whose file is not on the server (its download gets 404). */
    void catalogue(String productId, String version, String fileName, String title) throws IOException {
        String line = productId + "\t" + version + "\tTYPEJ_APPLICATION\t" + fileName + "\t" + title + "\n";
        Files.write(new File(ComponentServer.folder(), "catalogue.tsv").toPath(), line.getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** The smallest .dalp that DALPInfoUtil reads: product id, apk_app_info and one information. */
    static String dalp(String productId, String title, String version) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<dalp>"
                + "<product-id>" + productId + "</product-id>"
                + "<apk_app_info><need_activate>false</need_activate><module_id></module_id></apk_app_info>"
                + "<information><title>" + title + "</title><application-ver>" + version + "</application-ver></information>"
                + "</dalp>";
    }

    /**
     * Writes an installed app to AppInfo.xml. With one package the entry is that app; with several
     * the parent has no package and one child per package.
     */
    CheetahApplicationInfo installedApp(String productId, String name, String version, String... packageNames)
            throws Exception {
        CheetahApplicationInfo parent = new CheetahApplicationInfo(name, version, "D" + productId, "TYPEJ_APPLICATION",
                productId, "", ApplicationInfoActivateState.DEACTIVATED, packageNames.length == 1 ? packageNames[0] : "",
                false, "");
        if (packageNames.length > 1) {
            List<CheetahApplicationInfo> children = new ArrayList<CheetahApplicationInfo>();
            for (String packageName : packageNames) {
                children.add(new CheetahApplicationInfo(packageName, version, "D" + productId, "TYPEJ_APPLICATION",
                        productId, "", ApplicationInfoActivateState.DEACTIVATED, packageName, false, ""));
            }
            parent.setApplicationInfoList(children);
        }
        new CheetahApplicationInfoDocument(null).addCheetahApplicationInfo(parent);
        entries.add(new String[] {productId, packageNames[0]});
        return parent;
    }

    /** The machine type that the monitor service reports (1: print-only, LP), as the app reads it. */
    static void machineType(int type) {
        Application application = RuntimeEnvironment.getApplication();
        Intent sysconfig = new Intent("jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.Sysconfig")
                .putExtra("RESOURCE_OBJECT", new Sysconfig(type, 0, 1));
        application.sendStickyBroadcast(sysconfig);
        SystemConfiguration.getInstance().initSysConfig(application);
        application.removeStickyBroadcast(sysconfig);
    }

    static CheetahApplicationInfo readApp(String productId) throws Exception {
        return new CheetahApplicationInfoDocument(null).getCheetahApplicationInfo(productId);
    }

    /** Closes the screens, then removes what the run created: its AppInfo.xml entries, flag and download files, the APKs. */
    void delete() throws Exception {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        CheetahApplicationInfoDocument document = new CheetahApplicationInfoDocument(null);
        for (String[] entry : entries) {
            if (document.getCheetahApplicationInfo(entry[0]) != null) {
                document.removeCheetahApplicationInfo(entry[0], entry[1]);
            }
        }
        if (!appInfoExisted && document.readCheetahApplicationInfo().isEmpty()) {
            document.deleteCheetahApplicationInfoFile();
        }
        if (!updateFlagExisted) {
            new File(LanguagePack.APPLICATION_UPDATE_FLAG_FILE).delete();
        }
        if (!dataDirExisted) {
            ServerStandIns.deleteRecursively(DEVICE_DATA_DIR);
        }
        if (!vendorDirExisted && !new File(APP_INFO_XML).exists()) {
            ServerStandIns.deleteRecursively(VENDOR_DATA_DIR);
        }
        ServerStandIns.deleteRecursively(work);
    }
}
