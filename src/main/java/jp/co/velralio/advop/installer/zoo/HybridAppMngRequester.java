/*
 * Runs a list of hybrid app management requests one after another through a CatsClient, records
 * one result per product ID, and reports the collected map to a listener. The constructor copies
 * the list and registers the result receiver. execute empties the transfer folder and starts the
 * chain. Each step takes the next request and, on a new thread, copies its file if the kind needs
 * one, then sends the request. A broadcast reply, or a failure recorded as null, stores the
 * outcome and starts the next step. When the list is empty, the listener gets a copy of the map,
 * the folder is emptied again, and the receiver is unregistered. mIsProcessing is never reset, so
 * each instance runs once.
 */
package jp.co.velralio.advop.installer.zoo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.velralio.advop.cats.CatsClient;
import jp.co.velralio.advop.cats.resources.HybridAppMngResult;
import jp.co.velralio.advop.serverinstallui.util.HybridAppFileIOUtil;

/**
 * ハイブリッドアプリ管理要求同期コントローラクラス
 */
public class HybridAppMngRequester {

    /**
     * ハイブリッドアプリ管理要求
     */
    public static class HybridAppMngRequest {
        /**
         * Key of this request's entry in the result map, and the ID sent to CatsClient.
         */
        private final String mProductId;
        /**
         * Source file that copyFileToHdd copies for the kinds that need a file.
         */
        private final String mFilePath;
        /**
         * コンストラクタ
         * @param productId プロダクトID
         * @param filePath 転送フォルダのファイルパス
         */
        public HybridAppMngRequest (String productId, String filePath) {
            mProductId = productId;
            mFilePath = filePath;
        }
    }

    /**
     * ハイブリッドアプリ管理要求結果リスナインタフェース
     */
    public interface HybridAppManageResultListener {
        /**
         * ハイブリッドアプリ管理結果通知
         * @param resultMap ハイブリッドアプリ管理要求結果（key:ハイブリッドアプリ管理要求で指定したプロダクトID）
         */
        void onCompleteHybridAppManagement(Map<String, HybridAppMngResult> resultMap);
    }

    private static final String TAG = "Inst:Z:HybridReq";

    /** 再起動要コード */
    public static final String NEED_REBOOT_CODE = "G01";

    /** CATS connect timeout */
    private static final int CATS_CONNECT_TIMEOUT = 30000;

    /**
     * Built once with the connect timeout and used by every request in the list.
     */
    private final CatsClient mCatsClient = new CatsClient(CATS_CONNECT_TIMEOUT);
    private final Context mContext;
    /**
     * The same kind applies to every request in the list: 0 install, 1 uninstall, 2 license
     * registration, 3 license deletion, 4 license update. Any other value throws inside the worker
     * thread.
     */
    private final int mKind;
    private final List<HybridAppMngRequest> mRequestList;
    /**
     * Keyed by product ID. A null value means the request failed before any reply. Worker threads
     * and the receiver both write to it, so writes lock on the map.
     */
    private Map<String, HybridAppMngResult> mResultMap;
    private final HybridAppManageResultListener mResultListener;
    private BroadcastReceiver mHybridAppMngResultReceiver;
    private boolean mIsProcessing = false;
    /** 結果受信待ち中のプロダクトID */
    private String mProcessingAppId;

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param kind 処理種別
     * @param requestList ハイブリッドアプリ管理要求のリスト
     * @param listener ハイブリッドアプリ管理要求結果リスナインタフェース
     */
    public HybridAppMngRequester(Context context, int kind, List<HybridAppMngRequest> requestList,
            HybridAppManageResultListener listener) {
        Log.i(TAG, "init kind:" + kind);
        // Only the list and the listener are checked; the context is used as given.
        if (requestList == null || listener == null) {
            throw new NullPointerException();
        }
        mContext = context;
        mKind = kind;
        // The copy is consumed by remove(0) as the chain advances, so the caller's list is left
        // untouched.
        mRequestList = new ArrayList<HybridAppMngRequest>(requestList);
        mResultMap = new HashMap<String, HybridAppMngResult>();
        mResultListener = listener;

        // The receiver stays registered from here until the last request finishes.
        registerReceivers();
    }

    /**
     * ハイブリッドアプリ管理要求実行
     */
    public void execute() {
        Log.i(TAG, "execute kind:" + mKind);

        // 実行中なら例外
        if (mIsProcessing) {
            // A second call throws even after the chain has completed.
            throw new IllegalStateException();
        }
        mIsProcessing = true;

        // 転送フォルダ内のファイルをすべて削除
        HybridAppFileIOUtil fileUtil = new HybridAppFileIOUtil();
        fileUtil.deleteAllFiles();

        executeNextRequest();
    }

    /**
     * BroadcastReceiver登録
     */
    private void registerReceivers() {
        IntentFilter hybridAppMngResFilter = new IntentFilter();
        hybridAppMngResFilter.addAction(HybridAppMngResultReceiver.ACTION_HYBRID_APP_MNG_RES);
        mHybridAppMngResultReceiver = new HybridAppMngResultReceiver();
        mContext.registerReceiver(mHybridAppMngResultReceiver, hybridAppMngResFilter);
    }

    /**
     * BroadcastReceiver解除
     */
    private void unregisterReceivers() {
        if (mHybridAppMngResultReceiver !=  null) {
            mContext.unregisterReceiver(mHybridAppMngResultReceiver);
            mHybridAppMngResultReceiver = null;
        }
    }

    /**
     * 次のハイブリッドアプリ管理要求を実行
     */
    private void executeNextRequest() {
        // With an empty list at execute, the listener is called at once with an empty map.
        if (mRequestList.isEmpty()) {
            // すべての処理を実行済み
            Log.i(TAG, "hybridAppMng complete: " + mResultMap.toString());
            // The listener gets a copy, so later writes to mResultMap do not reach it.
            mResultListener.onCompleteHybridAppManagement(new HashMap<String, HybridAppMngResult>(mResultMap));
            // 転送フォルダのファイルをすべて削除
            HybridAppFileIOUtil fileUtil = new HybridAppFileIOUtil();
            fileUtil.deleteAllFiles();
            // BroadcastReceiver解除
            unregisterReceivers();
            return;
        } else {
            // 次の処理を実行
            final HybridAppMngRequest target = mRequestList.remove(0);
            // Set before the worker starts, so a failure or a reply is recorded under this
            // product.
            mProcessingAppId = target.mProductId;
            Log.i(TAG, "executeNext id:" + mProcessingAppId + " remain:" + mRequestList.size());

            // Kinds 0, 2 and 4 first copy a file (object file for 0, license file for 2 and 4);
            // kinds 1 and 3 send only the product ID.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // ファイル転送フォルダ内へコピー
                    String hddObjFilePath = null;
                    String hddLicenseFilePath = null;

                    switch (mKind) {
                    case 0: // インストール要求
                        hddObjFilePath = copyFileToHdd(target);
                        // A failed copy records null and moves on without sending anything for
                        // this product.
                        if (hddObjFilePath == null) {
                            onFailedHybridAppMngReq();
                            break;
                        }
                        // Argument order is license path, then object path; install fills only the
                        // object path.
                        requestHybridAppMng(mKind, target.mProductId, null, hddObjFilePath);
                        break;
                    case 1: // アンインストール要求
                        requestHybridAppMng(mKind, target.mProductId, null, null);
                        break;
                    case 2: // ライセンス登録
                        hddLicenseFilePath = copyFileToHdd(target);
                        if (hddLicenseFilePath == null) {
                            onFailedHybridAppMngReq();
                            break;
                        }
                        requestHybridAppMng(mKind, target.mProductId, hddLicenseFilePath, null);
                        break;
                    case 3: // ライセンス削除
                        requestHybridAppMng(mKind, target.mProductId, null, null);
                        break;
                    case 4: // ライセンス更新
                        hddLicenseFilePath = copyFileToHdd(target);
                        if (hddLicenseFilePath == null) {
                            onFailedHybridAppMngReq();
                            break;
                        }
                        requestHybridAppMng(mKind, target.mProductId, hddLicenseFilePath, null);
                        break;
                    default:
                        throw new IllegalStateException("invalid kind");
                    }
                }
            }).start();
        }
    }

    /**
     * Hddに転送フォルダ内のファイルをコピーする。
     * @param target ハイブリッドアプリ管理要求
     * @return コピー先ファイルパス
     */
    private String copyFileToHdd(HybridAppMngRequest target) {
        // Returns the destination path, or null when the copy reports false or throws IOException.
        String destinationPath = null;
        HybridAppFileIOUtil hybridAppFileIOUtil = new HybridAppFileIOUtil();
        try {
            if (!hybridAppFileIOUtil.copyTransferToHdd(target.mFilePath, target.mProductId)) {
                Log.e(TAG, "copyTransferToHdd fail: " + target.mFilePath);
                return destinationPath;
            }
        } catch (IOException ie) {
            Log.e(TAG, "copyTransferToHdd fail(IOException): " + target.mFilePath);
            return destinationPath;
        }
        // The destination path is read from the same util instance that did the copy.
        destinationPath = hybridAppFileIOUtil.getDestinationPath ();
        return destinationPath;
    }

    /**
     * ハイブリッドアプリ管理要求を送信する。
     * @param kind 実行対象のハイブリッドアプリ管理種別
     * @param productId 実行対象のアプリID
     * @param licencePath ライセンスファイルパス
     * @param objectPath jarファイルパス
     */
    private void requestHybridAppMng(int kind, String productId, String licencePath, String objectPath) {
        Log.d(TAG, "requestHybridAppMng kind:" + kind);
        try {
            // Success here means the request was sent. The result arrives later through the
            // broadcast receiver.
            mCatsClient.hybridAppMngReq(kind, productId, licencePath, objectPath);
        } catch (IOException ie) {
            Log.e(TAG, "requestHybridAppMng failed", ie);
            onFailedHybridAppMngReq();
        }
    }

    /**
     * ハイブリッドアプリ管理要求失敗時
     */
    private void onFailedHybridAppMngReq() {
        // Runs on the worker thread, so the next request is also started from that thread, while a
        // reply advances the chain from the receiver.
        Log.w(TAG, "onFailedHybridAppMngReq id:" + mProcessingAppId);
        synchronized(mResultMap) {
            mResultMap.put(mProcessingAppId, null);
        }
        executeNextRequest();
    }

    /**
     * ハイブリッドアプリ管理結果受信用レシーバ
     */
    private class HybridAppMngResultReceiver extends BroadcastReceiver {
        /** ハイブリッドアプリ管理結果 */
        private final static String ACTION_HYBRID_APP_MNG_RES = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.HybridAppMngResult";
        /** リソースobject */
        private final static String EXTRA_KEY_RESOURCE_OBJECT = "RESOURCE_OBJECT";

        @SuppressWarnings("unchecked")
        @Override
        public void onReceive(Context context, Intent intent) {
            final String actionName = intent.getAction();
            Log.d(TAG, "onReceive: " + actionName);

            // Replies that arrive while no product is waiting are ignored.
            if (ACTION_HYBRID_APP_MNG_RES.equals(actionName) && mProcessingAppId != null) {
                // ハイブリッドアプリ管理結果
                HashMap<String, Object> resource =
                        (HashMap<String, Object>) intent.getSerializableExtra(EXTRA_KEY_RESOURCE_OBJECT);
                synchronized (mResultMap) {
                    // Wraps the raw resource map in a HybridAppMngResult stored under the product
                    // that is currently waiting.
                    mResultMap.put(mProcessingAppId, new HybridAppMngResult(resource));
                }
                executeNextRequest();
            }
        }
    }

}
