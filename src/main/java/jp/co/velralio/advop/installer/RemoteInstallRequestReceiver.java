/*
 * Turns five remote-management actions (install, uninstall, activate, deactivate, list) into
 * RemoteInstallService starts. Each start carries the caller's id, a numeric request_kind and,
 * where the action uses them, a product id and a path. Install and uninstall choose their kind
 * from the offline flag; the other three use fixed kinds 2, 3 and 4. The result code is set to 0
 * once the service start is requested and to -1 for an unrecognized action, so a sender using an
 * ordered broadcast can read it.
 */
package jp.co.velralio.advop.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class RemoteInstallRequestReceiver extends BroadcastReceiver {
    private static final String TAG = "Inst:RmtInstReqRcv";

    /**
     * Values passed to setResultCode; success means the request was handed to the service, not
     * that the operation finished.
     */
    private static final int RESULT_SUCCESS = 0;
    private static final int RESULT_FAILURE = -1;

    private static final String ACTION_REMOTE_INSTALL =
            "jp.co.velralio.advop.installer.REMOTE_INSTALL";
    private static final String ACTION_REMOTE_UNINSTALL =
            "jp.co.velralio.advop.installer.REMOTE_UNINSTALL";
    private static final String ACTION_REMOTE_ACTIVATE =
            "jp.co.velralio.advop.installer.REMOTE_ACTIVATE";
    private static final String ACTION_REMOTE_DEACTIVATE =
            "jp.co.velralio.advop.installer.REMOTE_DEACTIVATE";
    private static final String ACTION_REMOTE_GETLIST =
            "jp.co.velralio.advop.installer.REMOTE_GETLIST";

    private static final String EXTRA_ID = "id";
    private static final String EXTRA_REQUEST_KIND = "request_kind";
    private static final String EXTRA_OFFLINE = "offline";
    private static final String EXTRA_PRODUCT_ID = "product_id";
    private static final String EXTRA_PATH = "path";
    /**
     * Set to true on every service intent this receiver builds.
     */
    private static final String EXTRA_INTERNAL_SERVER = "internal_server";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.i(TAG, "onReceive:" + action);

        if (action.equals(ACTION_REMOTE_INSTALL)) {
            String path = intent.getStringExtra(EXTRA_PATH);
            // Missing id defaults to 0 and is forwarded unchanged.
            int id = intent.getIntExtra(EXTRA_ID, 0);
            boolean offline = intent.getBooleanExtra(EXTRA_OFFLINE, false);
            Log.i(TAG, "path:" + path + " id:" + id + " offline:" + offline);

            int request_kind;
            // Offline install is kind 0, otherwise kind 5.
            if (offline)
                request_kind = 0;
            else
                request_kind = 5;
            startRequestService(context, id, request_kind, null, path);
            setResultCode(RESULT_SUCCESS);

        } else if (action.equals(ACTION_REMOTE_UNINSTALL)) {
            String product_id = intent.getStringExtra(EXTRA_PRODUCT_ID);
            int id = intent.getIntExtra(EXTRA_ID, 0);
            boolean offline = intent.getBooleanExtra(EXTRA_OFFLINE, false);
            Log.i(TAG, "product_id:" + product_id + " id:" + id + " offline:" + offline);

            int request_kind;
            // Offline uninstall is kind 1, otherwise kind 6.
            if (offline)
                request_kind = 1;
            else
                request_kind = 6;
            startRequestService(context, id, request_kind, product_id, null);
            setResultCode(RESULT_SUCCESS);

        } else if (action.equals(ACTION_REMOTE_ACTIVATE)) {
            String path = intent.getStringExtra(EXTRA_PATH);
            String product_id = intent.getStringExtra(EXTRA_PRODUCT_ID);
            int id = intent.getIntExtra(EXTRA_ID, 0);
            Log.i(TAG, "product_id:" + product_id + " path:" + path + " id:" + id);

            // Activate is the only action that forwards both product id and path (kind 2).
            startRequestService(context, id, 2,
                    product_id, path);
            setResultCode(RESULT_SUCCESS);

        } else if (action.equals(ACTION_REMOTE_DEACTIVATE)) {
            String product_id = intent.getStringExtra(EXTRA_PRODUCT_ID);
            int id = intent.getIntExtra(EXTRA_ID, 0);
            Log.i(TAG, "product_id:" + product_id + " id:" + id);

            // Deactivate uses kind 3 with a product id only.
            startRequestService(context, id, 3,
                    product_id, null);
            setResultCode(RESULT_SUCCESS);

        } else if (action.equals(ACTION_REMOTE_GETLIST)) {
            String path = intent.getStringExtra(EXTRA_PATH);
            int id = intent.getIntExtra(EXTRA_ID, 0);
            Log.i(TAG, "path:" + path + " id:" + id);

            // List request uses kind 4 with a path only.
            startRequestService(context, id, 4,
                    null, path);
            setResultCode(RESULT_SUCCESS);
        } else {
            // Any other action starts nothing and reports -1.
            setResultCode(RESULT_FAILURE);
        }
    }

    /**
     * Builds the explicit service intent. product_id and path are added only when non-null, so an
     * action that does not use one leaves that extra absent rather than stored as null.
     */
    private void startRequestService(Context context, int id, int request_kind,
            String product_id, String path) {
        Log.i(TAG, "startRequestService id:" + id
                + " request_kind:" + request_kind
                + " product_id:" + product_id
                + " path:" + path);

        Intent intent = new Intent(context, RemoteInstallService.class);
        intent.putExtra(EXTRA_INTERNAL_SERVER, true);
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_REQUEST_KIND, request_kind);

        if (product_id != null)
            intent.putExtra(EXTRA_PRODUCT_ID, product_id);
        if(path != null)
            intent.putExtra(EXTRA_PATH, path);

        context.startService(intent);
    }
}
