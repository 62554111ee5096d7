/*
 * Sets the update-allowed flag on stored application info for a list of product IDs.
 * onHandleIntent runs on the IntentService worker thread and reads the IDs and the flag from the
 * intent. fetchTargetFromInstalledApplicationInfo picks the matching entries from the stored info,
 * and changeUpdateAllowed sets the flag on those objects in memory. modifyApplicationInfo then
 * writes each one back.
 */
package jp.co.velralio.advop.installer.zoo;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfo;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfoDocument;

/**
 * This is the service to change allowance setting.<br>
 */
public class SetUpdateAllowedService extends IntentService {

    private static final String TAG = "Inst:SetUpdAllow";

    private static final String EXTRA_SET_UPDATE_ALLOWED = "update_allowed";
    private static final String EXTRA_SET_UPDATE_ALLOWED_PRODUCT_ID = "product_id";

    public SetUpdateAllowedService(String name) {
        super(name);
    }

    /**
     * Android creates services through a no-argument constructor; the string names the worker
     * thread.
     */
    public SetUpdateAllowedService() {
        super("SetUpdateAllowedService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            Log.e(TAG, "Intent is null");
            return;
        }

        List<String> pidList = intent.getStringArrayListExtra(EXTRA_SET_UPDATE_ALLOWED_PRODUCT_ID);
        // A missing flag defaults to false, so an intent carrying only product IDs disallows
        // updates for them.
        boolean updateAllowedVal = intent.getBooleanExtra(EXTRA_SET_UPDATE_ALLOWED, false);

        Map<String, CheetahApplicationInfo> pidValMap = new HashMap<>();

        Map<String, CheetahApplicationInfo> targetAppInfo
            = fetchTargetFromInstalledApplicationInfo(pidList);

        changeUpdateAllowed(updateAllowedVal, targetAppInfo);

        modifyApplicationInfo(targetAppInfo);
    }

    private void changeUpdateAllowed(
            boolean val, Map<String, CheetahApplicationInfo> applicationInfo) {
        for (CheetahApplicationInfo info : applicationInfo.values()) {
            info.setUpdateAllowed(val);
        }
    }

    /**
     * Writes each entry separately and keeps going after a failure, so one failing product still
     * leaves the others updated. The result is false if any write threw.
     */
    private boolean modifyApplicationInfo(Map<String, CheetahApplicationInfo> applicationInfo) {
        boolean isSuccess = true;
        CheetahApplicationInfoDocument doc = new CheetahApplicationInfoDocument(null);
        for (Map.Entry<String, CheetahApplicationInfo> info : applicationInfo.entrySet()) {
            try {
                doc.modifyCheetahApplicationInfo(info.getValue());
            } catch (Exception e) {
                Log.e(TAG, "ProductId = " + info.getKey() + " Failed to change setting");
                isSuccess = false;
                continue;
            }
        }
        return isSuccess;
    }

    private Map<String, CheetahApplicationInfo> fetchTargetFromInstalledApplicationInfo(
            List<String> pidList) {
        Map<String, CheetahApplicationInfo> targetAppMap = new HashMap<>();

        Map<String, CheetahApplicationInfo> currentAppMap = new HashMap<>();
        // A null or empty ID list returns an empty map, so the later steps change nothing.
        if (pidList == null) {
            Log.e(TAG, "Requested intent not contains ProductId");
            targetAppMap = new HashMap<>();
            return targetAppMap;
        } else if (pidList.isEmpty()) {
            Log.e(TAG, "Requested intent not contains ProductId");
            targetAppMap = new HashMap<>();
            return targetAppMap;
        }
        Log.i(TAG, "Target ProductId:" + pidList.toString());

        CheetahApplicationInfoDocument doc = new CheetahApplicationInfoDocument(null);
        try {
            currentAppMap = doc.readCheetahApplicationInfo();
        } catch (Exception e) {
            Log.e(TAG, "Read Application Info failed.", e);
            // When the stored info cannot be read, an empty map comes back and nothing is
            // modified.
            return targetAppMap;
        }

        // IDs absent from the stored info are skipped without a log; a repeated ID just maps to
        // the same entry again.
        for (String pid : pidList) {
            if (currentAppMap.containsKey(pid)) {
                targetAppMap.put(pid, currentAppMap.get(pid));
            }
        }
        return targetAppMap;
    }
}
