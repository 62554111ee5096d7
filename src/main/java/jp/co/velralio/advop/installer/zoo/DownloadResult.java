package jp.co.velralio.advop.installer.zoo;

import java.io.File;
import java.util.List;
import java.util.Map;

import jp.co.velralio.advop.serverinstall.exception.CheetahActivationReturnCode;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfo;
import jp.co.velralio.advop.serverinstallui.exception.UIReturnCode;

/**<PRE>
 * Class for getting the result of download.
 *
 */
public class DownloadResult {
    private UIReturnCode mUIReturnCode = UIReturnCode.UIInternalError;
    /**
     * Keeps the server's raw code next to the UI code that was mapped from it.
     */
    private CheetahActivationReturnCode mErrorCode		        = CheetahActivationReturnCode.CheetahInternalError;
    private String mMessage;
    /**
     * Keyed by the first product ID in each DALP. The key can be null, and a value list can be
     * null for app types other than MONO or HYBRID.
     */
    private Map<String, List<File>> mInstallObjects;
    private Map<String, List<CheetahApplicationInfo>> mAppInfoList;
    private int mMode;

    /**<PRE>
     * Constructor of DownloadResult class.
     * </PRE>
     * @param	uiReturnCode		return from UI(to MainPage) result
     * @param	cheetahActivationReturnCode	return from server result
     * @param	  message		return ErrorMessage
     * @param	installObjects	object of application installation
     * @param	  appInfoList	application information list
     */
    public DownloadResult(UIReturnCode uiReturnCode,
            CheetahActivationReturnCode cheetahActivationReturnCode,
            String message,
            Map<String, List<File>> installObjects,
            Map<String, List<CheetahApplicationInfo>> appInfoList, int mode){

        // Every setter stores the reference as given. The maps are shared with the request that
        // built them.
        setUIReturnCode(uiReturnCode);
        setMessage(message);
        setInstallObjects(installObjects);
        setAppInfoList(appInfoList);
        setMode(mode);
        mErrorCode = cheetahActivationReturnCode;
    }//DownloadResult() constructor


    /**<PRE>
     * Return installObjects.
     * </PRE>
     * @return	Map of product ID to List<File>
     */
    public Map<String, List<File>> getInstallObjects() {
        return mInstallObjects;
    }//getInstallObjects()

    public void setInstallObjects(Map<String, List<File>> installObjects) {
        this.mInstallObjects = installObjects;
    }

    /**<PRE>
     * Return appInfoList.
     * </PRE>
     * @return	Map of product ID to List<CheetahApplicationInfo>
     */
    public Map<String, List<CheetahApplicationInfo>> getAppInfoMap() {
        return mAppInfoList;
    }//getAppInfoMap()

    public void setAppInfoList(Map<String, List<CheetahApplicationInfo>> appInfoList) {
        this.mAppInfoList = appInfoList;
    }

    public UIReturnCode getUIReturnCode() {
        return mUIReturnCode;
    }
    public CheetahActivationReturnCode getErrorCode() {
        return mErrorCode;
    }

    public void setUIReturnCode(UIReturnCode uiReturnCode) {
        this.mUIReturnCode = uiReturnCode;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        this.mMessage = message;
    }

    public int getMode() {
        return mMode;
    }

    public void setMode(int mode) {
        this.mMode = mode;
    }

}
