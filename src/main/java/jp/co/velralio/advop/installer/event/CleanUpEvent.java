/*
 * Removes leftover install files in two steps. First it deletes a temporary firmware package in
 * the recovery cache, but only while the install state stored in the "package" shared preferences
 * is BEFORE_UPDATE. Then it removes the remote-install directory through
 * FileIOUtil.deleteDirectory, whatever that state is.
 */
package jp.co.velralio.advop.installer.event;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;

import jp.co.velralio.advop.installer.PackageInstallService;
import jp.co.velralio.advop.serverinstallui.util.FileIOUtil;

public class CleanUpEvent implements InstallerEvent{

    private static final String TAG = "Inst:CleanUp";
    private static final String REMOTE_INSTALL_FILDER = "/data/data/jp.co.velralio.advop.installer/cheetah/files/";
    private static final String FIRMWARE_UPDATE_TMP_PACKAGE = "/cache/recovery/package_install/tmp_M2a_System.zip";

    private Context mContext;

    public CleanUpEvent(Context context){
        mContext = context;
    }

    @Override
    public void execute() {
        deleteFirmwareFileForPackageInstallation();
        deleteRemoteInstallFile(REMOTE_INSTALL_FILDER);
    }

    private void deleteFirmwareFileForPackageInstallation(){
        PackageInstallService.State packageInstallState = getPackageInstallState();
        File firmwareFile = new File(FIRMWARE_UPDATE_TMP_PACKAGE);
        // The package is kept in any other state; a failed delete is only logged and does not stop
        // the directory cleanup.
        if(firmwareFile.exists() && packageInstallState == PackageInstallService.State.BEFORE_UPDATE){
            boolean result = firmwareFile.delete();
            if(result){
                Log.i(TAG, "Delete unnecessary files used for updating : "+firmwareFile.getName());
            }else{
                Log.w(TAG, "Failed to Delete unnecessary files used for updating"+firmwareFile.getName());
            }
        }
    }

    private void deleteRemoteInstallFile(String path){
        FileIOUtil.deleteDirectory(path);
    }

    private PackageInstallService.State getPackageInstallState() {
        SharedPreferences packageInfo = mContext.getSharedPreferences("package", Context.MODE_PRIVATE);
        // A missing "state" key defaults to BEFORE_UPDATE, so with no stored value the firmware
        // file is eligible for deletion.
        int updateState = packageInfo.getInt("state", PackageInstallService.State.BEFORE_UPDATE.getInt());
        return PackageInstallService.State.valueOf(updateState);
    }
}
