// Stand-in for the printer's device API (CATS): answers from CatsProfile, and answers the asynchronous requests with the device's DID_CHANGE_RESOURCE broadcasts.
package jp.co.velralio.advop.cats;

import android.app.ActivityThread;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.velralio.advop.cats.resources.AppliOffline2Execute;
import jp.co.velralio.advop.cats.resources.AppliOfflineParamCompleteExecute;
import jp.co.velralio.advop.cats.resources.JavaVmInfo;
import jp.co.velralio.advop.cats.resources.LuiMachineInfo;
import jp.co.velralio.advop.cats.resources.NatSettingResult;
import jp.co.velralio.advop.cats.resources.OpeTypeAction;
import jp.co.velralio.advop.cats.resources.Sysconfig;
import jp.co.velralio.advop.cats.resources.Sysparam;

public class CatsClient {

    private static final String ACTION_DID_CHANGE_RESOURCE = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.";
    private static final String EXTRA_RESOURCE_OBJECT = "RESOURCE_OBJECT";

    public CatsClient() {
    }

    public CatsClient(int readTimeout) {
    }

    public Sysconfig getSysconfig() throws IOException {
        call("getSysconfig");
        return new Sysconfig(CatsProfile.machineType, CatsProfile.machineDestination, CatsProfile.hddConnect);
    }

    public Sysparam getSysparam() throws IOException {
        call("getSysparam");
        return new Sysparam(CatsProfile.pnpModel);
    }

    public String getMachineSerial() throws IOException {
        call("getMachineSerial");
        return CatsProfile.machineSerial;
    }

    public LuiMachineInfo getLuiMachineInfo() throws IOException {
        call("getLuiMachineInfo");
        return new LuiMachineInfo(CatsProfile.luiPackageName, CatsProfile.luiPartNo, CatsProfile.luiVersion,
                CatsProfile.luiFileName, CatsProfile.luiArchiveType, CatsProfile.luiUpdateExec);
    }

    /** Legacy UI のファイルを dest に書き出す */
    public void getLuiMachineFile(File dest) throws IOException {
        call("getLuiMachineFile", dest);
        FileOutputStream out = new FileOutputStream(dest);
        try {
            out.write(CatsProfile.luiFileContent);
        } finally {
            out.close();
        }
    }

    public void notifyLuiUpdate(int kind) throws IOException {
        call("notifyLuiUpdate", kind);
    }

    public OpeTypeAction getOpeTypeAction() throws IOException {
        call("getOpeTypeAction");
        return new OpeTypeAction(CatsProfile.opeTypeSetting);
    }

    public NatSettingResult doNatSetting(int setting) throws IOException {
        call("doNatSetting", setting);
        return new NatSettingResult(CatsProfile.natSettingResult);
    }

    public JavaVmInfo getJavaVmInfo() throws IOException {
        call("getJavaVmInfo");
        return new JavaVmInfo(CatsProfile.javaVmSettingInfo);
    }

    public AppliOffline2Execute doAplioffline2(String mode, String scControl, String submode) throws IOException {
        call("doAplioffline2", mode, scControl, submode);
        return new AppliOffline2Execute(CatsProfile.offline2Result);
    }

    public AppliOfflineParamCompleteExecute doApliofflineParamComplete(String result) throws IOException {
        call("doApliofflineParamComplete", result);
        return new AppliOfflineParamCompleteExecute(CatsProfile.offlineParamCompleteResult);
    }

    public void sendSpCommandRes(int kind, int reqId, int spNo, int spSubNo, int result, String data)
            throws IOException {
        call("sendSpCommandRes", kind, reqId, spNo, spSubNo, result, data);
    }

    public void notifyAppManagementResult(int apliId, int serviceId, int requestKind, int result)
            throws IOException {
        call("notifyAppManagementResult", apliId, serviceId, requestKind, result);
    }

    public void notifyCheetahPrgDownloadStat(int stat, int percentage, String errCode) throws IOException {
        call("notifyCheetahPrgDownloadStat", stat, percentage, errCode);
    }

    public void notifyCheetahPrgUpdateStart() throws IOException {
        call("notifyCheetahPrgUpdateStart");
    }

    public void notifyCheetahFirmVersionList(int count, int reserved, String csv) throws IOException {
        call("notifyCheetahFirmVersionList", count, reserved, csv);
    }

    // ---- 結果をブロードキャストで返す要求 ----

    public void requestJavaVmRomInfo() throws IOException {
        call("requestJavaVmRomInfo");
        HashMap<String, Object> res = new HashMap<String, Object>();
        res.put("version", CatsProfile.javaVmRomVersion);
        res.put("modId", CatsProfile.javaVmRomModId);
        res.put("dispString", CatsProfile.javaVmRomDispString);
        answer("JavaVmRomInfoRes", res);
    }

    public void getSsdkVersion() throws IOException {
        call("getSsdkVersion");
        HashMap<String, Object> res = new HashMap<String, Object>();
        res.put("result", CatsProfile.ssdkResult);
        res.put("ssdkVersion", CatsProfile.ssdkVersion);
        answer("SsdkVersionRes", res);
    }

    public void pullFwUpdateReq(int reserved, String start, String end, int marketVersion) throws IOException {
        call("pullFwUpdateReq", reserved, start, end, marketVersion);
        HashMap<String, Object> res = new HashMap<String, Object>();
        res.put("result", CatsProfile.pullFwuRcvResult);
        answer("PullFwuRcvRes", res);
    }

    /** 0: 受付 (結果は CancelPullFwuRes で通知), 1: 予約なし, 2: 更新開始済み */
    public int cancelPullFwUpdateReq() throws IOException {
        call("cancelPullFwUpdateReq");
        int accepted = CatsProfile.cancelPullFwuRequestResult;
        if (accepted == 0) {
            HashMap<String, Object> res = new HashMap<String, Object>();
            res.put("result", CatsProfile.cancelPullFwuResult);
            res.put("reason", CatsProfile.cancelPullFwuReason);
            answer("CancelPullFwuRes", res);
        }
        return accepted;
    }

    /** 0: 予約あり (内容は CheckPullFwuResult で通知), 1: 予約なし */
    public int checkPullFwUpdateReq() throws IOException {
        call("checkPullFwUpdateReq");
        int reserved = CatsProfile.checkPullFwuRequestResult;
        if (reserved == 0) {
            HashMap<String, Object> res = new HashMap<String, Object>();
            res.put("startDate", CatsProfile.checkPullFwuStartDate);
            res.put("endDate", CatsProfile.checkPullFwuEndDate);
            res.put("nextDate", CatsProfile.checkPullFwuNextDate);
            answer("CheckPullFwuResult", res);
        }
        return reserved;
    }

    public void requestFirmBack() throws IOException {
        call("requestFirmBack");
        HashMap<String, Object> res = new HashMap<String, Object>();
        res.put("result", CatsProfile.firmBackResult);
        answer("FirmBackRcvRes", res);
    }

    public void hybridAppMngReq(int kind, String productId, String licencePath, String objectPath)
            throws IOException {
        call("hybridAppMngReq", kind, productId, licencePath, objectPath);
        HashMap<String, Object> res = new HashMap<String, Object>();
        res.put("result", CatsProfile.hybridAppMngResult);
        res.put("errorCode", CatsProfile.hybridAppMngErrorCode);
        answer("HybridAppMngResult", res);
    }

    /** 呼び出しを記録し、プロファイルに例外があれば投げる */
    private static void call(String method, Object... args) throws IOException {
        List<String> texts = new ArrayList<String>();
        for (Object arg : args) {
            texts.add(String.valueOf(arg));
        }
        CatsProfile.calls.add(method + "(" + String.join(", ", texts) + ")");
        IOException failure = CatsProfile.failures.get(method);
        if (failure != null) {
            throw failure;
        }
    }

    /** 機器からの応答として、アプリのメインルーパー上で DID_CHANGE_RESOURCE.<name> を送る */
    private static void answer(final String name, final Serializable resource) {
        if (!CatsProfile.answerRequests) {
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(ACTION_DID_CHANGE_RESOURCE + name);
                intent.putExtra(EXTRA_RESOURCE_OBJECT, resource);
                ActivityThread.currentApplication().sendBroadcast(intent);
            }
        }, CatsProfile.answerDelayMillis);
    }
}
