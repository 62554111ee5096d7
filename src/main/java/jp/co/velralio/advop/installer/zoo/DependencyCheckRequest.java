/*
 * Asks the server whether the listed product IDs can be installed or updated, and passes the
 * answer to a listener as a UI return code plus supporting data. post() reads the stored records
 * of installed applications and picks one of two requester calls by mode. It maps the server's
 * result code to a UIReturnCode and then branches on it. On success it builds a product-ID map of
 * application info. On a missing dependency or a conditional install it fills a list of needed
 * components through the private helpers, each of which reads only the first entry of the first
 * validity check result. Every path, including exceptions, ends in one notification that carries
 * the code, the raw server code, the map, the list and the mode.
 */
package jp.co.velralio.advop.installer.zoo;

import android.content.Context;
import android.util.Log;

import com.velralio.mdm.common.sdk.activation.bean.ValidityErrCauseInfo;
import com.velralio.mdm.common.sdk.activation.bean.ValidityNeedToFirmware;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.velralio.advop.serverinstall.ResponseValidityCheck;
import jp.co.velralio.advop.serverinstall.bean.ComponentInfo;
import jp.co.velralio.advop.serverinstall.bean.ValidityCheckResult;
import jp.co.velralio.advop.serverinstall.bean.ValidityFirmwareInfo;
import jp.co.velralio.advop.serverinstall.bean.ValidityPackageInfo;
import jp.co.velralio.advop.serverinstall.exception.CheetahActivationReturnCode;
import jp.co.velralio.advop.serverinstallui.ApplicationInfoActivateState;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfo;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfoDocument;
import jp.co.velralio.advop.serverinstallui.bean.CheetahDependComponentInfo;
import jp.co.velralio.advop.serverinstallui.exception.UIReturnCode;
import jp.co.velralio.advop.serverinstallui.exception.UIReturnCodeMap;

/**
 * Class of the request of dependency check.<BR>
 * This class inherits EdcServerRequest class..<BR>
 *
 */
public class DependencyCheckRequest extends EdcServerRequest {

    private static final String TAG = "Inst:Z:DepChkReq";
    /**
     * May be null, in which case notifyDependencyCheckResult drops the result silently.
     */
    IDependencyCheckResultListener mListener;
    ArrayList<String> mProductIdList;
    int mMode = EdcServerRequest.MODE_INSTALL;
    Context mContext;
    /**
     * Holds the extra component descriptions sent with both judgment calls; the constructor puts
     * ssdkInfo first without a null check and adds javaVmInfo only when it is non-null.
     */
    private final List<ComponentInfo> mAdditionalComponentInfo;

    //Constructor
    public DependencyCheckRequest(IDependencyCheckResultListener listener, ArrayList<String> productIdList,
            int mode, ComponentInfo ssdkInfo, ComponentInfo javaVmInfo, Context context) {
        mListener = listener;
        // Copied so that later changes to the caller's list do not alter what post() sends.
        mProductIdList = new ArrayList<String>(productIdList);
        mMode = mode;
        mContext = context;
        mAdditionalComponentInfo = new ArrayList<>();
        mAdditionalComponentInfo.add(ssdkInfo);
        if(javaVmInfo!=null){
            mAdditionalComponentInfo.add(javaVmInfo);
        }
    }

    /**<PRE>
     * Notify the listener which has been set at DependencyCheckRequest constructor
     * that the DependencyCheck result.
     * </PRE>
     * @param result	DependencyCheckResult to pass to listener
     */
    void notifyDependencyCheckResult(DependencyCheckResult result){
        if(mListener != null){
            mListener.onReceiveDependencyCheckResult(result);
        }
    }//notifyDependencyCheckResult()

    /**<PRE>
     * Start the dependency check communication.<BR>
     * Inherits from EdcServerRequest class.
     * </PRE>
     */
    @Override
    public void post() {

        // These defaults are what gets reported when an exception is thrown before or during the
        // server call. For example, an IOException sets ret to IOExceptionError but leaves
        // errorCode at CheetahInternalError.
        UIReturnCode ret = UIReturnCode.UIInternalError;
        CheetahActivationReturnCode errorCode = CheetahActivationReturnCode.CheetahInternalError;

        // Both stay null unless one of the branches below fills them, so the listener can receive
        // null for the map, the list or both.
        Map<String, CheetahApplicationInfo> mInstallAppInfoMap = null;
        List<CheetahDependComponentInfo> mDependComponentInfo = null;

        try{
            CheetahApplicationInfoDocument mCheetahApplicationInfoDocument;
            // Load installed app info
            mCheetahApplicationInfoDocument = new CheetahApplicationInfoDocument(logger);
            // Used only in the success branch, to carry term, license UID and activation state
            // over from products that are already installed.
            HashMap<String, CheetahApplicationInfo> mInstallApplicationInfo
            = mCheetahApplicationInfoDocument.readCheetahApplicationInfo();
            Log.i(TAG,"dependencyChk start mode:"+mMode);
            final ResponseValidityCheck rspChk;
            // MODE_INSTALL asks for a device and component judgment. Any other mode asks for a
            // component-only judgment with the flag set to false.
            if(mMode == EdcServerRequest.MODE_INSTALL){
                rspChk = requester.cheetahDeviceAndComponentJudgment(mProductIdList, mAdditionalComponentInfo, mContext);
            }else{
                rspChk = requester.cheetahComponentJudgment(mProductIdList, mAdditionalComponentInfo, false, mContext);
            }
            // ret may be overwritten by the branches below, while errorCode keeps the raw server
            // result for the listener.
            ret = UIReturnCodeMap.getUIReturnCodeFromCheetahActivationReturnCode(rspChk.getResults());
            errorCode = rspChk.getResults();
            Log.i(TAG,"dependencyChk: ret=" + ret);

            // A Success result can still yield an empty map, either when the server returns no
            // results or when the first entry does not report EDCServerSuccess.
            if(ret == UIReturnCode.Success) {
                // get cheetah application information
                mInstallAppInfoMap = new HashMap<String, CheetahApplicationInfo>();
                final List<ValidityCheckResult> validityCheckResultList = rspChk.getValidityCheckResult();
                if (validityCheckResultList != null && validityCheckResultList.size() != 0) {
                    if(validityCheckResultList.get(0).getValidityCheckResultEntryList().size() != 0){
                        // if connect success
                        if(validityCheckResultList.get(0).getValidityCheckResultEntryList().get(0)
                                .getResults().equals(CheetahActivationReturnCode.EDCServerSuccess)){
                            final List<ValidityPackageInfo> validitySelectAppList
                            = validityCheckResultList.get(0).getValidityCheckResultEntryList().get(0).getValiditySelectPackageInfoList();
                            if(validitySelectAppList != null){
                                for (ValidityPackageInfo info : validitySelectAppList) {
                                    // Packages whose own result is not EDCServerSuccess are
                                    // skipped, so the map can hold fewer products than were
                                    // requested.
                                    if(info.getResults() == CheetahActivationReturnCode.EDCServerSuccess){
                                        String productId = info.getProductId();
                                        Log.d(TAG,"productId:"+productId);
                                        // For an installed product, title, new version and file
                                        // size come from the server, while term, license UID and
                                        // activation state are kept from the stored record.
                                        if(mInstallApplicationInfo.containsKey(productId)){
                                            mInstallAppInfoMap.put(info.getProductId(),
                                                    new CheetahApplicationInfo(info.getTitle(),
                                                            info.getNewVersion(),
                                                            mInstallApplicationInfo.get(productId).getTerm(),
                                                            info.getProductId(),
                                                            mInstallApplicationInfo.get(productId).getLicenseUID(),
                                                            mInstallApplicationInfo.get(productId).getActivationState(),
                                                            "", info.getFileSize()));
                                        }else{
                                            // A product with no stored record gets the default
                                            // term "TYPEJ_APPLICATION", an empty license UID and
                                            // DEACTIVATED.
                                            mInstallAppInfoMap.put(info.getProductId(),
                                                    new CheetahApplicationInfo(info.getTitle(),
                                                            info.getNewVersion(),
                                                            "TYPEJ_APPLICATION",
                                                            info.getProductId(),
                                                            "",
                                                            ApplicationInfoActivateState.DEACTIVATED,
                                                            "", info.getFileSize()));
                                        }
                                    }
                                }
                            }
                        }
                    }

                }
            }else if(ret == UIReturnCode.ServerDependentComponentIsNotInstalled){ //depended other component
                Log.d(TAG,"depends components");
                mDependComponentInfo = new ArrayList<CheetahDependComponentInfo>();
                // The helper's result replaces ret. It is ServerDependentComponentIsNotInstalled
                // when the first entry lists error causes, and ServerDependencyCheckError
                // otherwise.
                ret = checkComponentDependent(rspChk.getValidityCheckResult(),mDependComponentInfo);

            }else if(ret == UIReturnCode.ServerConditionalInstallation){
                Log.d(TAG,"conditional install");
                mDependComponentInfo = new ArrayList<CheetahDependComponentInfo>();

                // The firmware check comes first. If both firmware and application updates are
                // listed, the result is an error and mDependComponentInfo stays empty, because
                // hasApplicationUpdate is never reached.
                if(hasPlatformUpdate(rspChk.getValidityCheckResult())){
                    Log.i(TAG,"need jvm updates");
                    ret = UIReturnCode.ServerDependencyCheckError;
                }else if(hasApplicationUpdate(rspChk.getValidityCheckResult(),mDependComponentInfo)){
                    Log.i(TAG,"need app updates");
                    ret = UIReturnCode.ServerConditionalInstallation;
                }else{
                    Log.i(TAG,"need other settings");
                    // Conditional installation with neither firmware nor application updates
                    // listed is also reported as a dependency check error.
                    ret = UIReturnCode.ServerDependencyCheckError;
                }
            }
        }catch(IOException e){
            Log.e(TAG,"<IOException>",e);
            ret = UIReturnCode.IOExceptionError;
        }catch(Exception e){
            Log.e(TAG,"<Exception>",e);
            ret = UIReturnCode.UIInternalError;
        }
        Log.i(TAG,"dependencyChk end retCode:" + ret);
        // The one place the listener is told. errorCode can disagree with ret here, for example
        // when a conditional result was turned into ServerDependencyCheckError.
        notifyDependencyCheckResult(new DependencyCheckResult(ret, errorCode, mInstallAppInfoMap, mDependComponentInfo, mMode));

    }//post()

    /**
     * Returns true when the first entry of the first result lists any update packages, appending
     * one title and new-version pair per package to the given list. It returns false without
     * touching the list otherwise.
     */
    private boolean hasApplicationUpdate(List<ValidityCheckResult> validityCheckResultList,
            List<CheetahDependComponentInfo> mDependComponentInfo){
        if (validityCheckResultList != null && validityCheckResultList.size() != 0) {
            if(validityCheckResultList.get(0).getValidityCheckResultEntryList().size() != 0){
                final List<ValidityPackageInfo> validityUpdatePackageInfoList
                = validityCheckResultList.get(0).getValidityCheckResultEntryList().get(0).getValidityUpdatePackageInfoList();
                if(validityUpdatePackageInfoList != null && validityUpdatePackageInfoList.size() != 0){
                    for (ValidityPackageInfo info : validityUpdatePackageInfoList) {
                        // The product ID is only logged; the list records title and version.
                        String productId = info.getProductId();
                        Log.d(TAG,"productId:"+productId);
                        mDependComponentInfo.add(new CheetahDependComponentInfo(info.getTitle(), info.getNewVersion()));
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only the presence of firmware updates matters; their contents are not read.
     */
    private boolean hasPlatformUpdate(List<ValidityCheckResult> validityCheckResultList){
        if (validityCheckResultList != null && validityCheckResultList.size() != 0) {
            if(validityCheckResultList.get(0).getValidityCheckResultEntryList().size() != 0){
                final List<ValidityFirmwareInfo> validityUpdateFirmwareInfoList
                = validityCheckResultList.get(0).getValidityCheckResultEntryList().get(0).getValidityUpdateFirmwareInfoList();
                if(validityUpdateFirmwareInfoList != null && validityUpdateFirmwareInfoList.size() != 0){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Collects up to three dependent modules from the first error cause's firmware requirement
     * into the given list and returns the code to report.
     */
    private UIReturnCode checkComponentDependent(List<ValidityCheckResult> validityCheckResultList,
            List<CheetahDependComponentInfo> mDependComponentInfo){
        if (validityCheckResultList != null && validityCheckResultList.size() != 0) {
            if(validityCheckResultList.get(0).getValidityCheckResultEntryList().size() != 0){
                final List<ValidityErrCauseInfo> validityErrCauseInfoList
                = validityCheckResultList.get(0).getValidityCheckResultEntryList().get(0).getValidityErrCauseInfoList();
                if(validityErrCauseInfoList != null && validityErrCauseInfoList.size() != 0){
                    //Is there dependent component ? (only the first cause is examined)
                    for (ValidityErrCauseInfo info : validityErrCauseInfoList) {
                        ValidityNeedToFirmware firm = info.getValidityNeedToFirmware();
                        String appName;
                        String appVer;
                        appName = firm.getModuleId1();
                        appVer = firm.getVersionFrom1();
                        Log.d(TAG,"app1Name: "+appName);
                        Log.d(TAG,"app1Ver:"+appVer);
                        // The modules are read as a chain: module 2 is read only if module 1 has a
                        // name, and module 3 only if module 2 has one. For example, names "A", ""
                        // and "C" add only A.
                        if(appName != null && !appName.isEmpty()){
                            mDependComponentInfo.add(new CheetahDependComponentInfo(appName, appVer));
                            appName = firm.getModuleId2();
                            appVer = firm.getVersionFrom2();
                            Log.d(TAG,"app2Name: "+appName);
                            Log.d(TAG,"app2Ver:"+appVer);
                            if(appName != null && !appName.isEmpty()){
                                mDependComponentInfo.add(new CheetahDependComponentInfo(appName, appVer));
                                appName = firm.getModuleId3();
                                appVer = firm.getVersionFrom3();
                                Log.d(TAG,"app3Name: "+appName);
                                Log.d(TAG,"app3Ver:"+appVer);
                                if(appName != null && !appName.isEmpty()){
                                    mDependComponentInfo.add(new CheetahDependComponentInfo(appName, appVer));
                                }
                            }
                        }
                        break;
                    }
                    // Returned whenever the cause list is non-empty, even if no module name was
                    // found and the list stays empty.
                    return UIReturnCode.ServerDependentComponentIsNotInstalled;
                }
            }
        }
        return UIReturnCode.ServerDependencyCheckError;
    }

}
