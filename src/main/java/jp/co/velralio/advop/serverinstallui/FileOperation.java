/*
 * Builds lists of version records, each a map keyed APP_NAME, ID and APP_VER, and moves them
 * between text, XML files and the package manager. getInstalledApps assembles a Firmware record
 * from the build display string, an optional Keymicon record from a sysfs file, and one record per
 * non-system or updated system package, with MODULE_ID looked up in the CheetahApplicationInfo
 * document, then sorts them. writeToXML serializes such a list and readXML parses it back, though
 * MODULE_ID is not written and so is not restored. The remaining methods create, list by
 * extension, append to and delete files.
 */
package jp.co.velralio.advop.serverinstallui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.util.Xml;

import com.velralio.mdm.common.sdk.activation.ISdkActivationLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfo;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfoDocument;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * @brief Utility class for some file operations
 */
public class FileOperation {
    /**
     * Log tag shared by every method here; readXML also logs under its own literal tags.
     */
    private static final String TAG = "Inst:Srv:FileOpe";

    /**
     * Map key under which getInstalledApps stores each record's module ID; it is never written by
     * writeToXML.
     */
    public static final String TAG_MODULE_ID = "MODULE_ID";
    /**
     * Prefixed to the product ID when a matched application entry has no module ID of its own.
     */
    public static final String MODULE_ID_PREFIX = "M_";
    /**
     * Module IDs longer than this are cut to their first 15 characters, so "M_" plus a
     * 14-character product ID (16 characters) loses its last character.
     */
    private static final int MAX_MODULE_ID_SIZE = 15;
    /**
     * The first line of this file is expected to hold a hex version beginning with "0x"; a missing
     * file only drops the Keymicon record.
     */
    private static final String FW_VERSION_FILEPATH
            = "/sys/devices/platform/mfppanel_power/fw_version";
    /**
     * Used both as the APP_NAME of the synthetic records and by sortList to pin them to the top,
     * so an installed app whose label equals one of these strings is pinned as well.
     */
    private static final String FIRMWARE_VERSION = "Firmware";
    private static final String KEYMYCOM_VERSION = "Keymicon";
    /**
     * DecimalFormat pattern that pads the minor version to at least two digits, so 5 formats as
     * "05" and 10 as "10".
     */
    private static final String KEY_MICON_DECIMAL = "00";

    /**
     * Appends rather than overwrites, because the stream is opened in append mode; the flush
     * followed by the descriptor sync pushes the text to storage before the method returns.
     */
    public void writeFile(File file, String info) throws IOException {
        Log.i(TAG, "writeFile:" + file.getPath());
        FileOutputStream fos = new FileOutputStream(file, true);
        OutputStreamWriter os = new OutputStreamWriter(fos);
        BufferedWriter bw = new BufferedWriter(os);
        Log.d(TAG, "write start");
        try {
            bw.write(info);
            bw.flush();
            fos.getFD().sync();
        } catch (IOException e) {
            // A failed write or sync is logged and then thrown to the caller.
            Log.i(TAG, "writeFile() throws IOException");
            throw e;
        } finally {
            fos.close();
            os.close();
            bw.close();
        }
        Log.i(TAG, "writeFile end");
    }

    /**
     * @brief Get file type
     * @param filename file name
     * @return file type.
     */
    public String getFileType(String filename) {
        // Taking the last dot gives "gz" for "a.tar.gz"; requiring position > 0 makes a
        // leading-dot name such as ".cfg" count as having no extension, and "name." yields the
        // empty string.
        int position = filename.lastIndexOf(".");
        String type = "";
        if (position > 0) {
            type = filename.substring(position + 1);
        }
        return type;
    }

    /**
     * Returns bare names whose extension equals fileType ignoring case, so "XML" matches "a.xml";
     * an empty fileType matches names without an extension, and a path that is not a readable
     * directory yields null from File.list.
     */
    public String[] getFilenames(File filedirect, final String fileType) {
        Log.i(TAG, "getFilenames:" + filedirect.getPath());
        String[] filenames = filedirect.list(new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                return (getFileType(filename)).equalsIgnoreCase(fileType);
            }
        });
        return filenames;
    }

    /**
     * Same filter as getFilenames but returns File objects; null when the path cannot be listed as
     * a directory.
     */
    public File[] getFiles(File filedirect, final String fileType) {
        Log.i(TAG, "getFiles:" + filedirect.getPath());
        File[] files = filedirect.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                return (getFileType(filename)).equalsIgnoreCase(fileType);
            }
        });
        return files;
    }

    /**
     * Ensures the directory tree and then an empty file exist; a failed mkdirs is only logged,
     * after which createNewFile throws IOException because the parent is missing.
     */
    public void creatFile(File filedirect, String filename) throws IOException {
        if (!filedirect.exists()) {
            Log.i(TAG, "direct not exists:" + filedirect.getPath());
            Boolean is = filedirect.mkdirs();
            if (!is) {
                Log.w(TAG,"mkdirs failed:" + filedirect.getPath());
            } else {
                Log.w(TAG,"mkdirs success:" + filedirect.getPath());
            }
        } else {
            Log.i(TAG, "direct is exists:" + filedirect.getPath());
        }

        // Builds the path with a literal "/" separator, matching deleteFile, so both address the
        // same file for the same arguments.
        File file = new File(filedirect.getPath() + "/" + filename);
        if (!file.exists()) {
            Log.i(TAG, "file not exists:" + file.getPath());
            Boolean is = file.createNewFile();
            // The single-argument setters change owner permissions only and run even when the file
            // was not created by this call.
            file.setWritable(true);
            file.setReadable(true);
            if (!is) {
                Log.w(TAG,"create file failed:" + file.getPath());
            } else {
                Log.w(TAG,"create file success:" + file.getPath());
            }
        } else {
            Log.i(TAG, "file is exists:" + file.getPath());
        }
    }

    /**
     * Renders each record as three CRLF-terminated lines plus a blank line; an absent key prints
     * as "null".
     */
    public String getStringFromList(List<Map<String, String>> apps) {
        Log.i(TAG, "getStringFromList");
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < apps.size(); i++) {
            String app_name = apps.get(i).get("APP_NAME");
            String id = apps.get(i).get("ID");
            String app_ver = apps.get(i).get("APP_VER");
            // For name "Mail", ID "A1", version "2.0" this yields
            // "applicationName:Mail\r\napplicationId:A1\r\napplicationVersion:2.0\r\n\r\n".
            sb.append("applicationName:" + app_name + "\r\napplicationId:" + id + "\r\napplicationVersion:" + app_ver);
            sb.append("\r\n\r\n");
        }
        return sb.toString();
    }

    /**
     * The whole document is built in memory first and written in one writeFile call, which
     * appends; writing to a file that already holds a document leaves two XML declarations in it.
     */
    public void writeToXML(File xmlFile, List<Map<String, String>> apps) throws IllegalArgumentException,
            IllegalStateException, IOException {
        Log.i(TAG, "writeToXML");
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        serializer.setOutput(writer);
        // Declares UTF-8 and standalone="yes"; readXML reads the file back with the same UTF-8
        // encoding.
        serializer.startDocument("utf-8", true);
        serializer.startTag("", "applications");
        for (Map<String, String> app : apps) {
            serializer.startTag("", "application");
            serializer.startTag("", "applicationName");
            serializer.text(app.get("APP_NAME"));
            serializer.endTag("", "applicationName");
            serializer.startTag("", "applicationId");
            serializer.text(app.get("ID"));
            serializer.endTag("", "applicationId");
            serializer.startTag("", "applicationVersion");
            serializer.text(app.get("APP_VER"));
            serializer.endTag("", "applicationVersion");
            serializer.endTag("", "application");
        }
        serializer.endTag("", "applications");
        serializer.endDocument();
        writeFile(xmlFile, writer.toString());
    }

    /**
     * Each application element becomes a HashMap filled from its applicationName, applicationId
     * and applicationVersion children, added to the list at the closing application tag; child
     * tags must sit inside an application element because the map is created only at its start
     * tag.
     */
    public List<Map<String, String>> readXML(File xmlFile) throws XmlPullParserException, IOException {
        Log.i(TAG, "readXML");
        List<Map<String, String>> apps = null;
        Map<String, String> app = null;
        String value;

        XmlPullParser xmlPullParser = Xml.newPullParser();
        FileInputStream input = new FileInputStream(xmlFile);
        xmlPullParser.setInput(input, "UTF-8");
        try {
            int eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    // The list exists only once START_DOCUMENT has been seen, which is the first
                    // event for a fresh parser.
                    apps = new ArrayList<Map<String, String>>();
                    break;
                case XmlPullParser.START_TAG:
                    if (xmlPullParser.getName().equals("applicationName")) {
                        // nextText consumes the text and leaves the parser on the matching end
                        // tag, so the following next() continues after the child element.
                        value = xmlPullParser.nextText();
                        app.put("APP_NAME", value);
                        Log.i("END_TAG", "applicationName:" + value);
                    } else if (xmlPullParser.getName().equals("applicationId")) {
                        value = xmlPullParser.nextText();
                        app.put("ID", value);
                        Log.i("END_TAG", "applicationId:" + value);
                    } else if (xmlPullParser.getName().equals("applicationVersion")) {
                        value = xmlPullParser.nextText();
                        app.put("APP_VER", value);
                        Log.i("END_TAG", "applicationVersion:" + value);
                    } else if (xmlPullParser.getName().equals("application")) {
                        app = new HashMap<String, String>();
                        Log.i("START_TAG", "application");
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (xmlPullParser.getName().equals("application")) {
                        Log.i("END_TAG", "application");
                        // The map is added by reference; a new map is allocated at the next
                        // application start tag, so earlier entries are not overwritten.
                        apps.add(app);
                    }
                    break;
                }
                eventType = xmlPullParser.next();
            }
        } finally {
            if (input != null) {
                input.close();
            }
        }
        Log.i(TAG, apps.toString());
        return apps;
    }

    /**
     * The list holds Firmware first, then Keymicon if its version could be parsed, then one record
     * per qualifying package, and sortList finally reorders it.
     */
    public List<Map<String, String>> getInstalledApps(Context context) {
        Log.i(TAG, "getInstalledApps");
        List<Map<String, String>> apps = new ArrayList<Map<String, String>>();
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);

        Map<String, String> temp;

        Map<String, String> firmware = new HashMap<>();
        Map<String, String> keyMycom = new HashMap<>();

        // firmware info: "<id>_<version>" taken from Build.DISPLAY
        String displayVersionInfo = Build.DISPLAY;
        String firmwareId;
        String firmwareVersion;
        // Splits at the last underscore: "ABC_X_1.02" gives ID "ABC_X" and version "1.02"; with no
        // underscore, or one only at index 0, the ID is empty and the whole string is the version.
        int firmwarePosition = displayVersionInfo.lastIndexOf("_");
        if (firmwarePosition > 0) {
            firmwareId = displayVersionInfo.substring(0, firmwarePosition);
            firmwareVersion = displayVersionInfo.substring(firmwarePosition + 1);
        } else {
            firmwareId = "";
            firmwareVersion = displayVersionInfo;
        }
        firmware.put("APP_NAME", FIRMWARE_VERSION);
        firmware.put("ID", firmwareId);
        firmware.put("APP_VER", firmwareVersion);
        // Unlike package records, the Firmware module ID is a fixed value rather than a document
        // lookup.
        firmware.put("MODULE_ID", "M2a_System");
        apps.add(firmware);

        // version info of key-my-com
        String key_mycon_version = null;
        File sysfs_v = new File(FW_VERSION_FILEPATH);

        FileReader fr = null;
        BufferedReader br = null;
        try {
            fr = new FileReader(sysfs_v);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (fr != null) {
            try {
                br = new BufferedReader(fr);
                key_mycon_version = br.readLine();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Closes both readers whatever happened above; a close failure is only printed.
        try {
            if (fr != null) {
                fr.close();
            }
            if (br != null) {
                br.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        Log.i(TAG, "key-my-com ver:" + key_mycon_version);

        boolean ret = false;
        if (key_mycon_version != null)
            ret = key_mycon_version.startsWith("0x");

        // Requires "0x" and at least two hex digits; the first digit after the prefix is the major
        // version and the rest the minor, both base 16. "0x1A" becomes "1.10", "0x105" becomes
        // "1.05", "0x1" is skipped, and non-hex digits throw NumberFormatException, which drops
        // the record.
        if ((key_mycon_version != null) && (key_mycon_version.length() >= 4) && ret) {
            key_mycon_version = key_mycon_version.substring(2);
            String keyMycomMajorVersion = key_mycon_version.substring(0, 1);
            String keyMycomMinorVersion = key_mycon_version.substring(1);
            DecimalFormat f = new DecimalFormat(KEY_MICON_DECIMAL);
            try {
                int majorVersion = Integer.parseInt(keyMycomMajorVersion, 16);
                int minorVersion = Integer.parseInt(keyMycomMinorVersion, 16);
                keyMycom.put("APP_NAME", KEYMYCOM_VERSION);
                keyMycom.put("ID", "");
                keyMycom.put("APP_VER",
                        new StringBuilder().append(majorVersion).append(".").append(f.format(minorVersion)).toString());
                keyMycom.put("MODULE_ID", "");
                apps.add(keyMycom);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        // version info of non-system and updated system apps
        if (packages != null) {
            for (int i = 0; i < packages.size(); i++) {
                PackageInfo packageInfo = packages.get(i);
                if (packageInfo != null) {
                    // Keeps packages without FLAG_SYSTEM, plus system packages that carry
                    // FLAG_UPDATED_SYSTEM_APP.
                    if (((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0)
                            || ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) > 0)) {
                        temp = new HashMap<String, String>();
                        String versionInfo = packageInfo.versionName;
                        String app_id;
                        String app_ver;
                        if (versionInfo != null) {
                            // versionName is split like Build.DISPLAY: "PRJ_3.1" gives ID "PRJ"
                            // and version "3.1"; a null versionName gives empty ID and version.
                            int position = versionInfo.lastIndexOf("_");
                            if (position > 0) {
                                app_id = versionInfo.substring(0, position);
                                app_ver = versionInfo.substring(position + 1);
                            } else {
                                app_id = "";
                                app_ver = versionInfo;
                            }
                        } else {
                            app_id = "";
                            app_ver = "";
                            Log.i(TAG, "versionInfo is null");
                        }
                        String app_name = packageInfo.applicationInfo.loadLabel(pm).toString();
                        temp.put("APP_NAME", app_name);
                        temp.put("ID", app_id);
                        temp.put("APP_VER", app_ver);
                        temp.put(TAG_MODULE_ID, "");

                        String appPkgName = packageInfo.packageName;
                        String moduleId = null;

                        // The CheetahApplicationInfo document is read anew for each qualifying
                        // package; any exception from reading or matching is caught below.
                        ISdkActivationLogger logger = new ServerInstallLogger();
                        CheetahApplicationInfo ret_cheetahAppInfo = null;
                        CheetahApplicationInfo tmp_cheetahAppInfo = null;
                        try {
                            CheetahApplicationInfoDocument xmlDocument = new CheetahApplicationInfoDocument(logger);
                            HashMap<String,CheetahApplicationInfo> appInfoHashMap = xmlDocument.readCheetahApplicationInfo();
                            List<CheetahApplicationInfo> appInfoChildList;
                            // An entry with a non-empty child list matches when any child has this
                            // package name; an entry without children matches on its own package
                            // name. The first match ends the search, and HashMap iteration order
                            // decides which entry wins if several match.
                            Iterator<CheetahApplicationInfo> tmp_cheetahAppInfo_i = appInfoHashMap.values().iterator();
                            while (tmp_cheetahAppInfo_i.hasNext()) {
                                tmp_cheetahAppInfo = tmp_cheetahAppInfo_i.next();
                                if ((appInfoChildList = tmp_cheetahAppInfo.getApplicationInfoList()) != null
                                        && appInfoChildList.size() > 0) {
                                    boolean serch_result = false;
                                    for (CheetahApplicationInfo appInfoChild : appInfoChildList) {
                                        if (appPkgName.equals(appInfoChild.getPackageName())) {
                                            serch_result = true;
                                            break;
                                        }
                                    }
                                    if (serch_result) {
                                        ret_cheetahAppInfo = tmp_cheetahAppInfo;
                                        break;
                                    }
                                } else {
                                    if (appPkgName.equals(tmp_cheetahAppInfo.getPackageName())) {
                                        ret_cheetahAppInfo = tmp_cheetahAppInfo;
                                        break;
                                    }
                                }
                            }
                            // Uses the entry's module ID, or "M_" plus its product ID when that is
                            // null or empty, then truncates to MAX_MODULE_ID_SIZE; product ID
                            // "ABCDEFGHIJKLMNOP" becomes "M_ABCDEFGHIJKLM".
                            if (ret_cheetahAppInfo != null) {
                                if (ret_cheetahAppInfo.getModuleID() == null
                                        || ret_cheetahAppInfo.getModuleID().length() == 0) {
                                    moduleId = MODULE_ID_PREFIX + ret_cheetahAppInfo.getProductID();
                                } else {
                                    moduleId = ret_cheetahAppInfo.getModuleID();
                                }
                                if (moduleId.length() > MAX_MODULE_ID_SIZE) {
                                    moduleId = moduleId.substring(0, MAX_MODULE_ID_SIZE);
                                }
                            }
                        } catch (Exception e) {
                            logger.error("<<Exception>>", e);
                        } finally {
                            // Runs whether or not lookup succeeded, replacing the empty string
                            // stored earlier; with no match or an exception the stored module ID
                            // is null.
                            temp.put(TAG_MODULE_ID, moduleId);
                        }

                        apps.add(temp);
                    }
                } else {
                    Log.i(TAG, "packageInfo is null");
                }
            }
        }
        // Sorts the list in place before returning it.
        sortList(apps);
        return apps;
    }

    /**
     * @brief Delete file
     * @param filedirect File directory
     * @param filename file name
     * @return Result of deletion
     */
    public boolean deleteFile(File filedirect, String filename) {
       // Returns true only when both arguments are non-null, the file exists and File.delete
       // succeeds; every other case returns false and is logged.
       boolean result = false;
        if((filedirect != null) && (filename != null)){
            String filepath = filedirect.getPath() + "/" + filename;
            File file = new File(filepath);
            if(file.exists()){
                result = file.delete();
                Log.i(TAG, "deleteFile:" + filepath + ",result:" + result);
            }
            else{
                Log.e(TAG, "deleteFile failed. file not exist. path:" + filepath);
            }
        }
        else{
            Log.e(TAG, "deleteFile failed. dir:" + filedirect + ", name:" + filename);
            result = false;
        }
        return result;
    }

    /**
     * @brief Sort apps list order by name
     * @param apps app list
     */
    private void sortList(List<Map<String, String>> apps) {
        // Firmware sorts before Keymicon, either of them before any other record, and the rest by
        // APP_NAME ignoring case; every map must carry a non-null APP_NAME or equals throws.
        Collections.sort(apps, new Comparator<Map<String, String>>() {
            public int compare(Map<String, String> map1, Map<String, String> map2) {
                String namelhs = map1.get("APP_NAME");
                String namerhs = map2.get("APP_NAME");
                if (namelhs.equals(FIRMWARE_VERSION) && namerhs.equals(KEYMYCOM_VERSION)) {
                    return -1;
                } else if (namelhs.equals(KEYMYCOM_VERSION) && namerhs.equals(FIRMWARE_VERSION)) {
                    return 1;
                } else if (namelhs.equals(FIRMWARE_VERSION) || namelhs.equals(KEYMYCOM_VERSION)) {
                    return -1;
                } else if (namerhs.equals(FIRMWARE_VERSION) || namerhs.equals(KEYMYCOM_VERSION)) {
                    return 1;
                } else {
                    return namelhs.compareToIgnoreCase(namerhs);
                }
            }
        });
    }
}
