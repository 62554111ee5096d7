/*
 * Builds firmware-update access logs and hands each one to LogWriterIntentService through
 * startService, which writes it asynchronously. Update results come from the last line of a
 * firmware result file, either read directly or first copied by saveRemoteFirmUpdateResult into
 * the "install" SharedPreferences with is_write_log set to false. The file-reading writer checks
 * that flag first and, when it is false, delegates to the preference-reading writer, which logs
 * the saved values and sets the flag back to true. Both writers share the same mapping of numeric
 * results to result strings, error codes through ErrorCode, and version strings split into parts
 * number and version.
 */
package jp.co.velralio.advop.installer.accesslog;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemProperties;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import jp.co.velralio.advop.cheetahlog.AccessLog;
import jp.co.velralio.advop.cheetahlog.accesslog.FirmUpdateLog;
import jp.co.velralio.advop.cheetahlog.accesslog.FirmUpdateStartConfigLog;
import jp.co.velralio.advop.cheetahlog.accesslog.FirmUpdateStartConfigLogForGuestUser;

public class LogWriterUtil {

    private static final String TAG = "Inst:Log:Util";

    private static final String SHA1 = "SHA1";

    private static final String SHA2 = "SHA2";

    private static final String SHA2_SUFFIX = "_SHA2";

    public static final String HEAD_CHEETAH_APLI = "M_";

    /* モード */
    public static final String MODE_SD_UPDATE = "sd-update"; /* SDでアップデートの場合 */
    public static final String MODE_SD_ADD = "sd-add"; /* SDでインストールの場合 */
    public static final String MODE_SD_DELETE = "sd-delete"; /* SDで削除の場合 */
    public static final String MODE_REMOTE = "remote";
    /**
     * All three remote modes share the value "remote", so the logged mode cannot tell a remote
     * update, install or delete apart.
     */
    public static final String MODE_REMOTE_UPDATE = MODE_REMOTE;
    public static final String MODE_REMOTE_INSTALL = MODE_REMOTE;
    public static final String MODE_REMOTE_DELETE = MODE_REMOTE;
    public static final String MODE_OTHER = "other"; /* その他（システム以外） */
    public static final String MODE_UNKNOWN = "";
    /* 結果 */
    public static final String RESULT_SUCCESS = "success";
    public static final String RESULT_NG_OTHER = "ng-other";
    public static final String RESULT_USER_CANCEL = "user-cancel";

    public static final String NONE = "none";

    /* ダイジェストアルゴリズムを示すシステムプロパティ */
    private static final String SECURE_KEY_PROPERTY = "ro.secure.key";

    /* 更新実行情報の保存用キー */
    private static final String ID_MODE = "mode";
    private static final String ID_RESULT = "result";
    private static final String ID_PRE_VERSION = "pre_version";
    private static final String ID_NEW_VERSION = "new_version";
    /**
     * False while values saved by saveRemoteFirmUpdateResult still await logging; an absent key
     * reads as true.
     */
    private static final String ID_IS_WRITE_LOG = "is_write_log";

    /**
     * ゲストユーザを表すアカウントID
     */
    private static final long GUEST_ENTRY_ID = 0;

    /**
     * システムログ書き込み：ファームアップ開始(アカウントID指定なし)
     */
    public static void writeFirmUpdateStartLog(Context context) {
        // This start log carries no account ID; both update-log writers below use this form for SD
        // updates.
        AccessLog firmupdateStartLog = new FirmUpdateStartConfigLog();

        Intent intent = new Intent(context, LogWriterIntentService.class);
        intent.putExtra(LogWriterIntentService.EXTRA_LOG, firmupdateStartLog);
        context.startService(intent);
    }

    /**
     * システムログ書き込み：ファームアップ開始
     *
     * @param context
     * @param entryId ログイン中のアカウントID
     */
    public static void writeFirmUpdateStartLog(Context context, long entryId) {
        Log.d(TAG, "writeFirmUpdateStartLog entryId = " + String.valueOf(entryId));
        AccessLog firmupdateStartLog;

        // An entry ID of 0 selects the guest variant with no ID set; any other ID is written as
        // lower-case hex padded to eight digits, e.g. 255 becomes "000000ff", while a negative ID
        // prints as sixteen hex digits because the argument is a long.
        if (entryId == GUEST_ENTRY_ID) {
            firmupdateStartLog = new FirmUpdateStartConfigLogForGuestUser();
        } else {
            firmupdateStartLog = new FirmUpdateStartConfigLog();
            firmupdateStartLog.setAccCnfgEntryId(String.format("%08x", entryId));
        }

        Intent intent = new Intent(context, LogWriterIntentService.class);
        intent.putExtra(LogWriterIntentService.EXTRA_LOG, firmupdateStartLog);
        context.startService(intent);
    }

    /**
     * システムログ書き込み：ファームアップ失敗(NG)
     */
    public static void writeFirmUpdateNgLog(Context context, String mode, ErrorCode errcd) {

        // A null context writes nothing; errcd must not be null since its value is read
        // unconditionally, and the result is always "ng-other".
        if (context != null) {
            Log.d(TAG, "start");
            AccessLog firmupdateLog = new FirmUpdateLog();
            firmupdateLog.setAccFairUpdateMode(mode);
            firmupdateLog.setAccFairResult(RESULT_NG_OTHER);
            firmupdateLog.setAccFairUpdateErrCode(errcd.getValue());

            Intent logWriteIntent = new Intent(context, LogWriterIntentService.class);
            logWriteIntent.putExtra(LogWriterIntentService.EXTRA_LOG, firmupdateLog);
            context.startService(logWriteIntent);
        }
    }

    /**
     * システムログ書き込み：ファームアップ
     *
     * @param context
     * @param firmupdateLog
     */
    public static void writeFirmUpdateLog(Context context, AccessLog firmupdateLog) {
        // Sends the given log as it is, with no checks or added fields.
        Intent logWriteIntent = new Intent(context, LogWriterIntentService.class);
        logWriteIntent.putExtra(LogWriterIntentService.EXTRA_LOG, firmupdateLog);
        context.startService(logWriteIntent);
    }

    /**
     * システムログ書き込み：リモートファームアップ<br>
     * ファームアップ結果ファイルの更新実行情報データをSharedPreferencesに保存
     *
     * @param context
     *
     */
    public static void saveRemoteFirmUpdateResult(Context context) {

        // Uses the same preferences file and keys that getFirmUpdateResultFromPrefs reads; the
        // flag is always reset to false, so the next file-reading writer call logs these saved
        // values instead of reading the file.
        SharedPreferences defPrefs = context.getSharedPreferences("install", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = defPrefs.edit();
        FirmUpdateResult firmUpdateResult = readFirmUpdateResultFile();

        // With no readable result file, an empty result and remote mode are stored; the empty
        // result later fails to parse and is logged as "ng-other" with the "panel-system" code.
        if (firmUpdateResult == null) {
            e.putBoolean(ID_IS_WRITE_LOG, false);
            e.putString(ID_RESULT, "");
            e.putString(ID_MODE, MODE_REMOTE);
            e.putString(ID_PRE_VERSION, "");
            e.putString(ID_NEW_VERSION, "");
            // commit writes synchronously, so the values are stored before this method returns.
            e.commit();
        } else {
            e.putBoolean(ID_IS_WRITE_LOG, false);
            e.putString(ID_RESULT, firmUpdateResult.getResult());
            e.putString(ID_MODE, firmUpdateResult.getMode());
            e.putString(ID_PRE_VERSION, firmUpdateResult.getPreVersion());
            e.putString(ID_NEW_VERSION, firmUpdateResult.getNewVersion());
            e.commit();
        }
    }

    /**
     * ファームアップ結果ファイルから更新情報ログ書き込み<br>
     * 未書き込みの更新実行情報がSharedPreferencesにある場合はそちらを書き込む
     *
     * @param context
     */
    public static void writeCheetahSystemUpdatetLog(Context context) {

        // ログ書き込み済みかチェック。未書き込み(false)の場合はSharedPreferencesの内容で書き込む
        SharedPreferences defPrefs = context.getSharedPreferences("install", Context.MODE_PRIVATE);
        // Defaults to true, so when nothing was ever saved the result file is read directly.
        boolean isWriteLog = defPrefs.getBoolean(ID_IS_WRITE_LOG, true);
        if (!isWriteLog) {
            // writeCheetahSystemRemoteUpdatetLogにまるなげ！
            writeCheetahSystemRemoteUpdatetLog(context);
            return;
        }

        // Returns without logging when the file is absent, empty or unreadable.
        FirmUpdateResult firmUpdateResult = readFirmUpdateResultFile();

        if (firmUpdateResult == null) {
            return;
        }

        String result = RESULT_NG_OTHER;
        String err_code = ErrorCode.SYSTEM_ERROR.getValue();
        try {
            // Example: "0" gives success, "-100" user-cancel, "-7" ng-other with
            // "signature-invalid"; a non-numeric or empty result keeps ng-other with the
            // "panel-system" code set above.
            int code = Integer.valueOf(firmUpdateResult.getResult());
            switch (code) {
                case 0:
                    result = RESULT_SUCCESS;
                    break;
                case -100:
                    result = RESULT_USER_CANCEL;
                    break;
                default:
                    result = RESULT_NG_OTHER;
                    err_code = ErrorCode.convFirmUpdateErrorCode(code);
                    break;
            }
        } catch (NumberFormatException e) {
            // ignore
        }

        AccessLog firmupdateLog = new FirmUpdateLog();
        firmupdateLog.setAccFairResult(result);
        firmupdateLog.setAccFairUpdateModuleName(createFirmwareModuleIdForAccessLog());
        // The error code is set only for failures.
        if (!result.equals(RESULT_SUCCESS)
                && !result.equals(RESULT_USER_CANCEL)) {
            firmupdateLog.setAccFairUpdateErrCode(err_code);
        }

        Log.i(TAG, "fwulog: result:" + result + " err_code=" + err_code);

        // Never null from readFirmUpdateResultFile, which leaves missing fields as empty strings;
        // "remote" maps to itself, "sd" to "sd-update", anything else, empty included, to "other".
        String mode = firmUpdateResult.getMode();

        if (mode.equals(LogWriterUtil.MODE_REMOTE)) {
            firmupdateLog.setAccFairUpdateMode(MODE_REMOTE);
        } else if (mode.equals("sd")) {
            firmupdateLog.setAccFairUpdateMode(MODE_SD_UPDATE);
        } else {
            firmupdateLog.setAccFairUpdateMode(MODE_OTHER);
        }

        // SDでのファームアップの場合、ファームアップ開始ログも書き込み
        if ("sd".equals(mode)) {
            // SDアプリが書き込むログなので、アカウントIDの取得は不要
            writeFirmUpdateStartLog(context);
        }

        String version;
        String partsnumber;
        // 更新前のバージョン情報
        String pre = firmUpdateResult.getPreVersion();
        // Splits at the last underscore: "P12_3_1.05" gives parts number "P12_3" and version
        // "1.05"; with no underscore, or one only at index 0, the whole string is the version and
        // the parts number is empty.
        int index = pre.lastIndexOf("_");
        if (index > 0) {
            partsnumber = pre.substring(0, index);
            version = pre.substring(index + 1);
        } else {
            version = pre;
            partsnumber = "";
        }
        firmupdateLog.setAccFairPreVersion(version);
        firmupdateLog.setAccFairPrePartsNumber(partsnumber);

        // 更新後のバージョン情報
        String newpre = firmUpdateResult.getNewVersion();
        // Same split for the new version, reusing both variables.
        index = newpre.lastIndexOf("_");
        if (index > 0) {
            partsnumber = newpre.substring(0, index);
            version = newpre.substring(index + 1);
        } else {
            version = newpre;
            partsnumber = "";
        }
        firmupdateLog.setAccFairNewVersion(version);
        firmupdateLog.setAccFairNewPartsNumber(partsnumber);

        // The log is fully filled before it is placed in the intent.
        Intent intent = new Intent(context, LogWriterIntentService.class);
        intent.putExtra(LogWriterIntentService.EXTRA_LOG, firmupdateLog);
        context.startService(intent);

        // SDアップデータ実行の場合、ログを書き込んだらファームアップ結果ファイルは削除する
        if (mode.equals("sd")) {
            // Only SD updates delete the result file, and only after the log has been handed to
            // the service; remote results stay on disk.
            File sysfs_v = new File("/ricoh/FirmVersionUpResult.txt");
            sysfs_v.delete();
        }
    }

    /**
     * Systemアプリケーションのファームウェア識別IDを生成<br>
     */
    public static String createFirmwareModuleIdForAccessLog() {
        // Returns "M2a_System", or "M2a_System_SHA2" when the secure key property reads "SHA2"; an
        // unset property defaults to "SHA1", and any other value also gives no suffix.
        StringBuilder builder = new StringBuilder();

        // 1文字目にカテゴリを付与
        // FW M: A-2a: System
        builder.append("M2a_System");

        String secureInfo = SystemProperties.get(SECURE_KEY_PROPERTY, SHA1);
        if (SHA2.equals(secureInfo)) {
            builder.append(SHA2_SUFFIX);
        }

        String firmwareModuleId = builder.toString();
        Log.i(TAG, "Firmware ModuleID = " + firmwareModuleId);

        return firmwareModuleId;
    }

    /**
     * SharedPreferencesに保存された更新実行情報からSystemログを書き込み、書き込み済みフラグを立てる
     * @param context
     *
     */
    public static void writeCheetahSystemRemoteUpdatetLog(Context context) {

        /* 保存された更新実行情報の読み取り */
        FirmUpdateResult firmUpdateResult = getFirmUpdateResultFromPrefs(context);
        // Same result mapping as the file-reading writer, applied to saved values, where missing
        // keys fall back to an empty result and remote mode.
        String result = RESULT_NG_OTHER;
        String err_code = ErrorCode.SYSTEM_ERROR.getValue();
        try {
            int code = Integer.valueOf(firmUpdateResult.getResult());
            switch (code) {
                case 0:
                    result = RESULT_SUCCESS;
                    break;
                case -100:
                    result = RESULT_USER_CANCEL;
                    break;
                default:
                    result = RESULT_NG_OTHER;
                    err_code = ErrorCode.convFirmUpdateErrorCode(code);
                    break;
            }
        } catch (NumberFormatException e) {
            // ignore
        }

        /* システムログ書き込み(ファーム更新の結果，更新対象識別子，エラーコード[異常の場合] */
        AccessLog firmupdateLog = new FirmUpdateLog();
        firmupdateLog.setAccFairResult(result);
        firmupdateLog.setAccFairUpdateModuleName(createFirmwareModuleIdForAccessLog());
        if (!result.equals(RESULT_SUCCESS)
                && !result.equals(RESULT_USER_CANCEL)) {
            firmupdateLog.setAccFairUpdateErrCode(err_code);
        }

        Log.i(TAG, "fwulog_remote: result:" + result + " err_code=" + err_code);

        String mode = firmUpdateResult.getMode();

        if (mode.equals(LogWriterUtil.MODE_REMOTE)) {
            firmupdateLog.setAccFairUpdateMode(MODE_REMOTE);
        } else if (mode.equals("sd")) {
            firmupdateLog.setAccFairUpdateMode(MODE_SD_UPDATE);
        } else {
            firmupdateLog.setAccFairUpdateMode(MODE_OTHER);
        }

        // SDでのファームアップの場合、ファームアップ開始ログも書き込み
        if ("sd".equals(mode)) {
            // SDアプリが書き込むログなので、アカウントIDの取得は不要
            writeFirmUpdateStartLog(context);
        }

        /* 更新情報ログ書き込み(前バージョン(主・従)・更新後バージョン(主・従)) */
        String version;
        String partsnumber;
        // 更新前のバージョン情報
        String pre = firmUpdateResult.getPreVersion();
        int index = pre.lastIndexOf("_");
        if (index > 0) {
            partsnumber = pre.substring(0, index);
            version = pre.substring(index + 1);
        } else {
            version = pre;
            partsnumber = "";
        }
        firmupdateLog.setAccFairPreVersion(version);
        firmupdateLog.setAccFairPrePartsNumber(partsnumber);

        // 更新後のバージョン情報
        String newpre = firmUpdateResult.getNewVersion();
        index = newpre.lastIndexOf("_");
        if (index > 0) {
            partsnumber = newpre.substring(0, index);
            version = newpre.substring(index + 1);
        } else {
            version = newpre;
            partsnumber = "";
        }
        firmupdateLog.setAccFairNewVersion(version);
        firmupdateLog.setAccFairNewPartsNumber(partsnumber);

        // Unlike the file-reading writer, this path never deletes the result file.
        Intent intent = new Intent(context, LogWriterIntentService.class);
        intent.putExtra(LogWriterIntentService.EXTRA_LOG, firmupdateLog);
        context.startService(intent);

        // 一応最後に書き込み完了フラグをtrueとしておく
        SharedPreferences defPrefs = context.getSharedPreferences("install", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = defPrefs.edit();

        e.putBoolean(ID_IS_WRITE_LOG, true);
        e.commit();
    }

    /**
     * Missing keys yield an empty result, remote mode and empty versions.
     */
    private static FirmUpdateResult getFirmUpdateResultFromPrefs(Context context) {
        SharedPreferences defPrefs = context.getSharedPreferences("install", Context.MODE_PRIVATE);
        String result = defPrefs.getString(ID_RESULT, "");
        String mode = defPrefs.getString(ID_MODE, MODE_REMOTE);
        String pre_version = defPrefs.getString(ID_PRE_VERSION, "");
        String new_version = defPrefs.getString(ID_NEW_VERSION, "");
        return new FirmUpdateResult(result, mode, pre_version, new_version);
    }

    public static FirmUpdateResult readFirmUpdateResultFile() {
        // /ricoh/FirmVersionUpResult.txtを読み込む
        // 最終行をカンマ区切りで分割し、
        // 3番目: result,
        // 4番目: mode,
        // 5番目: pre_version,
        // 6番目: new_version
        // として扱う
        File file = new File("/ricoh/FirmVersionUpResult.txt");
        // Returns null when the file is missing, empty or cannot be read; otherwise fields absent
        // from the last line stay as empty strings.
        if (!file.exists()) {
            return null;
        }

        FileReader fr = null;
        BufferedReader br = null;
        String result = "";
        // remoteかsdかの判定
        String mode = "";
        String pre = "";
        String newpre = "";

        try {
            fr = new FileReader(file);
            br = new BufferedReader(fr);

            String fileString = null;
            int cnt = 0;

            // Reads every line but keeps only the last one.
            while (true) {
                String line = br.readLine();
                if (line == null) {
                    break;
                }
                fileString = line;
                cnt++;
                Log.d(TAG, "[debug]line" + cnt + ":" + fileString);
            }

            if (fileString == null) {
                br.close();
                return null;
            }

            // Example: "a,b,0,remote,P1_1.0,P1_2.0" gives result "0", mode "remote", pre "P1_1.0"
            // and new "P1_2.0"; split drops trailing empty fields, so "a,b,-5,sd,," has length 4
            // and both versions stay empty.
            String[] strAry = fileString.split(",");
            br.close();
            if (strAry.length > 2) {
                result = strAry[2];
            }
            if (strAry.length > 3) {
                mode = strAry[3];
            }
            if (strAry.length > 4) {
                pre = strAry[4];
            }
            if (strAry.length > 5) {
                newpre = strAry[5];
            }

        } catch (FileNotFoundException e) {
            Log.e(TAG, "read fwu result failed", e);
            return null;
        } catch (IOException e) {
            Log.e(TAG, "read fwu result failed", e);
            return null;
        } finally {
            // Closes the underlying reader on every path, including the IOException returns.
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException e) {
                    Log.e(TAG, "fr.close() throws IOException", e);
                }
            }
        }
        return new FirmUpdateResult(result, mode, pre, newpre);
    }

    /**
     * Mutable holder for the four text fields of one update result; no field is validated or
     * converted.
     */
    public static class FirmUpdateResult {

        private String result;
        private String mode;
        private String preVersion;
        private String newVersion;

        public FirmUpdateResult(String result, String mode, String preVersion,
                String newVersion) {
            setResult(result);
            setMode(mode);
            setPreVersion(preVersion);
            setNewVersion(newVersion);
        }

        public String getResult() {
            return result;
        }

        public void setResult(String result) {
            this.result = result;
        }

        public String getMode() {
            return mode;
        }

        public void setMode(String mode) {
            this.mode = mode;
        }

        public String getPreVersion() {
            return preVersion;
        }

        public void setPreVersion(String preVersion) {
            this.preVersion = preVersion;
        }

        public String getNewVersion() {
            return newVersion;
        }

        public void setNewVersion(String newVersion) {
            this.newVersion = newVersion;
        }

    }

}
