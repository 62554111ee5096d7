/*
 * Gathers the device firmware version and the versions of installed, non-system apps that have an
 * entry in the Cheetah application info document. It turns them into a CSV table and sends that
 * through CatsClient. onHandleIntent runs getCheetahInfoReference, then createCSV, then the notify
 * call; getCheetahInfoReference can also be called on its own with any PackageManager. The
 * firmware row is added first, and the sort ranks its module name ahead of all others. Each app
 * row carries a module ID, module name, piece mark, version and activation state code, and the
 * list is cut to MAX_APP_NUM rows.
 */
package jp.co.velralio.advop.installer;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.velralio.mdm.common.sdk.activation.ISdkActivationLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import jp.co.velralio.advop.cats.CatsClient;
import jp.co.velralio.advop.serverinstallui.ServerInstallLogger;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfo;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfoDocument;
import jp.sf.orangesignal.csv.CsvConfig;
import jp.sf.orangesignal.csv.CsvWriter;
import jp.sf.orangesignal.csv.handlers.CsvEntityListHandler;

public class CheetahInfoReferenceService extends IntentService {

    private static final String TAG = "Inst:ChInfoRefSrv";

    // prefix for the module ID built from the product ID when no module ID is defined
    public static final String MODULE_ID_PREFIX = "M_";
    /**
     * Upper bound on rows kept in the list, firmware row included; extra rows are dropped from the
     * end after sorting.
     */
    private static final int MAX_APP_NUM = 128;
    /**
     * Module IDs and module names longer than this are cut to their first 15 characters.
     */
    private static final int MAX_MODULE_ID_SIZE = 15;
    /**
     * Holds the list built by the last onHandleIntent run; it is replaced on each intent.
     */
    List<CheetahInfo> cheetahInfoReference = null;

    public CheetahInfoReferenceService() {
        super("CheetahInfoReferenceService");
    }

    public CheetahInfoReferenceService(String name) {
        super(name);
    }

    /**
     * Runs on the IntentService worker thread. The list size is sent together with the CSV text,
     * so the count includes the firmware row as well as the app rows.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "onHandleIntent");

        PackageManager pm = getPackageManager();
        cheetahInfoReference = getCheetahInfoReference(pm);
        String data = createCSV(cheetahInfoReference);
        Log.d(TAG, data);
        final int TIME_OUT = 30000;
        CatsClient catsClient = new CatsClient(TIME_OUT);

        int MAX_RETRY = 2;
        // At most two attempts: a successful call breaks out, while a timeout or other IOException
        // is logged and the next pass retries. After the second failure the data is dropped, with
        // only a log entry.
        for (int i = 1; i <= MAX_RETRY; i++) {
            Log.i(TAG, "Notify to cats(" + i + ") : CheetahFirmVersionList");
            try {
                catsClient.notifyCheetahFirmVersionList(cheetahInfoReference.size(), 0, data);
                break;
            } catch (SocketTimeoutException e) {
                Log.e(TAG, "Can't notify to cats(time out) : CheetahFirmVersionList", e);
            } catch (IOException e) {
                Log.e(TAG, "Can't notify to cats : CheetahFirmVersionList", e);
            }
        }
    }

    /**
     * Serializes each CheetahInfo as one CSV record through CsvEntityListHandler, using comma
     * separators, a double quote as both quote and escape character, and \n line ends. On a write
     * error the text produced so far is still returned.
     */
    private String createCSV(List<CheetahInfo> list) {
        Log.i(TAG, "create CSV");

        String data = null;
        CsvConfig cfg = new CsvConfig(',', '"', '"');
        cfg.setLineSeparator("\n");

        OutputStream out = new ByteArrayOutputStream();
        CsvWriter writer = new CsvWriter(new PrintWriter(out), cfg);
        try {

            CsvEntityListHandler<CheetahInfo> handler = new CsvEntityListHandler<>(CheetahInfo.class);
            handler.save(list, writer);
        } catch (IOException e) {
            Log.e(TAG, "<IOException>", e);
        } finally {
            try {
                // Closing the writer flushes the PrintWriter into the byte stream, so it must
                // happen before out is read; reading earlier could return partial text.
                writer.close();
            } catch (IOException e) {
                Log.e(TAG, "<IOException>", e);
            }
        }

        // toString decodes the bytes with the platform default charset.
        data = out.toString();
        try {
            out.close();
        } catch (IOException e) {
            Log.e(TAG, "<IOException>", e);
        }

        return data;
    }

    /**
     * Builds the reference list: the firmware row first, then one row per installed package that
     * passes the system-app filter, has an entry in the application info document and ends up with
     * a non-empty piece mark. If the document cannot be read, only the firmware row is returned,
     * without sorting or trimming.
     */
    public static List<CheetahInfo> getCheetahInfoReference(PackageManager pm) {
        List<CheetahInfo> cheetahInfoReference = new ArrayList<CheetahInfo>();
        cheetahInfoReference.add(getFirmwareInfo());

        // get cheetah applications information
        ISdkActivationLogger logger = new ServerInstallLogger();
        HashMap<String, CheetahApplicationInfo> installedAppInfoMap = null;
        CheetahApplicationInfoDocument appInfoDoc = new CheetahApplicationInfoDocument(logger);
        try {
            installedAppInfoMap = appInfoDoc.readCheetahApplicationInfo();
        } catch (IOException e) {
            Log.e(TAG, "<IOException>", e);
        } catch (Exception e) {
            Log.e(TAG, "<Exception>", e);
        }

        if (installedAppInfoMap != null) {
            CheetahApplicationInfo[] infoArray = new CheetahApplicationInfo[installedAppInfoMap.size()];
            // Flattened into an array for the linear search in getCheetahApplicationInfo.
            installedAppInfoMap.values().toArray(infoArray);

            // get applicaitions information(packages) installed
            List<PackageInfo> packages = pm.getInstalledPackages(0);
            if (packages != null) {
                for (PackageInfo item : packages) {
                    CheetahInfo cheetahInfo = new CheetahInfo();
                    if (item != null) {
                        // A system app is skipped unless it is also flagged as an updated system
                        // app; apps without the system flag always pass.
                        int isSystemApp = item.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM;
                        int isUpdatedApp = item.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;

                        // Excluding system-apps
                        if (isSystemApp != 0) {
                            // Excluding updated system-apps
                            if ((isUpdatedApp > 0) == false)
                                continue;
                        }

                        cheetahInfo.setPackageName(item.packageName);
                        //It is possible for packageInfo that has no valid versionName
                        //-> build necessary info for CheetahInfo even without packageInfo
                        String tmp = item.versionName;
                        if (tmp == null) {
                            tmp = "";
                        }

                        //to check delimiter by last one, versionName which has only id and version information exists, but does not exist viceversa
                        int lastIndex = tmp.lastIndexOf("_");
                        String tmp_id = "";
                        String tmp_version = tmp;

                        // The string is split at the last underscore, so versionName "AB_CD_1.2"
                        // gives piece mark "AB_CD" and version "1.2". With no underscore, or with
                        // only one at index 0 such as "_1.2", the whole string stays the version
                        // and the piece mark is empty.
                        if (lastIndex > 0) {
                            tmp_id = tmp.substring(0, lastIndex);
                            tmp_version = tmp.substring(lastIndex + 1);
                        }
                        cheetahInfo.setVersion(tmp_version);
                        cheetahInfo.setPieceMark(tmp_id);

                        // Packages with no entry in the document get no row at all.
                        CheetahApplicationInfo appInfo = getCheetahApplicationInfo(infoArray, item);
                        if (appInfo != null) {
                            String moduleID = "";
                            if (appInfo.getModuleID() != null && appInfo.getModuleID().length() != 0) {
                                moduleID = appInfo.getModuleID();
                            } else {
                                moduleID = MODULE_ID_PREFIX + appInfo.getProductID();// If ModuleID is undefined, product id plus prefix will be set to it.
                            }
                            // Example: an empty module ID with product ID "ABCDEFGHIJKLMN" gives
                            // "M_ABCDEFGHIJKLMN" (16 characters), stored as "M_ABCDEFGHIJKLM". The
                            // module name receives the same value and later serves as the sort
                            // key.
                            cheetahInfo.setModuleID(moduleID.length() > MAX_MODULE_ID_SIZE ? moduleID.substring(0,MAX_MODULE_ID_SIZE) : moduleID);
                            // Initialize with moduleID.
                            cheetahInfo.setModuleName(moduleID.length() > MAX_MODULE_ID_SIZE ? moduleID.substring(0,MAX_MODULE_ID_SIZE) : moduleID);

                            // If versionName gave no PieceMark, the product ID will be used to set PieceMark.
                            if (cheetahInfo.getPieceMark().equals(""))
                                cheetahInfo.setPieceMark(appInfo.getProductID());

                            // Without the requirement for activation, set it to unknown.
                            if (appInfo.isNeedActivate()) {
                                // State codes: "1" for activated, "0" for any other activation
                                // state, and "2" when activation is not required, the same code
                                // the firmware row uses.
                                switch (appInfo.getActivationState()) {
                                    case ACTIVATED:
                                        cheetahInfo.setState("1");
                                        break;
                                    default:
                                        cheetahInfo.setState("0");
                                        break;
                                }
                            } else {
                                cheetahInfo.setState("2");
                            }

                            // Apps without any data for PieceMark are not added to the reference data list.
                            if (!cheetahInfo.getPieceMark().equals(""))
                                cheetahInfoReference.add(cheetahInfo);
                        }
                    } else {
                        Log.i(TAG, "packageInfo is null");
                    }
                }
            }
            // sort as Module name criteria.
            sortList(cheetahInfoReference);
            // keep at most MAX_APP_NUM entries.
            while (cheetahInfoReference.size() > MAX_APP_NUM) {
                // Removing from the end drops the entries that sort last by module name, and the
                // firmware row stays because it sorts first.
                cheetahInfoReference.remove(cheetahInfoReference.size() - 1);
            }
        }

        return cheetahInfoReference;
    }

    /**
     * Returns the first array entry whose package name equals the package's name, or null when
     * none does.
     */
    private static CheetahApplicationInfo getCheetahApplicationInfo(
            final CheetahApplicationInfo[] appInfoArray, PackageInfo packageInfo) {
        CheetahApplicationInfo appInfo = null;
        for (int i = 0; i < appInfoArray.length; i++) {
            if (appInfoArray[i].getPackageName().equals(packageInfo.packageName)) {
                appInfo = appInfoArray[i];
                break;
            }
        }
        return appInfo;
    }

    private static CheetahInfo getFirmwareInfo() {
        CheetahInfo info = new CheetahInfo();
        // firmware piece mark and version are taken from the system build display string
        // ex: CDD2_K_2.1.2 -> CDD2_K ,2.1.2
        String firmwareVersionInfo = android.os.Build.DISPLAY;
        // The index must be above 0, so a display string with no underscore, or with only a
        // leading one, is kept whole as the version.
        int firmwareLastIndex = firmwareVersionInfo.lastIndexOf("_");
        //because piecemark and version is needed
        if (firmwareLastIndex > 0) {
            info.setPieceMark(firmwareVersionInfo.substring(0, firmwareLastIndex));
            info.setVersion(firmwareVersionInfo.substring(firmwareLastIndex + 1));
        } else {
            info.setPieceMark("");
            info.setVersion(firmwareVersionInfo);
        }
        // sortList checks for this fixed module name to put the firmware row first.
        info.setModuleName("M2a_System");
        info.setModuleID("M2a_System");
        info.setState("2"); // no needs activation for system software.
        return info;
    }

    /**
     * Sorts in place and returns the same list. The firmware row compares lower than every other
     * row. Other names are ordered case-insensitively, so "abc" and "ABC" compare as equal and "b"
     * follows "A".
     */
    private static List<CheetahInfo> sortList(List<CheetahInfo> info) {
        Collections.sort(info, new Comparator<CheetahInfo>() {
            @Override
            public int compare(CheetahInfo lhs, CheetahInfo rhs) {
                String namelhs = lhs.getModuleName();
                String namerhs = rhs.getModuleName();

                if (namelhs.equals("M2a_System"))
                    return -1;
                if (namerhs.equals("M2a_System"))
                    return 1;

                // Uppercase also considered here along with alphabetical sort.
                return namelhs.compareToIgnoreCase(namerhs);
            }
        });
        return info;
    }
}
