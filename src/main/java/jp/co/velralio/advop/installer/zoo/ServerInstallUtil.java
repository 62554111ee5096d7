/*
 * Gathers static helpers for the installer: a check of a service-mode file that decides whether
 * the machine may be changed, a list of pending install requests kept as JSON in private shared
 * preferences, a launcher broadcast that adds an app icon, part-number extraction from a version
 * name, and recursive file deletion. The three preference methods are synchronized on the class. A
 * save reads the stored list, edits it and writes it back, and it cannot interleave with another
 * save, read or clear.
 */
package jp.co.velralio.advop.installer.zoo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfo;

/**
 * ServerInstallUtility Class.
 */
public class ServerInstallUtil {

    private static final String TAG = "Inst:Z:SrvInsUtl";

    private static final String DEF_VALUE = "";
    private static final String PREFERENCE_TAG = "tmpInstallInfo";
    private static final String PREFERENCE_KEY = "info";
    private static final String EXTRA_ADD_PACKAGE_NAME = "add_package_name";
    private static final String EXTRA_REQUEST_PACKAGE_NAME = "request_package_name";
    private static final String EXTRA_DISP_MESSAGE = "disp_message";
    private static final String INTENT_ACTION_INSTALL_APPLICATION_ICON = "com.android.launcher.action.INSTALL_APPLICATION_ICON";

    private static final String SERVICE_LOGIN_ENABLE_FILE_PATH = "/ricoh/service_mode_info.txt";

    /**
     * Return modifiability of local machine.<br>
     *
     * @return true:machine can be changed.<br>
     *         false:machine can't be changed.<br>
     */
    public static boolean isChangeAvailable() {

        // A missing or unreadable file leaves readLen at 0, which makes the result true below; at
        // most 20 characters are read, in a single call.
        File serviceLoginEnableFile = new File(SERVICE_LOGIN_ENABLE_FILE_PATH);

        char[] readBuf = new char[20];
        int readLen = 0;
        int off = 0;
        FileReader fileReader = null;
        if (serviceLoginEnableFile.exists()) {
            try {
                fileReader = new FileReader(serviceLoginEnableFile);
                readLen = fileReader.read(readBuf);
            } catch (FileNotFoundException e) {
                Log.e(TAG, "<FileNotFoundException>", e);
            } catch (IOException e) {
                Log.e(TAG, "<IOException>", e);
            } finally {
                if (fileReader != null) {
                    try {
                        fileReader.close();
                    } catch (IOException e) {
                        Log.getStackTraceString(e);
                    }
                }
            }
        }

        //　1の場合は変更不可
        boolean isChangeAvailable = false;
        // readLen <= off also covers the -1 that read returns for an empty file. Example: content
        // "1" gives readLen 1 and readBuf[0] '1', so the result is false; content "0", an empty
        // file or no file gives true.
        if (readLen <= off || readBuf[off] != '1') {
            isChangeAvailable = true;
        }
        Log.i(TAG, "ischangeAvailable:" + isChangeAvailable);
        return isChangeAvailable;
    }

    synchronized static void saveInstallRequestedInfo(
            Context context, InstallRequestedInfo info) {
        Log.d(TAG, "saveInstallRequestedInfo");
        // Reads the current list under the same class lock; the nested synchronized call works
        // because Java monitors are reentrant.
        List<InstallRequestedInfo> lists = getSavedInstallRequestedInfo(context);
        List<String> productId = info.getProductId();
        List<InstallRequestedInfo> removeList = new ArrayList<>();
        // Drops every saved request that shares at least one product ID with info, so no remaining
        // entry overlaps the new one. Example: saved [A{p1,p2}, B{p3}] plus new {p2,p4} removes A
        // and stores [B, new].
        for (InstallRequestedInfo list: lists) {
            List<String> pidList = list.getProductId();
            for (String pid: pidList) {
                if (productId.contains(pid)) {
                    Log.i(TAG, "pid is duplecated: " + pid);
                    removeList.add(list);
                    // One shared ID is enough to drop the entry, so the inner loop stops there.
                    break;
                }
            }
        }
        if (!removeList.isEmpty()) {
            lists.removeAll(removeList);
        }
        lists.add(info);

        Gson gson = new Gson();
        java.lang.reflect.Type type = new TypeToken<ArrayList<InstallRequestedInfo>>(){}.getType();
        String json = gson.toJson(lists, type);
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PREFERENCE_KEY, json);
        // apply updates the in-memory preferences at once and writes to disk asynchronously, so a
        // following getSavedInstallRequestedInfo already sees the new list.
        editor.apply();
    }

    synchronized static List<InstallRequestedInfo> getSavedInstallRequestedInfo(
            Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_TAG, Context.MODE_PRIVATE);
        String preInfo = pref.getString(PREFERENCE_KEY, DEF_VALUE);
        List<InstallRequestedInfo> lists;
        // An absent key yields DEF_VALUE, which gives a fresh mutable list that
        // saveInstallRequestedInfo can add to.
        if (DEF_VALUE.equals(preInfo)) {
            lists = new ArrayList<>();
        } else {
            Gson gson = new Gson();
            java.lang.reflect.Type type = new TypeToken<ArrayList<InstallRequestedInfo>>(){}.getType();
            // The TypeToken keeps the generic element type, so Gson builds InstallRequestedInfo
            // objects rather than plain maps.
            lists = gson.fromJson(preInfo, type);
        }
        return lists;
    }

    synchronized static void clearSavedInstallRequestedInfo(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE_TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(PREFERENCE_KEY);
        editor.apply();
    }

    /**
     * Asks the launcher to add an icon for the given app's package through a broadcast with the
     * install-icon action. The broadcast names this app as the requester and asks for a message to
     * be shown. Nothing here waits for a reply or checks one.
     */
    public static void setShortcutIcon( CheetahApplicationInfo cheetahApplicationInfo, Context context ){
        Log.i(TAG, "setIcon pkg:" + cheetahApplicationInfo.getPackageName());
        // 自身のパッケージ名をIntentのExtraに付加する。
        Intent iconIntent
            = new Intent(INTENT_ACTION_INSTALL_APPLICATION_ICON);
        iconIntent.putExtra(EXTRA_ADD_PACKAGE_NAME,
                cheetahApplicationInfo.getPackageName());
        iconIntent.putExtra(EXTRA_REQUEST_PACKAGE_NAME,
                context.getPackageName());
        // メッセージを表示する場合はtrue、表示しない場合はfalseとする。
        iconIntent.putExtra(EXTRA_DISP_MESSAGE, true);
        context.sendBroadcast(iconIntent);

    }


    /**
     * 部品番号を抽出
     * @param pInfo packageInfo
     * @return 部品番号
     */
    public static String getPiecemarkFromPackageInfo(PackageInfo pInfo) {
        String versionName = pInfo.versionName;
        String piecemark = "";

        // 部品番号を抜き取る
        int index = versionName.lastIndexOf("_");
        if(0<index) {
            piecemark = versionName.substring(0, index);
        }
        return piecemark;
    }

    /**
     * Deletes a file, or a directory tree depth-first. Children go first because File.delete fails
     * on a non-empty directory. Any exception is logged and swallowed, so callers get no signal of
     * failure.
     */
    public static void deleteFile(File file) {
        try {

            if (file.exists()) {
                if (file.isFile()) { // ファイルの場合
                    boolean deleteRet = file.delete();
                    Log.i(TAG, "delete path:" + file.getPath() + "ret:"
                        + deleteRet);
                } else if (file.isDirectory()) {
                    File files[] = file.listFiles();
                    for (int i = 0; i < files.length; i++) {

                        deleteFile(files[i]);
                    }
                    file.delete();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "<Exception>", e);
        }

    }
}
