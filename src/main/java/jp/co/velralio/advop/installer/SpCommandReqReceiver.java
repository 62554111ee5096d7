/*
 * Handles a resource-change broadcast carrying an SP command request, rebuilt as SpCommandReq from
 * a serialized HashMap. When the SP number matches, the sub number picks the path: run
 * initialization-uninstall in AppInitUninstallService, verify it through VerifyInitUninstallation,
 * switch boot mode through an ordered broadcast, force an update through ApkUpdateService, or
 * broadcast a screen check-flag reset. Mismatches, unknown sub numbers, a missing model info and
 * the boot-mode outcome are answered through sendResult. sendResult sends the reply with
 * CatsClient on a background thread. The req field is shared: each broadcast replaces it, and
 * sendResult's thread and makeSpCommandBundle read it later.
 */
package jp.co.velralio.advop.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;

import jp.co.velralio.advop.cats.CatsClient;
import jp.co.velralio.advop.cats.resources.SpCommandReq;

public class SpCommandReqReceiver extends BroadcastReceiver {
    private static final String TAG = "Inst:SpCmdReqRcv";

    private static final String ACTION_CHANGE_RESOURCE_SP_COMMAND_REQ =
            "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.SpCommandReq";

    // 定数
    private static final int SP_INITUNINSTALL = 0x1681;
    private static final int SP_SUB_INITUNINSTALL_EXECUTE = 1;
    private static final int SP_SUB_INITUNINSTALL_VERIFY = 2;
    private static final int SP_SUB_CHANGE_NORMALBOOT = 3;
    private static final int SP_SUB_CHANGE_QUICKBOOT = 4;
    private static final int SP_SUB_FORCE_DOWNLOAD_LUI_REQ = 5;
    private static final int SP_SUB_INITIALIZE_CHECK_FLAG = 8;
    private static final String ACTION_INITIALIZE_SCREEN_CHECK_FLAG = "jp.co.velralio.advop.selfcheck.INITIALIZE_SCREEN_CHECK_FLAG";

    private static final String INTENT_ACTION_SET_BOOT_MODE = "jp.co.velralio.advop.settings2.SET_BOOT_MODE";
    private static final String INTENT_KEY_BOOT_MODE = "BOOT_MODE";

    /**
     * Passed to the CatsClient constructor for each response attempt.
     */
    private static final int READ_TIME = 3000;

    // SpCommandReq格納用
    public static final String INTENT_EXTRA_KEY_SP_COMMAND_REQ = "sp_command_req";

    // intentに加え取得データ格納用
    public static final String INTENT_EXTRA_KEY_SP_INFO = "sp_info";
    public static final String INTENT_EXTRA_KEY_SPREQ_REPLY = "reply";
    /**
     * Put only in the bundle sent to AppInitUninstallService, not in the ApkUpdateService or
     * check-flag bundles.
     */
    public static final int INTENT_EXTRA_VAL_SPREQ_REPLY_ON = 1;
    public static final String INTENT_EXTRA_KEY_SPREQ_KIND = "kind";
    public static final String INTENT_EXTRA_KEY_SPREQ_REQID = "reqid";
    public static final String INTENT_EXTRA_KEY_SPREQ_SPNO = "spno";
    public static final String INTENT_EXTRA_KEY_SPREQ_SPSUBNO = "spsubno";
    public static final String INTENT_EXTRA_KEY_SPREQ_DATA = "data";

    /**
     * リソースオブジェクトのキー
     */
    private static final String INTENT_EXTRA_KEY_RESOURCE_OBJECT = "RESOURCE_OBJECT";

    /**
     * Replaced on every matching broadcast; read afterwards by sendResult, its thread, and
     * makeSpCommandBundle.
     */
    SpCommandReq req = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(ACTION_CHANGE_RESOURCE_SP_COMMAND_REQ)){
            Log.i(TAG, "onReceive()");
            req = new SpCommandReq((HashMap)intent.getSerializableExtra(INTENT_EXTRA_KEY_RESOURCE_OBJECT));

            Log.i(TAG, "SP: " + req.getSpNo() + " SPSUB:" + req.getSpSubNo());
            // Mismatched SP number: failure response, nothing else started.
            if ( req.getSpNo() != SP_INITUNINSTALL ) {
                // not SP
                sendResult(false);
                return;
            }

            if ( req.getSpSubNo() == SP_SUB_INITUNINSTALL_EXECUTE ) {
                // 初期化アンインストール
                Log.i(TAG, "Kind:" + req.getKind() 
                         + ", ReqId:" + req.getReqId()
                         + ", SpData:" + req.getSpData());
                Log.i(TAG, "onReceive: startService(AppInitUninstallService)");
                // No response is sent from this branch; the request fields and reply flag travel
                // to the service in a bundle under INTENT_EXTRA_KEY_SP_COMMAND_REQ.
                Intent initUninstIntent= new Intent();
                Bundle bundle = new Bundle();
                bundle.putInt(INTENT_EXTRA_KEY_SPREQ_KIND, req.getKind());
                bundle.putInt(INTENT_EXTRA_KEY_SPREQ_REQID, req.getReqId());
                bundle.putInt(INTENT_EXTRA_KEY_SPREQ_SPNO, req.getSpNo());
                bundle.putInt(INTENT_EXTRA_KEY_SPREQ_SPSUBNO, req.getSpSubNo());
                bundle.putString(INTENT_EXTRA_KEY_SPREQ_DATA, req.getSpData());
                bundle.putInt(INTENT_EXTRA_KEY_SPREQ_REPLY, INTENT_EXTRA_VAL_SPREQ_REPLY_ON);

                initUninstIntent.setClass(context, AppInitUninstallService.class);
                initUninstIntent.putExtra(INTENT_EXTRA_KEY_SP_COMMAND_REQ, bundle);
                context.startService(initUninstIntent);

            } else if( req.getSpSubNo() == SP_SUB_INITUNINSTALL_VERIFY ) {
                CheetahModelInfo model = CheetahModelInfo.getInstance();
                // A null instance or a value of -1 is treated as no model-info file and answered
                // with failure.
                if( model != null && model.get() != -1) {
                    // 初期化アンインストール可能かを検証
                    Log.i(TAG, "onReceive: there is ModelInfo-file, and execute verify. value=0x" + Integer.toHexString(model.get()));
                    // The verifier receives the request itself; this receiver sends no response on
                    // this path.
                    VerifyInitUninstallation verify = new VerifyInitUninstallation(context, req);
                    verify.verify();
                } else {
                    // ModelInfoファイルなし = 検証失敗を返す
                    Log.i(TAG, "onReceive: ModelInfo-file is nothing, and transmits a response command");
                    sendResult(false);
                }
                
            } else if ( req.getSpSubNo() == SP_SUB_CHANGE_NORMALBOOT ||
                        req.getSpSubNo() == SP_SUB_CHANGE_QUICKBOOT) {
                boolean isQuickboot = false;
                // Sub 3 gives false and sub 4 gives true; the extra is sent as a boolean.
                if ( req.getSpSubNo() == SP_SUB_CHANGE_NORMALBOOT ) isQuickboot = false;
                else isQuickboot = true;
                // 起動モード変更
                // NormalBoot:0  QuickBoot:1
                Intent boot = new Intent(INTENT_ACTION_SET_BOOT_MODE);
                boot.putExtra(INTENT_KEY_BOOT_MODE, isQuickboot);
                // BootModeResultReceiver runs last with the final result code. The initial code is
                // 0, so if no receiver changes it, success is reported.
                context.sendOrderedBroadcast(boot, null, new BootModeResultReceiver(), null, 0, null, null);
                return;

            } else if (req.getSpSubNo() == SP_SUB_FORCE_DOWNLOAD_LUI_REQ) {
                // LUI再DL要求
                Intent initUninstIntent= new Intent();
                Bundle bundle = new Bundle();
                bundle.putInt(INTENT_EXTRA_KEY_SPREQ_KIND, req.getKind());
                bundle.putInt(INTENT_EXTRA_KEY_SPREQ_REQID, req.getReqId());
                bundle.putInt(INTENT_EXTRA_KEY_SPREQ_SPNO, req.getSpNo());
                bundle.putInt(INTENT_EXTRA_KEY_SPREQ_SPSUBNO, req.getSpSubNo());
                bundle.putString(INTENT_EXTRA_KEY_SPREQ_DATA, req.getSpData());

                initUninstIntent.setClass(context, ApkUpdateService.class);
                initUninstIntent.putExtra(INTENT_EXTRA_KEY_SP_COMMAND_REQ, bundle);
                context.startService(initUninstIntent);

            } else if (req.getSpSubNo() == SP_SUB_INITIALIZE_CHECK_FLAG) {
                Log.d(TAG, "onReceive: ACTION_INITIALIZE_SCREEN_CHECK_FLAG");
                // The check-flag reset is only broadcast; no response is sent from this receiver.
                requestCheckFlagInitialize(context);
            } else {
                // Unknown sub number under the matching SP number: failure response.
                sendResult(false);
                return;
            }
        }
    }

    /**
     * Inner (non-static) so it can call the outer sendResult, which reports against the outer req.
     */
    private class BootModeResultReceiver extends BroadcastReceiver {
        private static final String TAG_BOOT_RECEIVER = "Inst:SpCmdReqRcv[Receiver]";
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG_BOOT_RECEIVER, "onReceive()");
            // リザルトによる成否判定
            if (getResultCode() == 0) {
                //起動モード更新に成功
                sendResult(true);
            } else {
                //起動モード更新に失敗
                sendResult(false);
            }
            return;
        }
    }
    /**
     * Written by sendResult before the thread starts and read inside that thread.
     */
    int result;
    private void sendResult(final boolean is_success) {
        // The reply uses 1 for success and 0 for failure.
        result = (is_success ? 1 : 0);

        // Network I/O runs on a new thread rather than the thread that runs onReceive.
        new Thread(new Runnable() {

            @Override
            public void run() {
                // CATSクライアント生成
                CatsClient catsClient = new CatsClient(READ_TIME);
                // At most two attempts; the loop stops after the first send that returns. A
                // timeout or other IOException moves to the next attempt, and after the second
                // failure nothing more is tried.
                for (int i = 1; i <= 2; i++) {
                    Log.i(TAG, "Notify to cats(" + i + ")");
                    try {
                        Log.i(TAG, "sendSpCommandRes return:" + result);
                        Log.i(TAG, "SP:"+ req.getSpNo() + "SPSUB:" + req.getSpSubNo());
                        if (req.getSpData() == null) Log.i(TAG, "data is null");
                        else Log.i(TAG, "data is " + req.getSpData());
                        // Echoes the request's kind, request id, SP numbers and data, with the 1
                        // or 0 result.
                        catsClient.sendSpCommandRes(req.getKind(), req.getReqId(),
                                req.getSpNo(), req.getSpSubNo(), result, req.getSpData());
                        break;
                    } catch (SocketTimeoutException e) {
                        Log.e(TAG, "Can't notify to cats(time out)", e);
                    } catch (IOException e) {
                        Log.e(TAG, "Can't notify to cats", e);
                    }
                }
            }
        }).start();
    }

    /**
     * Sends the request fields under INTENT_EXTRA_KEY_SP_INFO on a plain broadcast.
     */
    private void requestCheckFlagInitialize(Context context) {
        Intent intent = new Intent(ACTION_INITIALIZE_SCREEN_CHECK_FLAG);

        // SP Command要求データ
        Bundle bundle = makeSpCommandBundle();
        intent.putExtra(INTENT_EXTRA_KEY_SP_INFO, bundle);

        context.sendBroadcast(intent);
    }

    /**
     * SP要求データを設定したBundle情報を生成
     * 
     * @return SP要求データを設定したBundle情報オブジェクト
     */
    private Bundle makeSpCommandBundle() {
        // Reads the req field, so it only works after onReceive has assigned it; the reply flag is
        // not included.
        Bundle bundle = new Bundle();
        bundle.putInt(INTENT_EXTRA_KEY_SPREQ_KIND, req.getKind());
        bundle.putInt(INTENT_EXTRA_KEY_SPREQ_REQID, req.getReqId());
        bundle.putInt(INTENT_EXTRA_KEY_SPREQ_SPNO, req.getSpNo());
        bundle.putInt(INTENT_EXTRA_KEY_SPREQ_SPSUBNO, req.getSpSubNo());
        bundle.putString(INTENT_EXTRA_KEY_SPREQ_DATA, req.getSpData());

        return bundle;
    }

}
