/*
 * Drives a firmware update from an installer activity. It asks the controller service whether an
 * update is already reserved and shows a choice dialog in a single fragment container. The user's
 * picks come back through FirmUpdateRequestListener and become immediate, reserved or cancel
 * requests to the service. The check step leaves its state in fields: reserved flag, start and end
 * times, destination and last requested type. Every later dialog and request reuses that state, so
 * startFirmUpdateProcess has to run before the dialog callbacks. Outcomes are broadcast only for
 * SIMPLE updates, and subclasses also receive SmartSDK and Java VM version info wrapped as
 * FIRMWARE ComponentInfo.
 */
package jp.co.velralio.advop.installer.zoo;

import static jp.co.velralio.advop.installer.zoo.ZooConstants.NotifyFirmwareUpdateRequestResultParams.CANCEL_FAILURE;
import static jp.co.velralio.advop.installer.zoo.ZooConstants.NotifyFirmwareUpdateRequestResultParams.CANCEL_SUCCESS;
import static jp.co.velralio.advop.installer.zoo.ZooConstants.NotifyFirmwareUpdateRequestResultParams.CHANGE_RESERVATION_TIME_FAILURE;
import static jp.co.velralio.advop.installer.zoo.ZooConstants.NotifyFirmwareUpdateRequestResultParams.CHANGE_RESERVATION_TIME_SUCCESS;
import static jp.co.velralio.advop.installer.zoo.ZooConstants.NotifyFirmwareUpdateRequestResultParams.FAILURE;
import static jp.co.velralio.advop.installer.zoo.ZooConstants.NotifyFirmwareUpdateRequestResultParams.SUCCESS;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;

import jp.co.velralio.advop.cats.resources.JavaVmRomInfoRes;
import jp.co.velralio.advop.installer.R;
import jp.co.velralio.advop.installer.zoo.ControllerRequestService.CancelFirmUpdateListener;
import jp.co.velralio.advop.installer.zoo.ControllerRequestService.CheckFirmUpdateListener;
import jp.co.velralio.advop.installer.zoo.ControllerRequestService.JavaVmRomInfoListener;
import jp.co.velralio.advop.installer.zoo.ControllerRequestService.ResponseFirmUpdateListener;
import jp.co.velralio.advop.installer.zoo.ControllerRequestService.SsdkVersionListener;
import jp.co.velralio.advop.installer.zoo.FirmUpdateBaseFragment.FirmUpdateRequestListener;
import jp.co.velralio.advop.installer.zoo.FirmUpdateBaseFragment.FirmUpdateType;
import jp.co.velralio.advop.installer.zoo.ZooConstants.NotifyFirmwareUpdateRequestResultParams;
import jp.co.velralio.advop.serverinstall.bean.ComponentInfo;
import jp.co.velralio.advop.serverinstallui.bean.CheetahRequestParameter;

/**
 * ファームアップデートの処理の基底を持つActivityクラス
 *
 */
public abstract class FirmUpdateBaseActivity extends ServerInstallActivity
        implements FirmUpdateRequestListener {
    private static final int MARKET_VERSION_NEST = 0;
    private static final int MARKET_VERSION_ZOO_BETA_1 = 1;
    private static final int MARKET_VERSION_ZOO_BETA_2 = 2;

    private static final String TAG = "Inst:Z:FwuBsAct";

    /**
     * Result codes of checkFirmUpdate and cancelFirmUpdate as this class reads them; any other
     * value falls into the default branches of the switches below.
     */
    private static final int CHECK_PULL_FWU_OK = 0;
    private static final int CHECK_PULL_FWU_NG_NO_RESERVED = 1;
    private static final int CANCEL_PULL_FWU_OK = 0;
    private static final int CANCEL_PULL_FWU_NG_NO_RESERVED = 1;
    private static final int CANCEL_PULL_FWU_NG_STARTED = 2;

    /**
     * The dialog last placed in the container by replaceFragment; dismissDialog closes it only
     * while it is visible.
     */
    private DialogFragment mCurrentDialog;
    /**
     * Set by startFirmUpdateProcess and passed into every dialog; sendFirmUpdateRequestResult
     * broadcasts only when it is SIMPLE.
     */
    private FirmUpdateType mLastRequestedFwuType = FirmUpdateType.UNKNOWN;
    /**
     * True once onReceiveCheckFirmUpdateRes has reported a reserved window. In requestFirmUpdate
     * it makes a new request cancel the old reservation first and report the
     * CHANGE_RESERVATION_TIME results instead of SUCCESS or FAILURE.
     */
    private boolean mIsFwuReserved = false;
    private String mReservedFwuStartTime = "";
    private String mReservedFwuEndTime = "";
    /**
     * Stays unchanged when the country-code lookup throws, so dialogs then get this default, the
     * same one FirmUpdateBaseFragment returns when it has no arguments.
     */
    private String mDestination = "EUROPE_CHT";

    /**
     * Saved only after a request that returns result 1; when it is null nothing is saved.
     */
    private InstallRequestedInfo mInstallInfo;

    /*-----------------------------------------------------------------------------------
     * コントローラバージョン取得
     */

    /**
     * SmartSDKバージョン取得
     */
    protected final void getSsdkVersion() {

        // On success the ComponentInfo gets a fixed title and module ID and goes to the subclass
        // hook; on failure only the error dialog is shown and the hook is not called.
        mCtlRequestService.requestSsdkVersion(new SsdkVersionListener() {

            @Override
            public void onReceiveSsdkVersion(boolean result, String ssdkVersion) {
                Log.i(TAG, "rcvSsdkVersion result:" + result + " version:" + ssdkVersion);
                if (result) {
                    ComponentInfo ssdkInfo = new ComponentInfo();
                    ssdkInfo.setTitle("SmartSDK_API"); // 表示用文字列は固定とする
                    ssdkInfo.setModuleId("SmartSDK_API"); // 表示用文字列は固定とする。ModuleIDが無いため
                    ssdkInfo.setVersion(ssdkVersion);
                    ssdkInfo.setTerm("FIRMWARE");
                    // Qualified call so it reaches the activity's abstract hook and not the
                    // listener method of the same name.
                    FirmUpdateBaseActivity.this.onReceiveSsdkVersion(ssdkInfo);
                } else {
                    showErrorDialog(R.string.zoo_message_other_error);
                }
            }
        });
    }

    /**
     * JRE Version情報取得
     */
    protected final void getJavaVmRomInfo() {
        mCtlRequestService.requestJavaVmRomInfo(new JavaVmRomInfoListener() {

            @Override
            public void onReceiveJavaVmRomInfo(boolean result, JavaVmRomInfoRes javaVmRomInfoRes) {
                Log.i(TAG, "rcvJvmRomInfo: " + javaVmRomInfoRes);
                if (result) {
                    ComponentInfo javaVmInfo = null;
                    // All three fields must be non-empty; otherwise the subclass receives null, so
                    // its onReceiveJavaVmRomInfo must accept null.
                    if (!TextUtils.isEmpty(javaVmRomInfoRes.getVersion()) &&
                            !TextUtils.isEmpty(javaVmRomInfoRes.getModId()) &&
                            !TextUtils.isEmpty(javaVmRomInfoRes.getDispString())) {
                        javaVmInfo = new ComponentInfo();
                        javaVmInfo.setTitle(javaVmRomInfoRes.getDispString());
                        javaVmInfo.setModuleId(javaVmRomInfoRes.getModId());
                        javaVmInfo.setVersion(javaVmRomInfoRes.getVersion());
                        javaVmInfo.setTerm("FIRMWARE");
                    }
                    FirmUpdateBaseActivity.this.onReceiveJavaVmRomInfo(javaVmInfo);
                } else {
                    showErrorDialog(R.string.zoo_message_other_error);
                }
            }
        });
    }

    /*-----------------------------------------------------------------------------------
     * ファームアップデート処理
     */

    /**
     * ファームウェアアップデート処理の開始
     *
     * @param fwuType ファームウェアアップデートを開始する上記のタイプ
     */
    protected final void startFirmUpdateProcess(final FirmUpdateType fwuType, final InstallRequestedInfo installInfo) {
        Log.i(TAG, "startFirmUpdateProcess type:" + fwuType);
        // Both fields are set before the thread starts so that the check callbacks and the dialogs
        // they open see the new type and install info.
        mInstallInfo = installInfo;
        mLastRequestedFwuType = fwuType;
        // The country-code lookup runs on a new thread because it can do I/O. The update check is
        // sent only after the lookup returns or fails, so the first dialog already carries the
        // destination.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // APIでDestination情報を取得
                    mDestination = new CheetahRequestParameter().getCountryCode();
                } catch (IOException e) {
                    Log.e(TAG, "getDestination failed", e);
                }
                showFirmUpdateTopDialog(fwuType);
            }
        }).start();
    }

    /**
     * ファームアップデートの最上位のダイアログを表示させる
     */
    private void showFirmUpdateTopDialog(final FirmUpdateType fwuType) {
        // The check result decides whether the reservation fields are cleared or filled before the
        // choice dialog is built from them.
        mCtlRequestService.checkFirmUpdate(new CheckFirmUpdateListener() {

            @Override
            public void onRequestCheckFirmUpdate(boolean isSuccess, int result) {
                Log.i(TAG, "rcvCheckFwu isSuccess:" + isSuccess + " result:" + result);
                if (isSuccess) {
                    switch (result) {
                        // On 0 nothing is done here; in that case the dialog comes from
                        // onReceiveCheckFirmUpdateRes, which fills in the reserved window.
                        case CHECK_PULL_FWU_OK:
                            break;
                        case CHECK_PULL_FWU_NG_NO_RESERVED:
                            // Resets reservation data from an earlier check so the choice dialog
                            // cannot show an old window.
                            mIsFwuReserved = false;
                            mReservedFwuStartTime = "";
                            mReservedFwuEndTime = "";
                            showFirmUpdateChoiceDialogFragment();
                            break;
                        default:
                            break;
                    }
                } else {
                    showErrorDialog(R.string.zoo_message_other_error);
                }
            }

            @Override
            public void onReceiveCheckFirmUpdateRes(String start, String end, String next) {
                Log.i(TAG, "rcvCheckFwuRes start:" + start + " end:" + end + " next:" + next);
                mIsFwuReserved = true;
                mReservedFwuStartTime = start;
                mReservedFwuEndTime = end;
                showFirmUpdateChoiceDialogFragment();
            }
        });
    }

    /**
     * FWUダイアログ表示
     */
    private void showFirmUpdateChoiceDialogFragment() {
        // hideProgressBar runs before the choice dialog replaces whatever is in the container.
        hideProgressBar();
        replaceFragment(FirmUpdateChoiceDialogFragment.newInstance(mLastRequestedFwuType,
                mIsFwuReserved, mReservedFwuStartTime, mReservedFwuEndTime, mDestination));
    }

    /**
     * ファームアップデートを要求する
     *
     * @param isReserved trueなら予約を行う
     * @param start 開始時刻
     * @param end 終了時刻
     */
    private void requestFirmUpdate(final boolean isReserved, final String start, final String end) {
        showProgressBar("");

        // One listener serves the direct request and both retry paths after a cancel, so a
        // reservation change and a fresh request report their results the same way.
        final ResponseFirmUpdateListener listener = new ResponseFirmUpdateListener() {
            @Override
            public void onReceiveResponseFirmUpdate(boolean isSuccess, final int result) {
                Log.i(TAG, "rcvResponseFwu isSuccess:" + isSuccess + " result:" + result);

                hideProgressBar();
                // A transport failure reports CHANGE_RESERVATION_TIME_FAILURE when a reservation
                // existed and FAILURE otherwise. The generic error dialog opens only once
                // requestServiceAppliOffline runs its callback.
                if (!isSuccess) {
                    if (mIsFwuReserved) {
                        sendFirmUpdateRequestResult(CHANGE_RESERVATION_TIME_FAILURE);
                    } else {
                        sendFirmUpdateRequestResult(FAILURE);
                    }
                    requestServiceAppliOffline(new Runnable() {
                        @Override
                        public void run() {
                            showRequestFwuErrorDialog(R.string.zoo_message_other_error);
                        }
                    });
                    return;
                }

                // 1 is the only success code. Every other value goes to showRequestFwuErrorDialog;
                // for example -2 shows the offline message.
                switch (result) {
                    case 1:
                        if (mIsFwuReserved) {
                            sendFirmUpdateRequestResult(CHANGE_RESERVATION_TIME_SUCCESS);
                        } else {
                            sendFirmUpdateRequestResult(SUCCESS);
                        }
                        // インストール情報の保存
                        if (mInstallInfo != null) {
                            // Saved only on success; cancelFirmUpdate clears this saved info
                            // again.
                            ServerInstallUtil.saveInstallRequestedInfo(getApplicationContext(), mInstallInfo);
                        }
                        // 成功

                        if (isReserved) {
                            // 予約成功なら、Service復帰してから復帰後ダイアログ表示
                            requestServiceAppliOffline(new Runnable() {
                                @Override
                                public void run() {
                                    // The timer gets 30 * 1000 = 30000 and starts before the
                                    // confirmation dialog, built with the requested start and end,
                                    // replaces the current one.
                                    startPostProcessingTimer(30 * 1000);
                                    // Service復帰後表示ダイアログ
                                    replaceFragment(FirmUpdateConfirmDialogFragment
                                            .newInstance(mLastRequestedFwuType, true, start, end,
                                                    mDestination));
                                }
                            });
                        } else {
                            // 即時成功なら、インストーラ終了
                            finish();
                        }
                        break;
                    default:
                        if (mIsFwuReserved) {
                            sendFirmUpdateRequestResult(CHANGE_RESERVATION_TIME_FAILURE);
                        } else {
                            sendFirmUpdateRequestResult(FAILURE);
                        }
                        // 失敗（エラー）
                        requestServiceAppliOffline(new Runnable() {
                            @Override
                            public void run() {
                                showRequestFwuErrorDialog(result);
                            }
                        });
                        // After an immediate success the activity finishes without calling
                        // requestServiceAppliOffline; only the reserved and failure paths call it.
                        break;
                }
            }
        };

        // A change to an existing reservation is done as cancel-then-request. The new request is
        // sent only from the cancel callbacks, so the old reservation is dealt with first.
        if (mIsFwuReserved) {
            // 予約の変更の場合、一度キャンセルを発行
            mCtlRequestService.cancelFirmUpdate(new CancelFirmUpdateListener() {
                @Override
                public void onRequestCancelFirmUpdate(boolean isSuccess, int result) {
                    Log.i(TAG, "rcvCancelFwu isSuccess:" + isSuccess + " result:" + result);
                    if (isSuccess) {
                        // リクエスト送受信完了
                        switch (result) {
                            // On 0 no request is sent here; it goes out from
                            // onReceiveCancelFirmUpdateRes when that reports 1.
                            case CANCEL_PULL_FWU_OK:
                                // --対応無し--
                                break;
                            // With no reservation left to cancel, the new request is sent straight
                            // away instead of waiting for a cancel completion.
                            case CANCEL_PULL_FWU_NG_NO_RESERVED:
                                // 予約済みFWUが無い(通常はありえない)
                                Log.w(TAG, "onRequestCancelFirmUpdate: NO_RESERVED");
                                //キャンセルに失敗(通常、発生しない)が、とりあえず継続する
                                mCtlRequestService.requestFirmUpdate(listener, isReserved, start, end, 2);
                                break;
                            case CANCEL_PULL_FWU_NG_STARTED:
                                // すでにFWU的な処理が動いている場合（通常ありえない？）
                                sendFirmUpdateRequestResult(CHANGE_RESERVATION_TIME_FAILURE);
                                requestServiceAppliOffline(new Runnable() {
                                    @Override
                                    public void run() {
                                        showErrorDialog(R.string.zoo_message_fwu_cancel_ng_start);
                                    }
                                });
                                break;
                            default:
                                // 想定外の結果
                                sendFirmUpdateRequestResult(CHANGE_RESERVATION_TIME_FAILURE);
                                requestServiceAppliOffline(new Runnable() {
                                    @Override
                                    public void run() {
                                        showErrorDialog(R.string.zoo_message_other_error);
                                    }
                                });
                                break;
                        }
                    } else {
                        // When the cancel request itself fails, no new request is sent and the
                        // change is reported as failed.
                        sendFirmUpdateRequestResult(CHANGE_RESERVATION_TIME_FAILURE);
                        requestServiceAppliOffline(new Runnable() {
                            @Override
                            public void run() {
                                showErrorDialog(R.string.zoo_message_other_error);
                            }
                        });
                    }

                }

                @Override
                public void onReceiveCancelFirmUpdateRes(int result, int reason) {
                    Log.i(TAG, "rcvCancelFwuRes result:" + result + " reason:" + reason);
                    // 完了
                    if (result == 1) {
                        mCtlRequestService.requestFirmUpdate(listener, isReserved, start, end, 2);
                    } else {
                        // Any completion result other than 1 leaves the new request unsent.
                        sendFirmUpdateRequestResult(CHANGE_RESERVATION_TIME_FAILURE);
                        requestServiceAppliOffline(new Runnable() {
                            @Override
                            public void run() {
                                showErrorDialog(R.string.zoo_message_other_error);
                            }
                        });
                    }
                }

            });
        } else {
            // Without a reservation the request is sent at once; every path here passes 2 as the
            // last argument.
            mCtlRequestService.requestFirmUpdate(listener, isReserved, start, end, 2);
        }

    }

    /**
     * 予約されているファームアップデートをキャンセルする
     */
    private void cancelFirmUpdate() {
        showProgressBar("");

        // インストール情報の消去
        ServerInstallUtil.clearSavedInstallRequestedInfo(this);

        // キャンセルの実施
        mCtlRequestService.cancelFirmUpdate(new CancelFirmUpdateListener() {
            @Override
            public void onRequestCancelFirmUpdate(boolean isSuccess, int result) {
                Log.i(TAG, "rcvCancelFwu isSuccess:" + isSuccess + " result:" + result);

                // A non-zero code or a transport failure broadcasts CANCEL_FAILURE here;
                // CANCEL_SUCCESS is broadcast only from onReceiveCancelFirmUpdateRes when it
                // reports 1.
                if (result != CANCEL_PULL_FWU_OK || !isSuccess) {
                    sendFirmUpdateRequestResult(CANCEL_FAILURE);
                }
                if (isSuccess) {
                    // リクエスト送受信完了
                    switch (result) {
                        // hideProgressBar is called only in onReceiveCancelFirmUpdateRes.
                        case CANCEL_PULL_FWU_OK:
                            // --対応無し--
                            break;
                        case CANCEL_PULL_FWU_NG_NO_RESERVED:
                            // 予約済みFWUが無い
                            showErrorDialog(R.string.zoo_message_other_error);
                            break;
                        case CANCEL_PULL_FWU_NG_STARTED:
                            // すでにFWU的な処理が動いている
                            // 待ってもらうためにキャンセル失敗
                            showErrorDialog(R.string.zoo_message_fwu_cancel_ng_start);
                            break;
                        default:
                            // 想定外の結果
                            showErrorDialog(R.string.zoo_message_other_error);
                            break;
                    }
                } else {
                    // リクエスト送受信失敗
                    showErrorDialog(R.string.zoo_message_other_error);
                }
            }

            @Override
            public void onReceiveCancelFirmUpdateRes(int result, int reason) {
                Log.i(TAG, "rcvCancelFwuRes result:" + result + " reason:" + reason);

                hideProgressBar();
                // 完了
                if (result == 1) {
                    sendFirmUpdateRequestResult(CANCEL_SUCCESS);
                    // The success message is also shown through showErrorDialog.
                    showErrorDialog(R.string.zoo_message_firm_update_cancel_success);
                } else {
                    sendFirmUpdateRequestResult(CANCEL_FAILURE);
                    showErrorDialog(R.string.zoo_message_other_error);
                }
            }
        });
    }

    /**
     * Maps a request result code to a dialog message. 1 means the update is already applied and
     * finishes the activity with no dialog; a code without a case, such as 7, gets the generic
     * error.
     */
    private void showRequestFwuErrorDialog(int result) {
        int dlgMessageId;
        switch (result) {
            case -2:// サーバ接続失敗
                dlgMessageId = R.string.zoo_message_error_offline;
                break;
            case -1:
            case 0:// その他エラー
                dlgMessageId = R.string.zoo_message_other_error;
                break;
            case 1:// ファームアップデータ適用済み
                finish();
                return;
            case -4:// ファームアップデート禁止
                dlgMessageId = R.string.zoo_message_error_fwu_prohibit;
                break;
            case -5:// サーバ切断
                dlgMessageId = R.string.zoo_message_error_server_disconnect;
                break;
            case -3:// ファーム自動アップデートは失敗を返す
                dlgMessageId = R.string.zoo_message_pull_firmware_update_fail_custom;
                break;
            default:
                dlgMessageId = R.string.zoo_message_other_error;
                break;
        }

        showErrorDialog(dlgMessageId);
    }

    /** 現在表示されているダイアログを閉じる */
    private void dismissDialog() {
        // Only the dialog placed by replaceFragment is tracked; a null or non-visible one is left
        // alone.
        if (mCurrentDialog != null && mCurrentDialog.isVisible()) {
            mCurrentDialog.dismiss();
        }
    }

    /**
     * Each dialog replaces the content of the zoo_fragment container instead of being shown on its
     * own. The reference is kept so dismissDialog can close it.
     */
    private void replaceFragment(DialogFragment newFragment) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction trans = fm.beginTransaction();
        trans.replace(R.id.zoo_fragment, newFragment);
        trans.commit();
        mCurrentDialog = newFragment;
    }

    /*-----------------------------------------------------------------------------------
     * FirmUpdateRequestListenerの実装
     */
    @Override
    public void onSelectFirmUpdateImmediately() {
        // Dialog切替
        replaceFragment(FirmUpdateImmediatelyDialogFragment.newInstance(mLastRequestedFwuType,
                mIsFwuReserved, mReservedFwuStartTime, mReservedFwuEndTime, mDestination));
    }

    /**
     * The selection callbacks only swap dialogs, each passing the stored reservation state so the
     * next dialog can show the current window.
     */
    @Override
    public void onSelectFirmUpdateReservation() {
        // Dialog切替
        replaceFragment(FirmUpdateReserveDialogFragment.newInstance(mLastRequestedFwuType,
                mIsFwuReserved, mReservedFwuStartTime, mReservedFwuEndTime, mDestination));
    }

    @Override
    public void onSelectFirmUpdateCancel() {
        // Dialog切替
        replaceFragment(FirmUpdateCancelDialogFragment.newInstance());
    }

    /**
     * releaseAppliOffline runs first, and the immediate request is sent only from its callback.
     */
    @Override
    public void onRequestFirmUpdateImmediately() {
        Log.d(TAG, "onRequestFirmUpdateImmediately");
        // Dialog閉じる
        dismissDialog();
        // Service復帰
        releaseAppliOffline(new Runnable() {
            @Override
            public void run() {
                // ファームアップデート即時要求
                requestFirmUpdate(false, "", "");
            }
        });
    }

    /**
     * Same order as the immediate path, but the chosen start and end go with the request so a
     * reservation is made.
     */
    @Override
    public void onRequestFirmUpdateReservation(final String start, final String end) {
        Log.d(TAG, "onRequestFirmUpdateReservation start:" + start + " end:" + end);
        // Dialog閉じる
        dismissDialog();
        // Service復帰
        releaseAppliOffline(new Runnable() {
            @Override
            public void run() {
                // ファームアップデート予約要求
                requestFirmUpdate(true, start, end);
            }
        });
    }

    /**
     * Unlike the immediate and reservation paths, releaseAppliOffline is not called before the
     * cancel.
     */
    @Override
    public void onRequestFirmUpdateCancel() {
        Log.d(TAG, "onRequestFirmUpdateCancel");
        // Dialog閉じる
        dismissDialog();
        // Serviceは復帰しない

        cancelFirmUpdate();
    }

    /**
     * Leaves any reservation as it is and closes the activity.
     */
    @Override
    public void onRequestFirmUpdateCurrentSetting() {
        Log.d(TAG, "onRequestFirmUpdateCurrentSetting");
        // Dialog閉じる
        dismissDialog();
        // 本体画面に戻るだけ
        finish();
    }

    @Override
    public void onRequestAppInstallCancel() {
        Log.d(TAG, "onRequestAppInstallCancel");
        dismissDialog();
        finish();
    }

    @Override
    public void onRequestTopDialogShow() {
        Log.d(TAG, "onRequestTopDialogShow");
        dismissDialog();
        showFirmUpdateChoiceDialogFragment();
    }

    /**
     * Reports SUCCESS, which is broadcast only for SIMPLE, when the reservation completion dialog
     * is closed, then ends the activity.
     */
    @Override
    public void onQuitReservedDialog() {
        sendFirmUpdateRequestResult(SUCCESS);
        dismissDialog();
        finish();
    }

    /**
     * INSTALL, UPDATE and UNKNOWN flows return without a broadcast. The intent carries
     * result.getValue() under "requestResult" and has no target package set.
     */
    private void sendFirmUpdateRequestResult(final NotifyFirmwareUpdateRequestResultParams result) {
        // ファームアップデートのブロードキャストを送るのは「ファームアップデートの開始」を求めたパターンのみ
        if (mLastRequestedFwuType != FirmUpdateType.SIMPLE) {
            Log.i(TAG, "FirmUpdateType : " + mLastRequestedFwuType.name() + " not need to send FirmUpdateResult");
            return;
        }

        Log.i(TAG, "sendBroadcast FirmUpdateReqResult : " + result.name());
        Intent intent = new Intent("jp.co.velralio.advop.installer.action.NOTIFY_FIRMWARE_UPDATE_REQUEST_RESULT");
        intent.putExtra("requestResult", result.getValue());
        sendBroadcast(intent);
    }

    /*-----------------------------------------------------------------------------------
     * abstractメソッド
     */

    /**
     * SsdkVersion情報取得完了
     */
    protected abstract void onReceiveSsdkVersion(ComponentInfo ssdkInfo);

    /**
     * JavaVmRomInfo情報取得完了
     */
    protected abstract void onReceiveJavaVmRomInfo(ComponentInfo javaVmInfo);
}
