/*
 * Downloads the package for one product, unpacks each downloaded file, reads its descriptor for
 * application info and reboot needs, and reports the outcome to a listener. post() calls the
 * new-install or update download by mode into a fixed directory. On server success it builds, for
 * each download result, a list of install files according to the application type. It reads the
 * DALP descriptor through DALPInfoUtil and fills two maps keyed by the product ID found in that
 * descriptor. Any descriptor that asks for a reboot sets mNeedReboot, which the listener receives
 * together with the original application info and the result.
 */
package jp.co.velralio.advop.installer.zoo;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import jp.co.velralio.advop.serverinstall.ResponseComponentDownload;
import jp.co.velralio.advop.serverinstall.bean.ComponentInfo;
import jp.co.velralio.advop.serverinstall.bean.DownloadResultInfo;
import jp.co.velralio.advop.serverinstall.exception.CheetahActivationReturnCode;
import jp.co.velralio.advop.serverinstall.util.UnZipUtil;
import jp.co.velralio.advop.serverinstallui.ApplicationInfoApplicationType;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfo;
import jp.co.velralio.advop.serverinstallui.bean.CheetahRequestParameter;
import jp.co.velralio.advop.serverinstallui.exception.UIReturnCode;
import jp.co.velralio.advop.serverinstallui.exception.UIReturnCodeMap;
import jp.co.velralio.advop.serverinstallui.util.DALPInfoUtil;

import org.xml.sax.SAXException;

/**<PRE>
 * Class of the request of download.
 *
 */
public class DownloadRequest extends EdcServerRequest {

    private static final String TAG = "Inst:Z:DwldReq";
    /**
     * Fixed target directory passed to both download calls; the file paths in the results are read
     * back from the response rather than built from it.
     */
    private static final String DOWNLOAD_PATH = "/data/data/jp.co.velralio.advop.installer/cheetah/NewFolder/";

    protected IDownloadResultListener mListener;
    private int mMode;
    private CheetahApplicationInfo mInstallAppInfo;
    /**
     * Set during post() and never reset, so once any downloaded package asks for a reboot the flag
     * stays true for this instance.
     */
    private boolean mNeedReboot = false;
    private Context mContext = null;
    /**
     * Decides how install files are gathered: extracted APKs for MONO, the downloaded file itself
     * for HYBRID.
     */
    private final ApplicationInfoApplicationType mAppType;
    /**
     * Built as in the dependency check: ssdkInfo always first, javaVmInfo only when non-null.
     */
    private final List<ComponentInfo> mAdditionalComponentInfo;

    /**<PRE>
     * Constructor of DownloadRequest class.<BR>
     *
     * </PRE>
     * @param	listener	listener whitch manage the result
     * @param	installInfo	application information inquiring
     * @param	mode		MODE_INSTALL or MODE_UPDATE
     * @param	appType		application type ("MONO" or "HYBRID")
     */
    public DownloadRequest(IDownloadResultListener listener, CheetahApplicationInfo installInfo, int mode,
            ComponentInfo ssdkInfo, ComponentInfo javaVmInfo, ApplicationInfoApplicationType appType, Context context){
        mListener = listener;
        mInstallAppInfo = installInfo;
        mMode = mode;
        mAppType = appType;
        mContext = context;
        mAdditionalComponentInfo = new ArrayList<>();
        mAdditionalComponentInfo.add(ssdkInfo);
        if(javaVmInfo!=null){
            mAdditionalComponentInfo.add(javaVmInfo);
        }
    }//DownloadRequest() constructor

    /**<PRE>
     * Notify the listener which has been set at DownloadRequest constructor
     * that the download result.
     * </PRE>
     * @param	result	DownloadResult to pass to listener
     */
    void notifyDownloadResult(DownloadResult result){
        if(mListener != null){
            mListener.onReceiveDownloadResult(result,mInstallAppInfo,mNeedReboot);
        }
    }//notifyDownloadResult()

    /**<PRE>
     * Start the download communication.<BR>
     * Inherits from EdcServerRequest class.
     * </PRE>
     */
    @Override
    public void post() {
        UIReturnCode ret = UIReturnCode.UIInternalError;
        CheetahActivationReturnCode errorCode = CheetahActivationReturnCode.CheetahInternalError;
        // Both maps start empty and are reported even on failure, possibly partly filled if an
        // exception hits mid-loop.
        Map<String, List<File>> mInstallObjects = new HashMap<String, List<File>>();
        String mErrorMessage = "";
        HashMap<String, List<CheetahApplicationInfo>> mInstallAppInfoMap = new HashMap<String, List<CheetahApplicationInfo>>();
        try{
            List<String> pdtIdList = new ArrayList<String>();
            // Only the one product held in mInstallAppInfo is requested.
            pdtIdList.add(mInstallAppInfo.getProductID());
            Log.i(TAG,"start");
            final ResponseComponentDownload resComponentDw;
            if(mMode == EdcServerRequest.MODE_INSTALL){
                resComponentDw
                = requester.cheetahDownloadForNew(pdtIdList, DOWNLOAD_PATH, mAdditionalComponentInfo, mContext);
            }else{
                resComponentDw
                = requester.cheetahDownloadForUpdate(pdtIdList, DOWNLOAD_PATH, mAdditionalComponentInfo, mContext);
            }
            // The maps are filled only on EDCServerSuccess; for other results ret is still mapped
            // below, and the maps stay empty.
            if (resComponentDw.getResults() == CheetahActivationReturnCode.EDCServerSuccess) {
                Log.i(TAG,"download success");
                List<DownloadResultInfo> dwInfoList = resComponentDw.getDownloadResultInfoList();

                for(DownloadResultInfo info : dwInfoList){
                    Log.i(TAG,"dwInfoList:loop");
                    // unzip
                    String tempFilePathName;
                    List<File> mApkFileList = null;
                    UnZipUtil mUnZipUtil = new UnZipUtil(logger);
                    tempFilePathName = info.getFilePath();
                    // With any type other than MONO or HYBRID, mApkFileList stays null and null is
                    // stored for that product.
                    if(mAppType == ApplicationInfoApplicationType.MONO){
                        mApkFileList = mUnZipUtil.loadApkFile(tempFilePathName);
                    }else if(mAppType == ApplicationInfoApplicationType.HYBRID){
                        // when HYBRID, the downloaded file itself is the install object.
                        mApkFileList = new ArrayList<File>();
                        mApkFileList.add(new File(tempFilePathName));
                        mUnZipUtil.loadApkFile(tempFilePathName);
                    }
                    // The descriptor comes from the same downloaded file as the install files.
                    File mDalpFile = mUnZipUtil.loadDalpFile(tempFilePathName);
                    List<CheetahApplicationInfo> mNewAppInfoList = null;
                    mNewAppInfoList = DALPInfoUtil.readAppInfo(mDalpFile,
                            new CheetahRequestParameter().getCountryCode());
                    // The key is the product ID of the first application in the descriptor, not
                    // the requested ID. It stays null when the descriptor yields no applications.
                    // A later result with the same key replaces the earlier entry in both maps.
                    String productId = null;
                    if(mNewAppInfoList.size() != 0){
                        productId = mNewAppInfoList.get(0).getProductID();
                    }
                    mInstallObjects.put(productId, mApkFileList);
                    mInstallAppInfoMap.put(productId, mNewAppInfoList);
                    // The flag is only ever set, never cleared, so one package that needs a reboot
                    // marks the whole download.
                    if(DALPInfoUtil.isNeedReboot(mDalpFile)==true){
                        mNeedReboot = true;
                    }
                }
            }
            // Reached only if the loop finishes; an exception inside it leaves errorCode at
            // CheetahInternalError.
            ret = UIReturnCodeMap.getUIReturnCodeFromCheetahActivationReturnCode(resComponentDw.getResults());
            errorCode = resComponentDw.getResults();

        }catch(IOException e){
            Log.e(TAG,"<IOException>",e);
            ret = UIReturnCode.IOExceptionError;
        }catch(SAXException e){
            Log.e(TAG,"<SAXException>",e);
            ret = UIReturnCode.IOExceptionError;
        }catch(ParserConfigurationException e){
            Log.e(TAG,"<ParserConfigurationException>",e);
            ret = UIReturnCode.IOExceptionError;
        }catch(Exception e){
            Log.e(TAG,"<Exception>",e);
            ret = UIReturnCode.IOExceptionError;
        }
        Log.i(TAG,"download end retCode:" + ret);
        // The only notification, sent on every path with the mode and whatever the maps hold at
        // this point.
        notifyDownloadResult(new DownloadResult(ret, errorCode, mErrorMessage, mInstallObjects, mInstallAppInfoMap, mMode));
    }//post()

}
