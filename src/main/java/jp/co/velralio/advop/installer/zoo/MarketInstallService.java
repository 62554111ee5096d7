/*
 * Runs remote application-management requests that arrive as start intents: a locked install or
 * uninstall of a packaged app, license activation from a file, deactivation by product ID, and
 * writing an app list to a path. A locked request first writes a start access log and restarts the
 * service with the same extras. An install then extracts the APK and descriptor from the archive
 * and asks the package installer for the APK's name and version. It checks the machine type and
 * the package, then either installs directly or, when the package is already present, goes through
 * Adjuster arbitration. Each locked path ends by writing a firm-update access log with retries,
 * reporting a result code through CatsClient and stopping the service. Request extras, fields
 * taken from the descriptor and a snapshot of the installed-app records live in fields shared by
 * the receivers and tasks, and mInstallState tracks progress.
 */
package jp.co.velralio.advop.installer.zoo;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.velralio.mdm.common.sdk.activation.ISdkActivationLogger;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import jp.co.velralio.advop.cats.CatsClient;
import jp.co.velralio.advop.cheetahlog.AccessLog;
import jp.co.velralio.advop.cheetahlog.CheetahLogClient;
import jp.co.velralio.advop.cheetahlog.Response;
import jp.co.velralio.advop.cheetahlog.accesslog.FirmUpdateLog;
import jp.co.velralio.advop.cheetahlog.accesslog.FirmUpdateStartConfigLog;
import jp.co.velralio.advop.installer.Adjuster;
import jp.co.velralio.advop.installer.CheetahInfoReferenceService;
import jp.co.velralio.advop.installer.InstallValidationCheck;
import jp.co.velralio.advop.installer.SystemConfiguration;
import jp.co.velralio.advop.installer.accesslog.ErrorCode;
import jp.co.velralio.advop.langinstaller.DeleteLanguageModuleTask;
import jp.co.velralio.advop.langinstaller.ExpandLanguageModuleTask;
import jp.co.velralio.advop.langinstaller.LanguagePack;
import jp.co.velralio.advop.serverinstall.CheetahActivationController;
import jp.co.velralio.advop.serverinstall.util.UnZipUtil;
import jp.co.velralio.advop.serverinstallui.ApplicationInfoActivateState;
import jp.co.velralio.advop.serverinstallui.ApplicationInfoApplicationType;
import jp.co.velralio.advop.serverinstallui.InstallResultAppInfo;
import jp.co.velralio.advop.serverinstallui.ServerInstallLogger;
import jp.co.velralio.advop.serverinstallui.bean.CheetahAppListDocument;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfo;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfoDocument;
import jp.co.velralio.advop.serverinstallui.bean.CheetahRequestParameter;
import jp.co.velralio.advop.serverinstallui.util.DALPInfoUtil;
import jp.co.velralio.advop.serverinstallui.util.LimitFunctionUtil;
import jp.co.velralio.advop.serverinstallui.util.MetaDataUtils;

import org.xml.sax.SAXException;

/**
 * Broadcast receivers registered without a handler, AsyncTask onPreExecute/onPostExecute and posts
 * to mHandler all run on the main thread, so most fields are read and written there; the
 * doInBackground methods only read mRequestKind, mApliId, mServiceId and the log objects handed to
 * them.
 */
public class MarketInstallService extends Service {
    private final static String TAG = "Inst:Z:MktInsSrv";

    /**
     * Created while the service object is constructed, which Android does on the main thread, so
     * the InstallRunnbaleTask posted here from CatConfigThreadTask runs on the main thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * Action sent to start an install, either directly for a new package or after arbitration
     * succeeds for an update.
     */
    private static final String INTENT_ACTION_INSTALL = "com.android.packageinstaller.INSTALL_FROM_SD";
    /**
     * Action used both in the intent handed to Adjuster for uninstall arbitration and in the
     * ordered broadcast sent after arbitration succeeds.
     */
    private static final String INTENT_ACTION_UNINSTALL = "com.android.packageinstaller.REQ_REMOTE_UNINSTALL";
    /**
     * mApliId, mServiceId and mRequestKind are echoed back in every CatsClient notification, and
     * these request fields are copied again into the restart intent after the start log.
     */
    private int mApliId =0;
    private int mServiceId = 0;
    private String mPath = null;
    private String mProductId = null;
    private long mEntryId = 0;
    private int mRequestKind = 0;
    /**
     * Set when a locked install or uninstall begins and cleared on failure paths and when the
     * uninstall result arrives; ShutDownBroadcastReceiver reads it from a broadcast callback.
     */
    private volatile boolean mIsToolInstalling = false;
    /**
     * Starts true and is recomputed only in InstallRunnbaleTask; the install log builders use it
     * to choose between the previous version from the snapshot and "none".
     */
    private boolean mIsInstalled = true;
    private ShutDownBroadcastReceiver mShutDownBroadcastReceiver = null;
    private InstallResultReceiver mInstallResultReceiver = null;
    private UninstallResultReceiver mUninstallResultReceiver = null;
    private Context mContext;
    private int mErrorCode = 0;
    private File mUpdateFile = null;
    /**
     * Built by AppInfoResultReceiver with one entry keyed by the product ID of the archive;
     * updateAppInfo and the install log builders read the new record from here.
     */
    private HashMap<String, CheetahApplicationInfo> mInstallAppInfoMap = null;
    private ISdkActivationLogger mLogger = null;
    /**
     * Carries the APK name, version, product ID and extracted file; processSuccessedInstall reads
     * the file path back to get the installed package name.
     */
    private InstallResultAppInfo mInstallResultApp = new InstallResultAppInfo();
    private Uri mInstallAppUri;
    /**
     * The mApkItems* fields are copied from the first descriptor entry of the archive and later
     * become the new application record.
     */
    private boolean mApkItemsIsDalpFileSave = false;
    private String mApkItemsDalpFilePath = null;
    private String mApkItemsProductId;
    private boolean mApkItemsIsNeedActivate;
    private String mApkItemsModuleId;
    private String mApkItemsAppName;
    /**
     * mAppInfoDoc is the document used to write the new record, and mInstalledAppInfoMap is the
     * snapshot read from it at the start of each onStartCommand; it decides modify versus add and
     * supplies previous versions for logs.
     */
    private CheetahApplicationInfoDocument mAppInfoDoc = null;
    private HashMap<String, CheetahApplicationInfo> mInstalledAppInfoMap = null;
    private ArbitationResultReceiver mArbitationResultReceiver = null;
    /**
     * Held only while arbitration is running; ArbitationResultReceiver clears it when the result
     * arrives.
     */
    private Adjuster mAdjuster = null;
    /**
     * Moves READY -> PROCESSING when the start log is sent, WRITE_LOG while the final log is
     * written and FINISH after it; only locked requests advance it.
     */
    private int mInstallState = STATE_READY;
    private static final int STATE_READY = 0;
    private static final int STATE_PROCESSING = 1;
    private static final int STATE_WRITE_LOG = 2;
    private static final int STATE_FINISH = 3;

    /**
     * Every state change goes through here so the transitions appear in the log.
     */
    private void setState(int state){
        Log.i(TAG, "setState " + mInstallState + " -> " + state);
        mInstallState = state;
    }


    /**
     * The TOOL_* values are the result codes passed to sendResultNotify and forwarded to
     * CatsClient.
     */
    private static final int TOOL_SUCCESSED = 0;//正常終了
    private static final int TOOL_NOT_FOUND_ERROR = -3;//指定されたAPKファイルが見つからない
    private static final int TOOL_BUSY_ERROR = -27;//ツールの排他
    private static final int TOOL_APP_STOP_ERROR = -31;
    private static final int TOOL_MEMORY_ERROR = -51;// メモリが足りない場合
    private static final int TOOL_OTHER_ERROR = -15;
    private static final int TOOL_FILE_ERROR = -3;
    /**
     * Compared with the INSTALL_RESULT_CODE extra of the package installer's result broadcast.
     */
    private static int RCS_SUCCESS = 1;
    private static int RCS_FAILED = 0;
    /**
     * Values of the request_kind extra; the kind is also sent back with the result notification.
     */
    private static final int APP_MNG_INSTALL = 0;
    private static final int APP_MNG_UNINSTALL = 1;
    private static final int APP_ACTIVATE_REQ = 2;
    private static final int APP_DEACTIVATE_REQ = 3;
    private static final int APP_LIST_REQ = 4;
    private static final int APP_INSTALLREQ_WITH_LOCK = 5;
    private static final int APP_UNINSTALL_REQ_WITH_LOCK = 6;


    /*
     * バインドサービスを継承(未使用)
     */
    @Override
    public IBinder onBind(Intent intent) {
        // 何もしない
        return null;
    }

    /*
     * start時に呼ばれる
     */
    public void onCreate(){
        // The uninstall result receiver is registered here, so it listens for the service's whole
        // lifetime, whatever the request kind; onDestroy unregisters it.
        super.onCreate();
        // UninstallResultReceiver登録
        mUninstallResultReceiver = new UninstallResultReceiver();
        IntentFilter intentFilter =new IntentFilter();
        intentFilter.addAction("com.android.packageinstaller.REMOTE_UNINSTALL_RESULT");
        this.registerReceiver(mUninstallResultReceiver, intentFilter);
    }

    public int onStartCommand(Intent intent, int flags, int startId){

        // A null intent skips all work and the service stays as it is.
        if (intent != null){
            Bundle extras = intent.getExtras();
            super.onCreate();
            mLogger = new ServerInstallLogger();
            // The request kind is read before the snapshot so that a failure to read the snapshot
            // is already reported with the right kind.
            mRequestKind = extras.getInt("request_kind", 0);
            mContext = this;

            mAppInfoDoc = new CheetahApplicationInfoDocument(mLogger);
            try {
                // Snapshot of the installed-app records; if it cannot be read, the request fails
                // with TOOL_OTHER_ERROR before any extras are used.
                mInstalledAppInfoMap = mAppInfoDoc.readCheetahApplicationInfo();
            } catch (IOException ioe) {
                Log.e(TAG, "<IOException>",  ioe);
                sendResultNotify(TOOL_OTHER_ERROR);
                return START_NOT_STICKY;
            }catch (Exception e) {
                Log.e(TAG, "<IOException>",  e);
                sendResultNotify(TOOL_OTHER_ERROR);
                return START_NOT_STICKY;
            }

            mApliId = extras.getInt("apli_id", 0);
            mServiceId = extras.getInt("service_id", 0);
            mPath = extras.getString("path");
            mProductId = extras.getString("product_id");
            mEntryId = extras.getLong("entry_id");

            Log.i(TAG, "onStart: kind:" + mRequestKind + " apli_id:" + mApliId + " srv_id:" + mServiceId +
                    " path:" + mPath + " pid:" + mProductId + " entry_id:" + mEntryId);

            // Plain install and uninstall kinds are always refused as busy; only the locked kinds
            // are carried out.
            if (mRequestKind == APP_MNG_INSTALL || mRequestKind == APP_MNG_UNINSTALL){
                sendResultNotify(TOOL_BUSY_ERROR);
                // a locked install or uninstall of this instance may still be running
                if (mInstallState == STATE_READY) {
                    this.stopSelf();
                }
                return START_NOT_STICKY;
            }

            if ((mRequestKind == APP_INSTALLREQ_WITH_LOCK || mRequestKind == APP_UNINSTALL_REQ_WITH_LOCK)){
                // onStartCommand runs again after the start log restarts the service, so the
                // receiver is registered only the first time.
                if (mShutDownBroadcastReceiver == null){
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction("jp.co.velralio.advop.monitorservice.SUPPRESS_ASK");
                    intentFilter.addAction("jp.co.velralio.advop.legacy.SUPPRESS_INFO");
                    mShutDownBroadcastReceiver = new ShutDownBroadcastReceiver();
                    registerReceiver(mShutDownBroadcastReceiver, intentFilter);
                }

                String hddAvailableStr = intent.getStringExtra("availableHDD");
                // First pass of a locked request: with no availableHDD extra and state READY, the
                // state becomes PROCESSING, the start log is written and the service restarts
                // itself. The restart intent carries no availableHDD either, but the state is no
                // longer READY, so the second pass skips this block and carries on with
                // validation.
                if (hddAvailableStr == null && mInstallState == STATE_READY) {
                    setState(STATE_PROCESSING);
                    Log.i(TAG, "writeStartLog");
                    LogWriter logWriter = new LogWriter(){
                        @Override
                        protected void onPostExecute(Boolean result) {
                            // The restart intent is rebuilt from the fields parsed above, so the
                            // second pass sees the same request.
                            Intent serviceIntent = new Intent(MarketInstallService.this, MarketInstallService.class);
                            serviceIntent.putExtra("request_kind", mRequestKind);
                            serviceIntent.putExtra("apli_id", mApliId);
                            serviceIntent.putExtra("service_id", mServiceId);
                            serviceIntent.putExtra("path", mPath);
                            serviceIntent.putExtra("product_id", mProductId);
                            serviceIntent.putExtra("entry_id", mEntryId);
                            startService(serviceIntent);
                        }
                    };

                    AccessLog accesslog[] = {new FirmUpdateStartConfigLog()};
                    // The entry ID is logged as eight lowercase hex digits, for example 26 gives
                    // "0000001a".
                    accesslog[0].setAccCnfgEntryId(String.format("%08x", mEntryId));
                    logWriter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, accesslog[0]);
                    return START_NOT_STICKY;
                }
            }
            // Locked install, activation and app list all need a file path; a missing or empty
            // path writes a SYSTEM_ERROR log, reports TOOL_OTHER_ERROR and stops.
            if ((mRequestKind == APP_INSTALLREQ_WITH_LOCK || mRequestKind == APP_ACTIVATE_REQ || mRequestKind == APP_LIST_REQ) &&
                    ((mPath == null) || mPath.equals(""))) {
                Log.e(TAG,"invalid path");
                new WriteFirmUpdateLogWithStopSelf(){
                    @Override
                    protected void onPostExecute(Boolean result) {
                        sendResultNotify(TOOL_OTHER_ERROR);
                        super.onPostExecute(result);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, createNgLog(ErrorCode.SYSTEM_ERROR));
                return START_NOT_STICKY;
            }

            // Deactivation and locked uninstall are keyed by product ID, so an empty one is
            // refused the same way.
            if ((mRequestKind == APP_DEACTIVATE_REQ || mRequestKind == APP_UNINSTALL_REQ_WITH_LOCK) &&
                    ((mProductId == null) || mProductId.equals(""))) {
                Log.e(TAG,"invalid pid");
                new WriteFirmUpdateLogWithStopSelf(){
                    @Override
                    protected void onPostExecute(Boolean result) {
                        sendResultNotify(TOOL_OTHER_ERROR);
                        super.onPostExecute(result);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, createNgLog(ErrorCode.SYSTEM_ERROR));
                return START_NOT_STICKY;
            }

            // Only the leading prefix is replaced, for example "/hdd/ts/pkg.zip" becomes
            // "/mnt/hdd/pkg.zip".
            if ((mRequestKind == APP_INSTALLREQ_WITH_LOCK || mRequestKind == APP_ACTIVATE_REQ || mRequestKind == APP_LIST_REQ) &&
                    (mPath != null) && mPath.startsWith("/hdd/ts")) {
                mPath = mPath.replaceFirst("/hdd/ts", "/mnt/hdd");
            }

            if (mRequestKind == APP_INSTALLREQ_WITH_LOCK){
                mIsToolInstalling = true;

                // Extraction target for both the APKs and the descriptor file of the archive.
                String installWorkdir = "/data/data/jp.co.velralio.advop.installer/cheetah/files/";

                UnZipUtil unzip = new UnZipUtil(mLogger);
                // A true result from checkApkFile is handled as a failure: an ILLEGAL_FILE log is
                // written and TOOL_OTHER_ERROR is reported.
                if (unzip.checkApkFile(mPath)==true){
                    Log.e(TAG, "zip not found");
                    new WriteFirmUpdateLogWithStopSelf() {
                        @Override
                        protected void onPostExecute(Boolean result) {
                            sendResultNotify(TOOL_OTHER_ERROR);
                            super.onPostExecute(result);
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, createNgLog(ErrorCode.ILLEGAL_FILE));
                } else {
                    List<File> fileList;
                    try {
                        // Extracts the APKs of the archive into the work directory; an IOException
                        // clears the installing flag and reports TOOL_FILE_ERROR.
                        fileList = unzip.loadApkFile2(mPath, installWorkdir);
                    }catch (IOException e) {
                        Log.e(TAG, "loadApkFile2 <IOException>", e);
                        mIsToolInstalling = false;

                        new WriteFirmUpdateLogWithStopSelf() {
                            @Override
                            protected void onPostExecute(Boolean result) {
                                sendResultNotify(TOOL_FILE_ERROR);
                                super.onPostExecute(result);
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, createNgLog(ErrorCode.ILLEGAL_FILE));
                        return START_NOT_STICKY;
                    }

                    for (int i = 0; i < fileList.size(); i++){
                        Log.i(TAG, "install name:" + fileList.get(i).getName() + " path:" + fileList.get(i).getPath());
                    }

                    List<CheetahApplicationInfo> appInfoList = null;
                    boolean error = false;

                    try {
                        File dalp = unzip.loadDalpFile2(mPath, installWorkdir);
                        // The descriptor is parsed with the request's country code into
                        // application records; any of the three parse failures only sets the error
                        // flag so that one branch handles them all.
                        appInfoList = DALPInfoUtil.readAppInfo(dalp, (new CheetahRequestParameter()).getCountryCode());
                    }catch (SAXException e) {
                        Log.e(TAG, "loadDalpFile2 <SAXException>", e);
                        error = true;
                    }catch (IOException e) {
                        Log.e(TAG, "loadDalpFile2 <IOException>", e);
                        error = true;
                    }catch (ParserConfigurationException e) {
                        Log.e(TAG, "loadDalpFile2 <ParserConfigurationException>", e);
                        error = true;
                    }

                    // The error test comes first, so appInfoList, which is still null after an
                    // exception, is never dereferenced.
                    if (error == true || appInfoList.size()==0){
                        mIsToolInstalling = false;
                        new WriteFirmUpdateLogWithStopSelf(){
                            @Override
                            protected void onPostExecute(Boolean result) {

                                sendResultNotify(TOOL_FILE_ERROR);
                                super.onPostExecute(result);
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, createNgLog(ErrorCode.ILLEGAL_FILE));
                    } else {
                        // Only the first descriptor entry and the first extracted file are used
                        // from here on.
                        Log.i(TAG, "install app info pid:" + appInfoList.get(0).getProductID() + " name:" + appInfoList.get(0).getApplicationName()
                                + " ver:" + appInfoList.get(0).getVersion() + " modId:" + appInfoList.get(0).getModuleID()
                                + " needActivate:" + appInfoList.get(0).isNeedActivate() + " updFilePath:" + fileList.get(0).getPath());

                        mUpdateFile = new File(fileList.get(0).getPath());

                        mApkItemsAppName = appInfoList.get(0).getApplicationName();
                        mApkItemsProductId = appInfoList.get(0).getProductID();
                        mApkItemsIsNeedActivate = appInfoList.get(0).isNeedActivate();
                        mApkItemsModuleId = appInfoList.get(0).getModuleID();
                        mApkItemsIsDalpFileSave = appInfoList.get(0).isDalpFileSave();
                        mApkItemsDalpFilePath = appInfoList.get(0).getDalpFilePath();

                        // The extracted APK is passed to the package installer by file URI, both
                        // for the info query and later for the install.
                        mInstallAppUri = Uri.fromFile(mUpdateFile);

                        Intent versionget_intent = new Intent("com.android.packageinstaller.GET_APP_INFO");
                        versionget_intent.putExtra("APP_URI", mInstallAppUri);

                        AppInfoResultReceiver aRult = new AppInfoResultReceiver();
                        // Ordered broadcast with AppInfoResultReceiver as the final receiver; it
                        // reads the result code and extras set by whoever handles GET_APP_INFO and
                        // continues the install from there.
                        sendOrderedBroadcast(versionget_intent, null, aRult, null, 0, null, null);
                    }
                }
            } else if (mRequestKind == APP_UNINSTALL_REQ_WITH_LOCK){
                // The uninstall continues in doUninstall.
                mIsToolInstalling = true;
                doUninstall();
            }
            else if (mRequestKind == APP_ACTIVATE_REQ){
                // Activation and deactivation are not locked kinds, so no access log is written;
                // the result is reported and the service stops at once.
                int retcode = activateFromLicenseFile(mPath);
                sendResultNotify(retcode);
                this.stopSelf();
            }
            else if (mRequestKind == APP_DEACTIVATE_REQ){
                // Deactivation passes no license data; activateStateChangeFromProductID then
                // stores an empty license UID.
                int retcode = activateStateChangeFromProductID(mProductId, null, false, null, null, null);
                sendResultNotify(retcode);
                this.stopSelf();
            }
            else if (mRequestKind == APP_LIST_REQ){
                // The constructor is called only for its side effect; success is judged solely by
                // whether a file exists at mPath afterwards.
                new CheetahAppListDocument(mLogger, mPath, this.getApplicationContext());
                File file = new File(mPath);
                if (file.exists()){
                    sendResultNotify(TOOL_SUCCESSED);
                } else {
                    sendResultNotify(TOOL_OTHER_ERROR);
                }
                this.stopSelf();
            }

        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy(){
        Log.i(TAG, "onDestroy");
        super.onDestroy();
        // Unregisters every receiver that is still registered, including the uninstall result
        // receiver from onCreate.
        unregisterBroadCastReceivers();
    }

    /**
     * Resolves the product ID to a package name from a fresh read of the records; when none is
     * found it logs UNINSTALL_FAIL, reports TOOL_FILE_ERROR and stops without arbitration.
     */
    private void doUninstall() {
        String packageName = getPackageNameFromProductID(mProductId);

        if ((packageName == null) || packageName.isEmpty()) {
            Log.i(TAG, "uninstall package not found");
            new WriteFirmUpdateLogWithStopSelf() {
                @Override
                protected void onPostExecute(Boolean result) {

                    sendResultNotify(TOOL_FILE_ERROR);
                    super.onPostExecute(result);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, createNgLog(ErrorCode.UNINSTALL_FAIL));
            return;
        }
        final ArrayList<String> appList = new ArrayList<String>();
        appList.add(packageName);

        // Packages whose meta-data names a language get their language module removed before
        // arbitration starts.
        List<LanguagePack> langPackList = new ArrayList<>();
        for (String pName : appList) {
            String language = MetaDataUtils.getLanguageFromMetaData(this, pName);
            if (language != null && !language.isEmpty()) {
                LanguagePack languagePack = new LanguagePack(pName, language, this);
                langPackList.add(languagePack);
            }
        }
        if (!langPackList.isEmpty()) {
            // Arbitration runs only from the completion callback, so it begins after the language
            // modules are deleted.
            DeleteLanguageModuleTask deleteLanguageModuleTask = new DeleteLanguageModuleTask() {
                @Override
                public void onCompleteDeleteLanguagePack() {
                    arbitration(packageName, appList);
                }
            };
            deleteLanguageModuleTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    langPackList.toArray(new LanguagePack[langPackList.size()]));
        } else {
            arbitration(packageName, appList);
        }
    }

    /**
     * Hands the uninstall to Adjuster with MODE 1; the outcome comes back through
     * ArbitationResultReceiver, which sends the actual uninstall broadcast.
     */
    private void arbitration(String packageName, ArrayList<String> appList) {
        Intent intent = new Intent(INTENT_ACTION_UNINSTALL);

        intent.putExtra("TARGET_PACKAGE_NAME_LIST", (ArrayList<String>)appList);
        Log.i(TAG, "uninstall:" + packageName);
        intent.putExtra("PKG_NAME",packageName);
        // 1: アンインストール
        intent.putExtra("MODE", 1);
        // Registered once per instance and unregistered in onDestroy; the install path registers
        // the same receiver under the same null check.
        if (mArbitationResultReceiver == null){
            mArbitationResultReceiver = new ArbitationResultReceiver();
            IntentFilter ret = new IntentFilter();
            ret.addAction("jp.co.velralio.advop.installer.local.ARBITATION_FINISH");
            LocalBroadcastManager.getInstance(mContext).registerReceiver(mArbitationResultReceiver, ret);
        }

        // A new Adjuster is created for each request and kept until its result arrives.
        mAdjuster = new Adjuster(getApplicationContext(),intent);
        mAdjuster.start();
    }


    /**
     * Each receiver is unregistered only if set and then nulled, so a second call does nothing.
     */
    private void unregisterBroadCastReceivers() {
        if (mUninstallResultReceiver != null) {
            unregisterReceiver(mUninstallResultReceiver);
            mUninstallResultReceiver = null;
        }
        if (mShutDownBroadcastReceiver != null) {
            unregisterReceiver(mShutDownBroadcastReceiver);
            mShutDownBroadcastReceiver = null;
        }

        if(mArbitationResultReceiver != null){
            // This receiver was registered with LocalBroadcastManager, so it has to be
            // unregistered there rather than through the Context.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mArbitationResultReceiver);
            mArbitationResultReceiver = null;
        }

        if (mInstallResultReceiver != null) {
            unregisterReceiver(mInstallResultReceiver);
            mInstallResultReceiver = null;
        }
    }

    /**
     * Runs in the background without waiting; the task reads the request IDs and kind from the
     * fields when it runs.
     */
    private void sendResultNotify(int resCode){
        Log.i(TAG, "sendRes: " + resCode);
        SendResultTask task = new SendResultTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, resCode);
    }


    /**
     * Scans the installed applications for an exact package-name match; a null name matches
     * nothing, so a product with no stored package counts as not installed.
     */
    private boolean isInstalled(String packageName, Context con){
        boolean flg = false;
        PackageManager pm = con.getPackageManager();
        List<ApplicationInfo> packageInfoList = pm.getInstalledApplications(PackageManager.GET_ACTIVITIES);
        for(ApplicationInfo item : packageInfoList){
            if(item.packageName.equals(packageName)){
                flg = true;
                break;
            }
        }
        return flg;
    }

    // 製品IDに対するパッケージ名を返す
    // 見つからない場合はnull
    private String getPackageNameFromProductID(String productID) {
        Log.d(TAG, "getPkgNameFromPid: " + productID);

        HashMap<String, CheetahApplicationInfo> installedAppInfoMap = null;

        CheetahApplicationInfoDocument appInfoDoc = new CheetahApplicationInfoDocument(mLogger);
        try {
            installedAppInfoMap = appInfoDoc.readCheetahApplicationInfo();
        } catch (IOException ioe) {
            Log.e(TAG, "<IOException>",  ioe);
        }catch (Exception e) {
            Log.e(TAG, "<IOException>",  e);
        }
        CheetahApplicationInfo targetAppInfoDoc = installedAppInfoMap.get(productID);

        return (targetAppInfoDoc != null)?targetAppInfoDoc.getPackageName():null;
    }

    // 製品IDに対するアクティベート状態を更新する
    private int activateStateChangeFromProductID(String productID, String licenseUID, boolean isActivate, String licenseType, String expDate, String expTerm) {

        Log.i(TAG, "activationStatChg isActivate:" + isActivate);

        int appInfoUpdateResult = TOOL_SUCCESSED;
        ApplicationInfoActivateState activationState = isActivate ? ApplicationInfoActivateState.ACTIVATED : ApplicationInfoActivateState.DEACTIVATED;
        HashMap<String, CheetahApplicationInfo> installedAppInfoMap = null;

        CheetahApplicationInfoDocument appInfoDoc = new CheetahApplicationInfoDocument(mLogger);
        try {
            installedAppInfoMap = appInfoDoc.readCheetahApplicationInfo();
        } catch (IOException ioe) {
            Log.e(TAG, "<IOException>",  ioe);
        }catch (Exception e) {
            Log.e(TAG, "<IOException>",  e);
        }

        // このIDを持っているCheetahApplicationInfoを取得する
        CheetahApplicationInfo targetAppInfo = installedAppInfoMap.get(productID);
        if (targetAppInfo == null){
            Log.e(TAG,"target is null");
            appInfoUpdateResult = TOOL_NOT_FOUND_ERROR;
        } else if (isActivate && (targetAppInfo.isNeedActivate()==false)){
            Log.e(TAG,"no need activate");
            appInfoUpdateResult = TOOL_SUCCESSED;
        }
        else {
            if (licenseUID == null)
                if (isActivate)
                    return TOOL_NOT_FOUND_ERROR;
                else
                    licenseUID = "";
            targetAppInfo.setActivationState(activationState);
            targetAppInfo.setLicenseType(licenseType);
            targetAppInfo.setLicenseUID(licenseUID);
            targetAppInfo.setExpirationDate(expDate);
            // Marks the record as last changed through the market tool.
            targetAppInfo.setTool("market");
            try {
                Log.i(TAG,"modify activate state");
                appInfoDoc.modifyCheetahApplicationInfo(targetAppInfo);
                // CheetahInfoReferenceService is started after each successful write to the
                // records; the install and uninstall paths start it as well.
                final Intent intent = new Intent(this, CheetahInfoReferenceService.class);
                startService(intent);
            } catch (Exception e) {
                Log.e(TAG, "<Exception>",  e);
                // A failed write is reported with the same code as a missing record.
                appInfoUpdateResult = TOOL_NOT_FOUND_ERROR;
            }
        }
        return appInfoUpdateResult;
    }

    /**
     * Each license field is read through its own CheetahActivationController; a missing product ID
     * or UID leaves the result at TOOL_NOT_FOUND_ERROR without touching the records.
     */
    private int activateFromLicenseFile(String licensePath){
        int retcode = TOOL_NOT_FOUND_ERROR;
        String productid = getProductIdFromLicense(licensePath);
        if (productid == null){
            Log.i(TAG, "productid is null");
        }
        else {
            String licenseuid = getLicenseUiddFromLicense(licensePath);
            if (licenseuid == null){
                Log.i(TAG, "uid is null");
            }
            else{
                String licensetype = getLicenseTypeFromLicense(licensePath);
                String expdt = getExpirationDateFromLicense(licensePath);
                String exptr = getExpirationTermFromLicense(licensePath);
                retcode = activateStateChangeFromProductID(productid, licenseuid, true, licensetype, expdt, exptr);
                Log.i(TAG, "activateFromLicFile ret:" + retcode);
            }
        }

        return retcode;
    }

    //ライセンスからProductIDを取得
    private String getProductIdFromLicense(String licenseFilePath) {

        CheetahActivationController  activationController =
                new CheetahActivationController(mLogger);
        return activationController.getProductIDFromLicenceFilePath(licenseFilePath);
    }

    //ライセンスからlicenseUIDを取得
    private String getLicenseUiddFromLicense(String licenseFilePath) {

        CheetahActivationController  acCtrl =
                new CheetahActivationController(mLogger);
        return acCtrl.getUIDFromLicenceFilePath(licenseFilePath);
    }

    //ライセンス種別を取得
    private String getLicenseTypeFromLicense(String licenseFilePath) {

        CheetahActivationController  acCtrl =
                new CheetahActivationController(mLogger);
        return acCtrl.getLicenseTypeFromLicenceFilePath(licenseFilePath);
    }

    //有効期限を取得
    private String getExpirationDateFromLicense(String licenseFilePath) {

        CheetahActivationController  acCtrl =
                new CheetahActivationController(mLogger);
        return acCtrl.getExpirationDateFromLicenceFilePath(licenseFilePath);
    }

    //拡張期間を取得
    private String getExpirationTermFromLicense(String licenseFilePath) {

        CheetahActivationController  acCtrl =
                new CheetahActivationController(mLogger);
        return acCtrl.getExpirationTermFromLicenceFilePath(licenseFilePath);
    }

    /**
     * Descends into directories and deletes each non-directory entry; failed deletes and
     * exceptions are only logged, so cleanup never aborts the install result.
     */
    private void deleteFile(File file){
        try {
            if (file.exists() ){
                if (file.isDirectory()){
                    File[] files = file.listFiles();
                    for (int i=0; i<files.length; i++){
                        deleteFile(files[i]);
                    }
                }
                else {
                    if (file.delete()==false){
                        Log.w(TAG, "failed to delete " + file.getPath());
                    }
                    else
                        Log.i(TAG, file.getPath() + " is deleted");
                }
            }
        }
        catch (Exception e){
            Log.e(TAG,"<Exception>",e);
        }
    }

    /**
     * Writes the new record built by AppInfoResultReceiver: it modifies the existing record when
     * the start snapshot already held the product ID, otherwise adds it. Exceptions are only
     * logged, so the install is still reported as successful.
     */
    private void updateAppInfo(){
        try {
            HashMap<String, CheetahApplicationInfo> tooloptions = mInstallAppInfoMap;
            CheetahApplicationInfo newInfo = tooloptions.get(mApkItemsProductId);
            newInfo.setTool("market");

            if (mInstalledAppInfoMap.containsKey(mApkItemsProductId) == true){
                Log.i(TAG, "modify app info:" + mApkItemsProductId);
                mAppInfoDoc.modifyCheetahApplicationInfo(newInfo);
            }
            else {
                Log.i(TAG,"add app info:" + mApkItemsProductId);
                mAppInfoDoc.addCheetahApplicationInfo(newInfo);
                // A shortcut icon is set up only for a newly added product, not for an update.
                ServerInstallUtil.setShortcutIcon(newInfo, mContext);
            }

        } catch (IOException ioe) {
            Log.e(TAG, "<IOException>", ioe);
        }catch (Exception e) {
            Log.e(TAG, "<IOException>", e);
        }
    }

    // FW更新Log作成
    private FirmUpdateLog[] createInstallSuccessLog (final String productid) {
        FirmUpdateLog firmupdateLog[] = {new FirmUpdateLog()};
        Log.d(TAG, "createInstallSuccessLog");

        if (productid == null || productid.length() <= 0 || mInstalledAppInfoMap == null) {
            firmupdateLog = createSuccessLog();
        } else {
            CheetahApplicationInfo installAppInfo = mInstallAppInfoMap.get(productid);
            if (installAppInfo != null) {
                firmupdateLog[0].setAccFairResult("success");
                firmupdateLog[0].setAccFairUpdateMode("remote");

                firmupdateLog[0].setAccFairNewVersion(installAppInfo.getVersion());
                String newPiecemark = installAppInfo.getPiecemark();
                // An empty piecemark falls back to the product ID, so product "ABC" with no
                // piecemark logs parts number "ABC".
                if (newPiecemark != null && !newPiecemark.equals("")) {
                    firmupdateLog[0].setAccFairNewPartsNumber(newPiecemark);
                } else {
                    firmupdateLog[0].setAccFairNewPartsNumber(productid);
                }
                // With no module ID the module name becomes "M_" plus the product ID, for example
                // "M_ABC".
                if (installAppInfo.getModuleID() != null && installAppInfo.getModuleID().length() > 0) {
                    firmupdateLog[0].setAccFairUpdateModuleName(installAppInfo.getModuleID());
                } else {
                    firmupdateLog[0].setAccFairUpdateModuleName("M_" + productid);
                }

                // For an update the previous version and parts number come from the start
                // snapshot; for a fresh install both are "none".
                if (mIsInstalled) {
                    CheetahApplicationInfo installedAppInfo = mInstalledAppInfoMap.get(productid);

                    firmupdateLog[0].setAccFairPreVersion(installedAppInfo.getVersion());
                    String prePiecemark = installedAppInfo.getPiecemark();
                    if (prePiecemark != null && !prePiecemark.equals("")) {
                        firmupdateLog[0].setAccFairPrePartsNumber(prePiecemark);
                    } else {
                        firmupdateLog[0].setAccFairPrePartsNumber(productid);
                    }
                } else {
                    firmupdateLog[0].setAccFairPreVersion("none");
                    firmupdateLog[0].setAccFairPrePartsNumber("none");
                }
            } else {
                firmupdateLog = createSuccessLog();
            }
        }

        return firmupdateLog;
    }

    /**
     * Same field rules as the success log, but the result is "ng-other" and the error code value
     * is set.
     */
    private FirmUpdateLog[] createInstallNgLog(final String productid, final ErrorCode errorCode) {
        FirmUpdateLog firmupdateLog[] = {new FirmUpdateLog()};
        Log.d(TAG, "createInstallNgLog");

        if (productid == null || productid.length() <= 0 || mInstalledAppInfoMap == null) {
            firmupdateLog = createNgLog(errorCode);
        } else {
            CheetahApplicationInfo installAppInfo = mInstallAppInfoMap.get(productid);
            if (installAppInfo != null) {
                firmupdateLog[0].setAccFairResult("ng-other");
                firmupdateLog[0].setAccFairUpdateErrCode(errorCode.getValue());
                firmupdateLog[0].setAccFairUpdateMode("remote");

                firmupdateLog[0].setAccFairNewVersion(installAppInfo.getVersion());
                String newPiecemark = installAppInfo.getPiecemark();
                if (newPiecemark != null && !newPiecemark.equals("")) {
                    firmupdateLog[0].setAccFairNewPartsNumber(newPiecemark);
                } else {
                    firmupdateLog[0].setAccFairNewPartsNumber(productid);
                }
                if (installAppInfo.getModuleID() != null && installAppInfo.getModuleID().length() > 0) {
                    firmupdateLog[0].setAccFairUpdateModuleName(installAppInfo.getModuleID());
                } else {
                    firmupdateLog[0].setAccFairUpdateModuleName("M_" + productid);
                }

                if (mIsInstalled) {
                    CheetahApplicationInfo installedAppInfo = mInstalledAppInfoMap.get(productid);

                    firmupdateLog[0].setAccFairPreVersion(installedAppInfo.getVersion());
                    String prePiecemark = installedAppInfo.getPiecemark();
                    if (prePiecemark != null && !prePiecemark.equals("")) {
                        firmupdateLog[0].setAccFairPrePartsNumber(prePiecemark);
                    } else {
                        firmupdateLog[0].setAccFairPrePartsNumber(productid);
                    }
                } else {
                    firmupdateLog[0].setAccFairPreVersion("none");
                    firmupdateLog[0].setAccFairPrePartsNumber("none");
                }
            } else {
                firmupdateLog = createNgLog(errorCode);
            }
        }

        return firmupdateLog;
    }

    /**
     * Uses the start snapshot, since the app's record describes what is being removed; the new
     * version and parts number are always "none".
     */
    private FirmUpdateLog[] createUninstallSuccessLog(String productId) {
        FirmUpdateLog[] firmupdateLog = {new FirmUpdateLog()};
        Log.d(TAG, "createUninstallNgLog pid:" + productId);

        if (productId == null || productId.length() <= 0 || mInstalledAppInfoMap == null) {
            firmupdateLog = createSuccessLog();
        } else {
            CheetahApplicationInfo appInfo = mInstalledAppInfoMap.get(productId);
            if (appInfo != null) {
                firmupdateLog[0] = new FirmUpdateLog();
                firmupdateLog[0].setAccFairResult("success");
                firmupdateLog[0].setAccFairUpdateMode("remote");
                if(appInfo.getModuleID()== null || appInfo.getModuleID().length() == 0){
                    firmupdateLog[0].setAccFairUpdateModuleName("M_"+appInfo.getProductID());
                } else {
                    firmupdateLog[0].setAccFairUpdateModuleName(appInfo.getModuleID());
                }
                firmupdateLog[0].setAccFairNewVersion("none");
                firmupdateLog[0].setAccFairNewPartsNumber("none");
                firmupdateLog[0].setAccFairPreVersion(appInfo.getVersion());
                String prePiecemark = appInfo.getPiecemark();
                if (prePiecemark != null && !prePiecemark.equals("")) {
                    firmupdateLog[0].setAccFairPrePartsNumber(prePiecemark);
                } else {
                    firmupdateLog[0].setAccFairPrePartsNumber(productId);
                }
            } else {
                firmupdateLog = createSuccessLog();
            }
        }

        return firmupdateLog;
    }

    /**
     * Failure counterpart of the uninstall success log: result "ng-other" with the error code, and
     * the same module and parts-number fallbacks.
     */
    private FirmUpdateLog[] createUninstallNgLog (final String productId, final ErrorCode errorCode) {
        FirmUpdateLog firmupdateLog[] = {new FirmUpdateLog()};
        Log.d(TAG, "createUninstallNgLog()");

        if (productId == null || productId.length() <= 0 || mInstalledAppInfoMap == null) {
            firmupdateLog = createNgLog(errorCode);
        } else {
            Log.d(TAG, "productId = " + productId);
            CheetahApplicationInfo appInfo = mInstalledAppInfoMap.get(productId);
            if (appInfo != null) {
                firmupdateLog[0] = new FirmUpdateLog();
                firmupdateLog[0].setAccFairResult("ng-other");
                firmupdateLog[0].setAccFairUpdateErrCode(errorCode.getValue());
                firmupdateLog[0].setAccFairUpdateMode("remote");
                if(appInfo.getModuleID()== null || appInfo.getModuleID().length() == 0){
                    firmupdateLog[0].setAccFairUpdateModuleName("M_"+appInfo.getProductID());
                } else {
                    firmupdateLog[0].setAccFairUpdateModuleName(appInfo.getModuleID());
                }
                firmupdateLog[0].setAccFairNewVersion("none");
                firmupdateLog[0].setAccFairNewPartsNumber("none");
                firmupdateLog[0].setAccFairPreVersion(appInfo.getVersion());
                String prePiecemark = appInfo.getPiecemark();
                if (prePiecemark != null && !prePiecemark.equals("")) {
                    firmupdateLog[0].setAccFairPrePartsNumber(prePiecemark);
                } else {
                    firmupdateLog[0].setAccFairPrePartsNumber(productId);
                }
            } else {
                firmupdateLog = createNgLog(errorCode);
            }
        }

        return firmupdateLog;
    }

    /**
     * Minimal failure log used when nothing is known about the product, for example when
     * validation fails before any record exists.
     */
    private FirmUpdateLog[] createNgLog(final ErrorCode errorCode) {
        FirmUpdateLog firmupdateLog[] = {new FirmUpdateLog()};

        firmupdateLog[0].setAccFairUpdateMode("remote");

        firmupdateLog[0].setAccFairResult("ng-other");
        firmupdateLog[0].setAccFairUpdateErrCode(errorCode.getValue());

        return firmupdateLog;
    }

    private FirmUpdateLog[] createSuccessLog() {
        FirmUpdateLog firmupdateLog[] = {new FirmUpdateLog()};

        firmupdateLog[0].setAccFairUpdateMode("remote");

        firmupdateLog[0].setAccFairResult("success");

        return firmupdateLog;
    }

    /**
     * Sends one access log only for locked requests and returns whether the server answered 202;
     * other request kinds return true without sending anything.
     */
    private class LogWriter extends AsyncTask<AccessLog, Void, Boolean> {
        @Override
        protected Boolean doInBackground(AccessLog... params) {
            Boolean ret = false;

            if ((mRequestKind == APP_INSTALLREQ_WITH_LOCK) ||(mRequestKind == APP_UNINSTALL_REQ_WITH_LOCK)){
                if (params[0] != null) {
                    int i = 0;
                    // Up to ten attempts: 404, 503 and IOException are retried after a two-second
                    // pause, while any other response code or exception ends the loop. Ten 503
                    // replies in a row take about 20 seconds and yield false.
                    for (i = 0; i < 10; i++){
                        try {
                            CheetahLogClient cls = new CheetahLogClient();
                            Response res = cls.writeAccessLog(params[0]);
                            Log.i(TAG, "writeLog res:" + res.getResponseCode() + " retry:" + i);
                            if (!((res.getResponseCode() == 404) || (res.getResponseCode() == 503))) {
                                // Any other response code ends the retries, but only 202 counts as
                                // written.
                                if (res.getResponseCode() == 202) {
                                    ret = true;
                                }
                                break;
                            }
                        } catch (IOException e){
                            Log.d(TAG, "writeLog IOException" + " retry:" +i);
                        } catch (Exception e){
                            Log.e(TAG, "writeLog Exception", e);
                            break;
                        }

                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException exception) {
                            ; // nop
                        }
                    }
                }
            } else {
                ret = true;
            }
            return ret;
        }
    }

    /**
     * Sets WRITE_LOG before and FINISH after writing the log for locked requests, then always
     * stops the service. Subclasses report their result code first and then call this
     * onPostExecute.
     */
    private class WriteFirmUpdateLogWithStopSelf extends LogWriter {
        @Override
        protected void onPreExecute(){
            if ((mRequestKind == APP_INSTALLREQ_WITH_LOCK) ||(mRequestKind == APP_UNINSTALL_REQ_WITH_LOCK)){
                setState(STATE_WRITE_LOG);
            }
        }

        @Override
        protected void onPostExecute(Boolean result){
            if ((mRequestKind == APP_INSTALLREQ_WITH_LOCK) ||(mRequestKind == APP_UNINSTALL_REQ_WITH_LOCK)){
                setState(MarketInstallService.STATE_FINISH);
            }
            stopSelf();
        }
    }

    /**
     * While a locked request is installing or writing its final log, a SUPPRESS_ASK broadcast is
     * answered by putting false under this package's name in the ordered broadcast's result
     * extras.
     */
    public class ShutDownBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "ShutdownRcv installing:" + mIsToolInstalling + " state:" + mInstallState);
            if (mIsToolInstalling && intent.getAction().equals("jp.co.velralio.advop.monitorservice.SUPPRESS_ASK")){
                // getResultExtras(false) does not create a bundle, so nothing is answered when the
                // sender supplied no extras.
                Bundle bundle = getResultExtras(false);
                if (bundle != null) {
                    bundle.putBoolean(getPackageName(), false);
                }
            }
            else if ((mInstallState == STATE_WRITE_LOG) && (intent.getAction().equals("jp.co.velralio.advop.monitorservice.SUPPRESS_ASK"))){
                Log.d(TAG, "LogWriter processing");
                Bundle bundle = getResultExtras(false);
                if (bundle != null) {
                    bundle.putBoolean(getPackageName(), false);
                }
            }
        }

    }

    /**
     * Receives the package installer's uninstall result; "ALL" counts as success and any other
     * value, including null, as failure, and each path then writes the matching uninstall log and
     * stops.
     */
    private class UninstallResultReceiver extends BroadcastReceiver{
        public void onReceive(Context context, Intent intent){
            String res = intent.getStringExtra("UNINSTALL_RESULT");
            Log.i(TAG, "UninstResRcv res:" + res);

            // The reference service is restarted before the log is written, whatever the uninstall
            // result.
            mIsToolInstalling = false;

            final Intent intent2 = new Intent(context, CheetahInfoReferenceService.class);
            context.startService(intent2);

            if ("ALL".equals(res)){
                new WriteFirmUpdateLogWithStopSelf() {
                    @Override
                    protected void onPostExecute(Boolean result) {
                        sendResultNotify(TOOL_SUCCESSED);
                        super.onPostExecute(result);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, createUninstallSuccessLog(mProductId));
            }
            else {
                new WriteFirmUpdateLogWithStopSelf() {
                    @Override
                    protected void onPostExecute(Boolean result) {
                        sendResultNotify(TOOL_FILE_ERROR);
                        super.onPostExecute(result);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, createUninstallNgLog(mProductId, ErrorCode.UNINSTALL_FAIL));
            }
        }
    }

    /**
     * Reports the result code to CatsClient with a 30000 timeout, trying at most twice; it returns
     * 0 once a call completes and -1 if both attempts hit a timeout or IOException.
     */
    class SendResultTask extends AsyncTask<Integer, Void, Integer>{
        @Override
        protected Integer doInBackground(Integer... params){
            CatsClient catsClient = 
                new CatsClient(30000);
            int ret = -1;
            for (int retry=1;retry<=2;retry++){
                try {
                    Log.i(TAG, "sendResResponse appId:" + mApliId + " servId:" + mServiceId + " kind:" +
                            mRequestKind + " ret" + params[0]);
                    catsClient.notifyAppManagementResult(mApliId, mServiceId,
                            mRequestKind, params[0]);
                    ret = 0;
                    break;
                } catch (SocketTimeoutException ste) {
                    Log.e(TAG, "Can't notify to cats(time out) : SendResultTask", ste);
                } catch (IOException ioe) {
                    Log.e(TAG, "Can't notify to cats : SendResultTask", ioe);
                }
            }
            return ret;
        }
    }

    /**
     * Final receiver of the ordered uninstall broadcast; it only logs the accepted package count,
     * and the outcome arrives through UninstallResultReceiver.
     */
    class UninstallReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent){
            Bundle bundle = getResultExtras(false);
            if (bundle != null) {
                int num = bundle.getInt("REQ_ACCEPTED_PKG_NUM", 0);
                Log.d(TAG, "UninstRcv num:" + num);
            } else {
                Log.d(TAG, "UninstRcv num=null");
            }
        }
    }

    /**
     * The work is posted to the main looper so the result is always handled on the main thread,
     * together with the other fields it touches.
     */
    private class InstallResultReceiver extends BroadcastReceiver {
        public void onReceive(final Context context, final Intent intent) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    processInstallResult(context, intent);
                }
            });
        }

        private void processInstallResult(final Context context, final Intent intent) {
            // A missing result code defaults to success, so only an explicit code other than
            // RCS_SUCCESS is treated as a failure.
            int ret = intent.getIntExtra("INSTALL_RESULT_CODE", RCS_SUCCESS);
            Log.i(TAG, "InstResRcv ret:" + ret);
            if (ret != RCS_SUCCESS) {
                sendFailedInstall(ret);
            }
            else{
                processSuccessedInstall(context, intent);
            }
        }

        /**
         * For an archive with a product ID, it stores the real package name, writes the record and
         * removes the extraction directory. It then expands any language pack of the installed
         * package before reporting success.
         */
        private void processSuccessedInstall(Context context, Intent intent){
            String pkgName = intent.getStringExtra("PKG_NAME");
            final String productId = mApkItemsProductId;

            Log.i(TAG, "InstResRcv pid:" + productId);

            if ((productId != null) && (productId.length() > 0)) {
                String apkName = mInstallAppInfoMap.get(mApkItemsProductId).getApplicationName();
                CheetahApplicationInfo activationTargetAppInfo = null;
                if (mInstallAppInfoMap.containsKey(productId))
                    activationTargetAppInfo = mInstallAppInfoMap.get(productId);
                //packageがAppListの場合は、同名パッケージ名(name)のものをactivまた対象とする
                CheetahApplicationInfo targetPackageAppInfo = null;
                // When the new record holds a list of sub-applications, the entry whose name
                // equals the APK's name receives the package name; otherwise the record itself
                // does.
                if ((activationTargetAppInfo != null) && (activationTargetAppInfo.getApplicationInfoList() != null) &&
                        activationTargetAppInfo.getApplicationInfoList().size() > 0) {
                    Iterator<CheetahApplicationInfo> itr = activationTargetAppInfo.getApplicationInfoList().iterator();
                    while (itr.hasNext()) {
                        CheetahApplicationInfo ap = itr.next();
                        if (ap.getApplicationName().equals(apkName)) {
                            targetPackageAppInfo = ap;
                            break;
                        }
                    }
                } else {
                    targetPackageAppInfo = activationTargetAppInfo;
                }

                if (targetPackageAppInfo != null) {
                    // The package name is read from the extracted APK file itself rather than from
                    // the broadcast extra.
                    PackageInfo packageInfo = getPackageManager().getPackageArchiveInfo(mInstallResultApp.getFilePath().getPath(),
                            PackageManager.GET_META_DATA);
                    targetPackageAppInfo.setPackageName(packageInfo.packageName);
                }

                updateAppInfo();

                // installに使ったtemp dirを削除する
                deleteFile(new File(mUpdateFile.getParent()));
            }

            // The language is looked up from the package name given in the result broadcast;
            // success is reported only after the language pack has been expanded.
            String language = MetaDataUtils.getLanguageFromMetaData(context, pkgName);
            if (language != null && !language.isEmpty()) {
                LanguagePack mLanguagePack = new LanguagePack(pkgName, language, context);
                expandLangPack(context, productId, mLanguagePack);
            } else {
                sendSuccessedInstall(context, productId);
            }

        }

        private void expandLangPack(final Context context, final String productId, LanguagePack languagePack) {
            ExpandLanguageModuleTask task = new ExpandLanguageModuleTask() {
                @Override
                public void onCompleteExpandLanguagePack() {
                    sendSuccessedInstall(context, productId);
                }
            };
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, languagePack);
        }

        /**
         * Restarts the reference service, writes the install success log and then reports
         * TOOL_SUCCESSED and stops, moving the state through WRITE_LOG to FINISH.
         */
        private void sendSuccessedInstall(final Context context, String productID){
            final Intent intent2 = new Intent(context, CheetahInfoReferenceService.class);
            context.startService(intent2);


            LogWriter logWriter = new LogWriter(){
                @Override
                protected void onPreExecute(){
                    setState(STATE_WRITE_LOG);
                }
                @Override
                protected void onPostExecute(Boolean result){
                    setState(STATE_FINISH);
                    sendResultNotify(TOOL_SUCCESSED);
                    stopSelf();
                }
            };
            logWriter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,createInstallSuccessLog(productID));
        }

        /**
         * The raw installer code is kept in mErrorCode because the log task's onPostExecute needs
         * it, and there the name result refers to the Boolean log outcome.
         */
        private void sendFailedInstall(int result){
            mErrorCode = result;
            int resultCode = RCS_FAILED;

            mIsToolInstalling = false;

            new WriteFirmUpdateLogWithStopSelf(){
                @Override
                protected void onPostExecute(Boolean result) {
                    int return_error;
                    // Maps the installer's code onto the tool codes: -4 gives TOOL_MEMORY_ERROR,
                    // -3 and 102 give TOOL_FILE_ERROR and every other value gives
                    // TOOL_OTHER_ERROR.
                    switch (mErrorCode){
                        case -4:
                            return_error = TOOL_MEMORY_ERROR;
                            break;
                        case -3:
                        case 102:
                            return_error = TOOL_FILE_ERROR;
                            break;
                        default:
                            return_error = TOOL_OTHER_ERROR;
                    }
                    sendResultNotify(return_error);
                    super.onPostExecute(result);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, createInstallNgLog(mApkItemsProductId, ErrorCode.convPkgInstErrorCode(mErrorCode)));
        }
    }

    /**
     * Runs on the main thread through mHandler; it validates the extracted APK for the machine
     * type and then starts either a fresh install or an update through arbitration.
     */
    class InstallRunnbaleTask implements Runnable {


        private SystemConfiguration.MachineType type;

        public InstallRunnbaleTask(SystemConfiguration.MachineType type){
            this.type = type;
        }

        @Override
        public void run() {
            PackageManager packageManager = MarketInstallService.this.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageArchiveInfo(
                    mUpdateFile.getPath(), PackageManager.GET_META_DATA);
            // The required-function meta-data is read only when the archive parsed; a null string
            // is passed on to the LP check as is.
            Bundle metaData = (packageInfo != null) ? packageInfo.applicationInfo.metaData : null;
            String requiredFunctionString = null;
            if (metaData != null) {
                requiredFunctionString = metaData
                        .getString("jp.co.velralio.advop.metadata.RequiredFunction");
            }
            boolean isError = false;
            // Validation fails if the APK cannot be parsed, if an LP machine cannot run what it
            // requires, or if InstallValidationCheck rejects it; any of these writes
            // DEPENDENCY_CHECK_FAIL and reports TOOL_OTHER_ERROR.
            if (packageInfo == null) {
                isError = true;
            } else if (SystemConfiguration.MachineType.LP.equals(type)
                    && !LimitFunctionUtil.isInstallablePrintOnlyMachine(requiredFunctionString)) {
                isError = true;
            } else if (!InstallValidationCheck.getInstance().isValidApplication(
                    packageInfo)) {
                isError = true;
            }

            if (isError) { // 検証エラーの場合は終了する
                new WriteFirmUpdateLogWithStopSelf(){
                    @Override
                    protected void onPostExecute(Boolean result){
                        sendResultNotify(TOOL_OTHER_ERROR);
                        super.onPostExecute(result);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, createNgLog(ErrorCode.DEPENDENCY_CHECK_FAIL));
            } else {
                Intent intent = new Intent(INTENT_ACTION_INSTALL);
                Log.i(TAG, "InstTask uri:" + mInstallAppUri.toString());
                intent.putExtra("INSTALL_APP_URI", mInstallAppUri);

                //ApplicationInfo を使って既に同一製品IDがインストールされているか確認する
                final String pkgName = getPackageNameFromProductID(mApkItemsProductId);
                mIsInstalled = isInstalled(pkgName, mContext);
                // An update goes through Adjuster with MODE 0, and ArbitationResultReceiver
                // resends the install broadcast when arbitration succeeds.
                if(mIsInstalled){    //upgradeの場合
                    Log.i(TAG, "update:" + pkgName);
                    intent.putExtra("PKG_NAME",pkgName);
                    // 0: 更新
                    intent.putExtra("MODE", 0);
                    if (mArbitationResultReceiver == null){
                        mArbitationResultReceiver = new ArbitationResultReceiver();
                        IntentFilter ret = new IntentFilter();
                        ret.addAction("jp.co.velralio.advop.installer.local.ARBITATION_FINISH");
                        LocalBroadcastManager.getInstance(mContext).registerReceiver(mArbitationResultReceiver, ret);
                    }

                    mAdjuster = new Adjuster(getApplicationContext(),intent);
                    mAdjuster.start();
                } else{        //install
                    // A fresh install skips arbitration: the result receiver is registered once
                    // and the install broadcast is sent directly.
                    if (mInstallResultReceiver == null){
                        mInstallResultReceiver = new InstallResultReceiver();
                        IntentFilter ret = new IntentFilter();
                        ret.addAction("com.android.packageinstaller.INSTALL_RESULT");
                        MarketInstallService.this.registerReceiver(mInstallResultReceiver, ret);
                    }
                    MarketInstallService.this.sendBroadcast(intent);
                }
            }
        }

    }

    /**
     * Handles the Adjuster result for both update (MODE 0) and uninstall (MODE 1); a failure logs
     * ARBITRATION_FAILURE with the install or uninstall log and reports TOOL_APP_STOP_ERROR.
     */
    private class ArbitationResultReceiver extends BroadcastReceiver{
        public void onReceive(final Context context, final Intent intent){

            // Arbitration has ended, so the Adjuster reference is dropped before the result is
            // handled.
            mAdjuster = null;
            int mode = intent.getIntExtra("MODE", -1);
            Boolean result = intent.getBooleanExtra("RESULT", false);

            if (!result){
                Log.w(TAG, "ArbResRcv: failed");
                if (mode == 0){
                    new WriteFirmUpdateLogWithStopSelf(){
                        @Override
                        protected void onPostExecute(Boolean result) {
                            sendResultNotify(TOOL_APP_STOP_ERROR);
                            super.onPostExecute(result);
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, createInstallNgLog(mApkItemsProductId, ErrorCode.ARBITRATION_FAILURE));
                }
                else{
                    new WriteFirmUpdateLogWithStopSelf(){
                        @Override
                        protected void onPostExecute(Boolean result) {
                            sendResultNotify(TOOL_APP_STOP_ERROR);
                            super.onPostExecute(result);
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, createUninstallNgLog(mProductId, ErrorCode.ARBITRATION_FAILURE));
                }
            }
            else{
                if (mode == 0){
                    Log.d(TAG, "ArbResRcv: mode=update");
                    Intent intent2 = new Intent();
                    intent2.setAction("com.android.packageinstaller.INSTALL_FROM_SD");
                    // All extras of the arbitration result are copied onto the install broadcast,
                    // and they become its install parameters.
                    intent2.putExtras(intent.getExtras());

                    if (mInstallResultReceiver == null){
                        mInstallResultReceiver = new InstallResultReceiver();
                        IntentFilter ret = new IntentFilter();
                        ret.addAction("com.android.packageinstaller.INSTALL_RESULT");
                        registerReceiver(mInstallResultReceiver, ret);
                    }

                    sendBroadcast(intent2);
                }
                else if (mode == 1){
                    Log.d(TAG, "ArbResRcv: mode=uninstall");
                    Intent intent2 = new Intent();
                    intent2.setAction(INTENT_ACTION_UNINSTALL);
                    intent2.putExtras(intent.getExtras());

                    UninstallReceiver receiver = new UninstallReceiver();
                    // The uninstall outcome is delivered separately as REMOTE_UNINSTALL_RESULT to
                    // UninstallResultReceiver, which writes the log and stops.
                    sendOrderedBroadcast( intent2, null, receiver, null, 0, null, null);
                }
                else {
                    // A mode that is neither 0 nor 1, including the -1 default for a missing
                    // extra, is reported as a system error.
                    Log.w(TAG, "ArbResRcv: mode=other " + mode);

                    new WriteFirmUpdateLogWithStopSelf() {
                        @Override
                        protected void onPostExecute(Boolean result) {
                            sendResultNotify(TOOL_OTHER_ERROR);
                            super.onPostExecute(result);
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, createNgLog(ErrorCode.SYSTEM_ERROR));
                }
            }
        }
    }

    /**
     * Queries the machine type over the network on its own thread, then hands the result to the
     * main thread for validation.
     */
    class CatConfigThreadTask extends Thread {

        @Override
        public void run() {
            CatsClient catsClient = 
                new CatsClient(30000);
            SystemConfiguration.MachineType machineType = SystemConfiguration.MachineType.MFP;
            try {
                int machineTypeInt = catsClient.getSysconfig().getMachineType()
                        .intValue();
                // A machine type of 1 selects LP; any other value, or an IOException, keeps MFP.
                if (machineTypeInt == 1) {
                    machineType = SystemConfiguration.MachineType.LP;
                }
            } catch (IOException e) {
                Log.e(TAG, "<IOException>", e);
            }
            mHandler.post(new InstallRunnbaleTask(machineType));
        }

    }

    /**
     * Final receiver of the GET_APP_INFO ordered broadcast; it builds the new application record
     * from the reported name and version and then starts the machine-type check.
     */
    private class AppInfoResultReceiver extends  BroadcastReceiver {
        public AppInfoResultReceiver(){
        }

        @Override
        public void onReceive(Context context,  Intent intent){
            int ret = getResultCode();
            Log.i(TAG, "AppInfoResRcv ret:" + ret);

            // Any non-zero result code means the APK could not be read, giving an ILLEGAL_FILE log
            // and TOOL_FILE_ERROR.
            if (ret != 0)
            {
                mIsToolInstalling = false;
                new WriteFirmUpdateLogWithStopSelf(){
                    @Override
                    protected void onPostExecute(Boolean result) {
                        sendResultNotify(TOOL_FILE_ERROR);
                        super.onPostExecute(result);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, createNgLog(ErrorCode.ILLEGAL_FILE));
            }
            else{
                Bundle bundle = getResultExtras(false);
                if (bundle == null){
                    Log.i(TAG, "AppInfoResRcv extra is null");
                    mIsToolInstalling = false;
                    new WriteFirmUpdateLogWithStopSelf(){
                        @Override
                        protected void onPostExecute(Boolean result) {
                            sendResultNotify(TOOL_FILE_ERROR);
                            super.onPostExecute(result);
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, createNgLog(ErrorCode.SYSTEM_ERROR));
                }
                else {

                    mInstallResultApp.setAppName(bundle.getString("APP_NAME"));
                    mInstallResultApp.setVersion(bundle.getString("APP_VER"));

                    // The record is built only when the descriptor gave a product ID; the
                    // machine-type check runs either way.
                    if ((mApkItemsProductId != null) && (mApkItemsProductId.length() > 0)) {

                        mInstallAppInfoMap = new HashMap<String, CheetahApplicationInfo>();
                        String tmp = bundle.getString("APP_VER");
                        String moduleId = "";
                        String version = "";

                        if (tmp != null) {
                            // The version string is split at its last underscore: "MOD_1.2.3"
                            // gives module ID "MOD" and version "1.2.3", "1.0" gives version
                            // "1.0", and "_1.0", whose underscore is at index 0, keeps "_1.0"
                            // whole as the version.
                            int index = tmp.lastIndexOf("_");
                            if (index > 0) {
                                moduleId = tmp.substring(0, index);
                                version = tmp.substring(index + 1);
                            } else {
                                version = tmp;
                            }
                        }
                        String id = mApkItemsProductId;
                        String name = mApkItemsAppName;
                        if (name == null)
                            name = bundle.getString("APP_NAME");
                        String type = "TYPEJ_APPLICATION";

                        String licenseUID = "";

                        ApplicationInfoActivateState actState = ApplicationInfoActivateState.DEACTIVATED;

                        try {
                            // An update keeps the existing activation state and license UID, so
                            // reinstalling does not deactivate the app; a new product starts
                            // DEACTIVATED with an empty UID.
                            if (mInstalledAppInfoMap.containsKey(mApkItemsProductId)) {
                                CheetahApplicationInfo ap = mInstalledAppInfoMap.get(mApkItemsProductId);
                                actState = ap.getActivationState();
                                licenseUID = ap.getLicenseUID();
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "<Exception>",  e);
                        }

                        // The package name is looked up from the stored records, so it is null for
                        // a new product until processSuccessedInstall sets it from the APK.
                        CheetahApplicationInfo appInfo = new CheetahApplicationInfo(name, version, moduleId, type, id, licenseUID,
                                actState, getPackageNameFromProductID(id), mApkItemsIsNeedActivate, mApkItemsModuleId,
                                mApkItemsIsDalpFileSave, mApkItemsDalpFilePath);

                        // Hybrid アプリとして登録する
                        appInfo.setApplicationType(ApplicationInfoApplicationType.HYBRID);
                        appInfo.setTool("market");

                        mInstallAppInfoMap.put(id, appInfo);
                        mInstallResultApp.setProductID(id);
                        mInstallResultApp.setFilePath(mUpdateFile);

                    }
                    // Starts the background machine-type query; the install continues in
                    // InstallRunnbaleTask on the main thread.
                    new CatConfigThreadTask().start();
                }
            }
        }
    }
}
