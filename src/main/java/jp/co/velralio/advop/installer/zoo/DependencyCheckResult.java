/*
 * Carries the outcome of one dependency check and turns its UI return code into a user-facing
 * message. Its values are filled in through the constructor, and the getters hand back the stored
 * references as they are, so callers share the map and list given at construction. getErrorMessage
 * picks a string resource by return code, and the mode matters only for the already-installed
 * case.
 */
package jp.co.velralio.advop.installer.zoo;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.velralio.advop.installer.R;
import jp.co.velralio.advop.serverinstall.exception.CheetahActivationReturnCode;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfo;
import jp.co.velralio.advop.serverinstallui.bean.CheetahDependComponentInfo;
import jp.co.velralio.advop.serverinstallui.exception.UIReturnCode;

/**
 * Class of the result of dependency check.<BR>
 *
 */
public class DependencyCheckResult {
    private static final String TAG = "Inst:Z:DepChkRes";
    private UIReturnCode mUIReturnCode = UIReturnCode.UIInternalError;
    private CheetahActivationReturnCode mErrorCode = CheetahActivationReturnCode.CheetahInternalError;
    /**
     * The initial empty map is always replaced by the constructor argument, which can be null.
     */
    private Map<String, CheetahApplicationInfo> mApplicationInfo = new HashMap<String, CheetahApplicationInfo>();
    /**
     * Null when the check ended in neither of the dependency branches.
     */
    private List<CheetahDependComponentInfo> mDependComponentInfo = null;
    /**
     * EdcServerRequest.MODE_INSTALL or MODE_UPDATE, copied from the request; it selects the
     * already-installed message.
     */
    private int mMode;

    //Constructor
    public DependencyCheckResult(UIReturnCode uiRetCode, CheetahActivationReturnCode errorCode,
            Map<String, CheetahApplicationInfo> appInfo, List<CheetahDependComponentInfo> depInfo, int mode){
        mUIReturnCode = uiRetCode;
        mApplicationInfo = appInfo;
        mDependComponentInfo = depInfo;
        mMode = mode;
        mErrorCode = errorCode;
    }//DependencyCheckResult constructor

    public int getMode(){
        return mMode;
    }

    /**<PRE>
     * Return UIReturnCode.
     * </PRE>
     * @return	UIReturnCode
     */
    public UIReturnCode getmUIReturnCode() {
        return mUIReturnCode;
    }//getmUIReturnCode()

    public void setmUIReturnCode(UIReturnCode mUIReturnCode) {
        this.mUIReturnCode = mUIReturnCode;
    }

    /**<PRE>
     * Return CheetahApplicationInfo.
     * </PRE>
     * @return	CheetahApplicationInfo
     */
    public Map<String, CheetahApplicationInfo> getmApplicationInfo() {
        return mApplicationInfo;
    }//getmApplicationInfo()

    public void setmApplicationInfo(Map<String, CheetahApplicationInfo> mApplicationInfo) {
        this.mApplicationInfo = mApplicationInfo;
    }

    public List<CheetahDependComponentInfo> getmDependComponentInfo() {
        return mDependComponentInfo;
    }//getmDependComponentInfo()

    /**
     * Private, so code outside this class can set the dependency list only through the
     * constructor.
     */
    private void setmDependComponentInfo(List<CheetahDependComponentInfo> depInfo) {
        this.mDependComponentInfo = depInfo;
    }

    public CheetahActivationReturnCode getErrorCode() {
        return mErrorCode;
    }
    /**<PRE>
     * Return string of error message.
     * </PRE>
     * @return	error message string
     */
    public String getErrorMessage(Context context){
        String ret;

        Log.d(TAG,"getErrorMessage: "+mUIReturnCode+", mode:"+mMode);
        switch(mUIReturnCode){
        case ServerConnectionError:
            ret = context.getString(R.string.zoo_message_error_server_disconnect);
            break;
        case ServerDependencyCheckError:
            ret = context.getString(R.string.zoo_message_error_not_available);
            break;
        case ServerApplicationAlreadyInstalled:
            // In update mode the product needs no update; in any other mode the user is told to
            // confirm that the latest version is installed.
            if(mMode == EdcServerRequest.MODE_UPDATE){
                ret = context.getString(R.string.zoo_message_error_need_not_to_update);
            }else{
                ret = context.getString(R.string.zoo_message_error_confirm_update_latest);
            }
            break;
        case ServerDependentComponentIsNotInstalled:
            ret = context.getString(R.string.zoo_message_error_component_install_required);
            break;
        // Conditional installation shares the component-required message, since the request fills
        // mDependComponentInfo for it as well.
        case ServerConditionalInstallation:
            ret = context.getString(R.string.zoo_message_error_component_install_required);
            break;
        case ServerInternalError:
            ret = context.getString(R.string.zoo_message_other_error);
            break;
        // Default deliberately falls into IOExceptionError, so any code not listed above, Success
        // included, yields the download error message.
        default:
            // no break
        case IOExceptionError:
            ret = context.getString(R.string.zoo_message_error_download);
            break;
        }

        return ret;
    }//getErrorMessage()

}
