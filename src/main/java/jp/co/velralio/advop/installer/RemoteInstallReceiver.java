/*
 * Routes four broadcast actions. App-install and firmware-update requests are forwarded to
 * RemoteInstallService with request_kind -1 or -2. An HDD-availability notice starts the same
 * service with kind 100. A firmware-result query is answered by broadcasting a result and
 * error_code pair. That answer comes from the last line of a result file on disk: the update
 * request deletes the file before starting, and the query deletes it after reporting a value read
 * from it.
 */
package jp.co.velralio.advop.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class RemoteInstallReceiver extends BroadcastReceiver {

    private static final String TAG = "Inst:RmtInstRcv";
    private static final String INTENT_INSTALL = "com.android.packageinstaller.INSTALL_FROM_SD";
    // Request
    static final String INTENT_APP_INSTALL_REQ = "jp.co.velralio.advop.installer.REMORTE_INSTALL";
    static final String INTENT_FIRM_UPDATE_REQ = "jp.co.velralio.advop.installer.REMORTE_FIRM_UPDATE";
    static final String INTENT_FIRM_UPDATE_RETURN_REQ = "jp.co.velralio.advop.installer.GET_FIRM_UPDATE_RETRUN";
    static final String INTENT_HDD_AVAILABILITY = "jp.co.velralio.advop.monitorservice.CTL_HDD_AVAILABILITY";

    // Result

    static final String INTENT_FIRM_UPDATE_RETURN = "jp.co.velralio.advop.installer.FIRM_UPDATE_NOTIFY_RETURN";
    /**
     * Extra keys of the INTENT_FIRM_UPDATE_RETURN broadcast sent by sendResultFirmReturnIntent.
     */
    static final String ID_RESULT = "result";
    static final String ID_ERROR_CODE = "error_code";
    
    File updateFile;
    /**
     * Set at the start of every onReceive and read by sendResultFirmReturnIntent, which takes no
     * Context of its own.
     */
    private Context context = null;
    
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive:" + intent.getAction());
        // Must be assigned before any branch below calls sendResultFirmReturnIntent.
        this.context = context;
        
        // One explicit service intent is built up front; each branch adds its own extras and
        // request_kind before starting it.
        Intent serviceIntent = new Intent(context, RemoteInstallService.class);
        
        if (INTENT_APP_INSTALL_REQ.equals(intent.getAction())) {
            String fileName = intent.getStringExtra("file_name");
            String pkg = intent.getStringExtra("package_name");
            serviceIntent.putExtra("file_name", fileName);
            serviceIntent.putExtra("package_name", pkg);
            // Kind -1 marks an app install here; RemoteInstallRequestReceiver uses kinds 0 to 6
            // for the same service.
            serviceIntent.putExtra("request_kind", -1);
            context.startService(serviceIntent);
            
        } else if (INTENT_FIRM_UPDATE_REQ.equals(intent.getAction())) {

            // 成功・失敗判別ファイル削除
            File file = new File("/ricoh/FirmVersionUpResult.txt");
            // Removing the old result first means a query made before the new update writes its
            // file gets error -699 rather than an earlier outcome.
            if (file.exists()) {
                file.delete();
            }
            
            serviceIntent.putExtra("request_kind", -2);
            // Passed through as received, including null when the extra is absent.
            String filePath = intent.getStringExtra("file_path");
            serviceIntent.putExtra("file_path", filePath);
            context.startService(serviceIntent);

        } else if (INTENT_FIRM_UPDATE_RETURN_REQ.equals(intent.getAction())) {
            SharedPreferences preference = context.getSharedPreferences("install",
                    Context.MODE_PRIVATE);
            // While the "is_install" preference is true, the query answers result 0 with error
            // -500 and the file is not read.
            boolean isInstall = preference.getBoolean("is_install", false);
            if (isInstall) {
                sendResultFirmReturnIntent(0, -500);
            } else {
                File file = new File("/ricoh/FirmVersionUpResult.txt");
                // No result file yet: answer result 0, error -699.
                if (!file.exists()) {
                    sendResultFirmReturnIntent(0, -699);
                } else {

                    FileReader fr = null;

                    try {

                        fr = new FileReader(file);
                        BufferedReader br = new BufferedReader(fr);

                        String line = null;
                        String result = null;
                        int cnt = 0;
                        // Only the last line is kept in result; earlier lines are just printed.
                        while ((line = br.readLine()) != null) {
                            result = line;
                            System.out.println("[debug]line" + (++cnt) + ":" + result);
                        }

                        // An empty file gives result 0, error -699, and the file is left in place.
                        if (result == null) {
                            sendResultFirmReturnIntent(0, -699);
                            br.close();
                            return;

                        }
                        // The last line is comma-separated and only its third field is used, e.g.
                        // "x,y,-7" gives errNo -7, so err -602 and ret 0. With fewer than three
                        // fields, ret stays 0 and err stays -699.
                        String[] results = result.split(",");
                        br.close();
                        int ret = 0;
                        int err = -699;

                        if (results.length > 2) {
                            int errNo = -699;
                            try {
                                // A non-numeric third field falls back to -699.
                                errNo = Integer.valueOf(results[2]);
                            } catch (NumberFormatException e) {
                                errNo = -699;
                            }
                            // Only 0 yields ret 1; any code not listed, such as -4 or -699, leaves
                            // err at -699.
                            switch (errNo) {
                            case 0:
                                ret = 1;
                                err = 0;
                                break;
                            case -5:
                                err = -3;
                                break;
                            case -6:
                            case -8:
                            case -9:
                                err = -2;
                                break;
                            case -7:
                                err = -602;
                                break;
                            case -10:
                                err = -709;
                                break;
                            case -50:
                                err = -710;
                                break;
                            }
                        }
                        Log.d(TAG, "firmupdate result=" + ret + " error_code=" + err);
                        sendResultFirmReturnIntent(ret, err);
                        // Deleted only after a result has been broadcast from its content; if
                        // reading throws, nothing is broadcast and the file remains.
                        file.delete();

                    } catch (FileNotFoundException e) {
                        Log.e(TAG, "<FileNotFoundException>", e);
                    } catch (IOException e) {
                        Log.e(TAG, "<IOException>", e);
                    } finally {
                        // Closing the underlying FileReader here covers the exception paths where
                        // br.close() was never reached.
                        if (fr != null) {
                            try {
                                fr.close();
                            } catch (IOException e) {
                                Log.e(TAG, "<IOException>", e);
                            }
                        }
                    }
                }
            }
        } else 

        if (INTENT_HDD_AVAILABILITY.equals(intent.getAction())){
            // Defaults to false, so a missing extra is treated as unavailable and nothing is
            // started.
            boolean isAvailable = intent.getBooleanExtra("is_available", false);
            if (isAvailable) {
                serviceIntent.putExtra("request_kind", 100);
                context.startService(serviceIntent);

            }

            
        }

    }
    
    /**
     * Broadcasts the firmware-update outcome. reault is 1 only for a third field of 0, and
     * error_code is the mapped code. Relies on the context field set by onReceive.
     */
    private void sendResultFirmReturnIntent(int reault, int error_code) {
        Intent intent = new Intent(INTENT_FIRM_UPDATE_RETURN);
        intent.putExtra(ID_RESULT, reault);
        intent.putExtra(ID_ERROR_CODE, error_code);
        context.sendBroadcast(intent);
    }

}
