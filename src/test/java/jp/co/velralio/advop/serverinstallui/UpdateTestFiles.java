package jp.co.velralio.advop.serverinstallui;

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

import jp.co.velralio.advop.langinstaller.LanguagePack;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfo;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfoDocument;
import stubs.platform.TestApks;
import stubs.server.ComponentServer;

/**
 * Test helper for the update jobs: component zips (APKs made by TestApks plus a minimal .dalp)
 * served by ComponentServer, AppInfo.xml entries written through the app's own document class,
 * and removal of the device files a run created.
 */
final class UpdateTestFiles {

    static final String APP_INFO_XML = "/data/ricoh/installer/cheetah/AppInfo.xml";
    /** The app's data folder on the device; both download paths (inst_srv, cheetah) lie under it. */
    private static final File DEVICE_DATA_DIR = new File("/data/data/jp.co.velralio.advop.installer");
    /** The vendor folder holding AppInfo.xml and the DALP copies. */
    private static final File VENDOR_DATA_DIR = new File("/data/ricoh");

    private final List<String[]> entries = new ArrayList<String[]>();
    private final boolean appInfoExisted = new File(APP_INFO_XML).exists();
    private final boolean updateFlagExisted = new File(LanguagePack.APPLICATION_UPDATE_FLAG_FILE).exists();
    private final boolean dataDirExisted = DEVICE_DATA_DIR.exists();
    private final boolean vendorDirExisted = VENDOR_DATA_DIR.exists();
    private final File work;

    UpdateTestFiles() throws IOException {
        work = Files.createTempDirectory("update-apks").toFile();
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

    static CheetahApplicationInfo readApp(String productId) throws Exception {
        return new CheetahApplicationInfoDocument(null).getCheetahApplicationInfo(productId);
    }

    /** Removes what the run created: its AppInfo.xml entries, flag and download files, the APKs. */
    void delete() throws Exception {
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
            deleteRecursively(DEVICE_DATA_DIR);
        }
        if (!vendorDirExisted && !new File(APP_INFO_XML).exists()) {
            deleteRecursively(VENDOR_DATA_DIR);
        }
        deleteRecursively(work);
    }

    static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}
