// Stand-in for the printer's device API (CATS): the machine profile that the stand-in CatsClient answers from; a run sets its fields.
package jp.co.velralio.advop.cats;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.velralio.advop.cats.resources.FirmBackRcvRes;

public final class CatsProfile {

    /** メソッド名 → そのメソッドが投げる例外 (例: "getOpeTypeAction" → FileNotFoundException) */
    public static final Map<String, IOException> failures = new ConcurrentHashMap<String, IOException>();
    /** 呼ばれたメソッドの記録: "sendSpCommandRes(0, 1, 5761, 1, 1, null)" の形 */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    // 機体情報
    public static String machineSerial;
    public static Integer machineType;
    public static Integer machineDestination;
    public static Integer hddConnect;
    public static String pnpModel;

    // Legacy UI
    public static String luiPackageName;
    public static String luiPartNo;
    public static String luiVersion;
    public static String luiFileName;
    public static String luiArchiveType;
    public static Integer luiUpdateExec;
    public static byte[] luiFileContent;
    public static int opeTypeSetting;

    // 同期応答の結果コード
    public static int natSettingResult;
    public static int javaVmSettingInfo;
    public static int offline2Result;
    public static int offlineParamCompleteResult;
    public static int cancelPullFwuRequestResult;
    public static int checkPullFwuRequestResult;

    // ブロードキャストで返す応答
    public static String javaVmRomVersion;
    public static String javaVmRomModId;
    public static String javaVmRomDispString;
    public static int ssdkResult;
    public static String ssdkVersion;
    public static int pullFwuRcvResult;
    public static int cancelPullFwuResult;
    public static int cancelPullFwuReason;
    public static String checkPullFwuStartDate;
    public static String checkPullFwuEndDate;
    public static String checkPullFwuNextDate;
    public static int firmBackResult;
    public static int hybridAppMngResult;
    public static String hybridAppMngErrorCode;

    /** false: 応答ブロードキャストを送らない (テストが自分で送る) */
    public static boolean answerRequests;
    /** 応答ブロードキャストをメインルーパーに投げるときの遅延 */
    public static long answerDelayMillis;

    static {
        reset();
    }

    private CatsProfile() {
    }

    /** 各呼び出し元が成功と見なす値に戻す */
    public static void reset() {
        failures.clear();
        calls.clear();

        machineSerial = "A01M0000001";
        machineType = 0;          // 0: MFP, 1: LP
        machineDestination = 0;   // 0: DOM
        hddConnect = 1;           // 1: 接続
        pnpModel = "MP C306Z";

        luiPackageName = "jp.co.velralio.advop.legacy";
        luiPartNo = "D0000000";
        luiVersion = "1.00";
        luiFileName = "lui.bin";
        luiArchiveType = "apk";
        luiUpdateExec = 1;
        luiFileContent = new byte[0];
        opeTypeSetting = 0;

        natSettingResult = 1;
        javaVmSettingInfo = 1;
        offline2Result = 0;
        offlineParamCompleteResult = 1;
        cancelPullFwuRequestResult = 0;
        checkPullFwuRequestResult = 1;

        javaVmRomVersion = "1.10";
        javaVmRomModId = "M_JAVAVM";
        javaVmRomDispString = "JavaVM";
        ssdkResult = 0;
        ssdkVersion = "2.10";
        pullFwuRcvResult = 1;
        cancelPullFwuResult = 1;
        cancelPullFwuReason = 0;
        // エポック秒の文字列: 1時間後から1時間
        long now = System.currentTimeMillis() / 1000;
        checkPullFwuStartDate = String.valueOf(now + 3600);
        checkPullFwuEndDate = String.valueOf(now + 7200);
        checkPullFwuNextDate = String.valueOf(now + 3600);
        firmBackResult = FirmBackRcvRes.FIRMBACK_START_OK;
        hybridAppMngResult = 0;
        hybridAppMngErrorCode = "";

        answerRequests = true;
        answerDelayMillis = 0;
    }
}
