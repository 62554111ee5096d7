/*
 * Runs an automatic update only when the device's panel is not in use. It first asks for the panel
 * state, then asks for the panel to be turned on if it is off, and finally opens an autoupdate URI
 * built from the product ids in the triggering intent. Each step submits a Callable task to its
 * own single-thread executor and waits for the task's Future inside an AsyncTask, so execute
 * returns at once and the waiting happens on other threads. The second step starts only from the
 * first step's onPostExecute, and the stored intent is read only at the last step.
 */
package jp.co.velralio.advop.installer.event;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import jp.co.velralio.advop.installer.zoo.GetPanelStateTask;
import jp.co.velralio.advop.installer.zoo.GetPanelStateTask.PanelState;
import jp.co.velralio.advop.installer.zoo.PanelStateChangeRequestTask;

public class AutoUpdateEvent implements InstallerEvent{

    private static final String TAG = "Inst:AutoUpdEv";

    /**
     * Pause in milliseconds after the turn-on reply, passed to Thread.sleep before the reply is
     * acted on.
     */
    private static final int PANEL_WAKE_WAIT_TIME = 1000;
    private static final String AUTO_UPDATE_URI_PREFIX = "jcrai://installserver/autoupdate?";
    private static final String EXTRA_AUTO_UPDATE_PRODUCT_ID = "product_id";
    private static final String EXTRA_AUTO_UPDATE_PRODUCT_ID_NATIVE = "product_id_native";
    private static final String EXTRA_AUTO_UPDATE_PRODUCT_ID_HYBRID = "product_id_hybrid";
    private static final String QUERY_PRODUCT_ID = "productId=";
    private static final String QUERY_PRODUCT_ID_NATIVE = "productIdNative=";
    private static final String QUERY_PRODUCT_ID_HYBRID = "productIdHybrid=";
    private static final String STRING_COMMA = ",";
    private Context mContext;
    private Intent mEventIntent;
    /**
     * Upper bound on each wait for a task's Future; when it runs out, that step falls back to
     * UNKNWON.
     */
    private static final int BROADCAST_TIMEOUT = 60; // seconds

    public AutoUpdateEvent(Context context, Intent intent){
        mContext = context;
        mEventIntent = intent;
    }

    @Override
    public void execute() {
        validatePanelState();
    }

    /**
     * Generates and transmits a broadcast to be used to obtain panel state.
     */
    private void validatePanelState(){
        // A new executor is made on each call, and onPostExecute shuts it down, so it is never
        // reused.
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        final GetPanelStateTask task = new GetPanelStateTask(mContext);
        final Future<PanelState> panelState = executor.submit(task);
        new AsyncTask<Void, Void, PanelState>() {
            @Override
            protected PanelState doInBackground(Void... params) {
                // An interrupt, a task failure or a timeout leaves this default, and onPostExecute
                // then cancels the update.
                PanelState currentPanelState = PanelState.UNKNWON;
                try {
                    currentPanelState = panelState.get(BROADCAST_TIMEOUT, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Log.w(TAG, "Failed to getting panel state", e);
                } catch (ExecutionException e) {
                    Log.w(TAG, "Failed to getting panel state", e);
                } catch (TimeoutException e) {
                    Log.w(TAG, "Failed to getting panel state, Broadcast response not received", e);
                }
                return currentPanelState;
            }

            @Override
            protected void onPostExecute(PanelState result) {
                Log.i(TAG, "CurrentPanelState is "+ result.name());
                // shutdownNow also interrupts a task still waiting after a timeout, which then
                // unregisters its receiver.
                executor.shutdownNow();
                // UNKNWON counts as in use, so a failed or timed-out query never wakes the panel;
                // any other state goes on to the turn-on request.
                if( PanelState.ON.equals(result) || PanelState.UNKNWON.equals(result)){
                    Log.i(TAG, "AutoUpdate canceled because the device is being used");
                } else {
                    requestPanelState();
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Second step, called only from validatePanelState; it asks for the panel to be turned on and
     * starts the update screen only if the reply is ON.
     */
    private void requestPanelState(){
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        final PanelStateChangeRequestTask task = new PanelStateChangeRequestTask(mContext);
        final Future<PanelState> panelState = executor.submit(task);
        new AsyncTask<Void, Void, PanelState>() {
            @Override
            protected PanelState doInBackground(Void... params) {
                PanelState resultPanelState = PanelState.UNKNWON;
                try {
                    resultPanelState = panelState.get(BROADCAST_TIMEOUT, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Log.w(TAG, "Failed to change panel state", e);
                } catch (ExecutionException e) {
                    Log.w(TAG, "Failed to change panel state", e);
                } catch (TimeoutException e) {
                    Log.w(TAG, "Failed to change panel state, Broadcast response not received", e);
                }
                // The wait runs whatever the reply was, including UNKNWON after a timeout, so the
                // result is delivered at least one second after the reply.
                try {
                    Log.d(TAG, "Waiting panel wake up");
                    Thread.sleep(PANEL_WAKE_WAIT_TIME);
                } catch (InterruptedException e) {
                    Log.w(TAG, "thread sleep interrupted", e);
                }
                return resultPanelState;
            }

            @Override
            protected void onPostExecute(PanelState result) {
                Log.i(TAG, "Requeste result panelState is "+ result.name());
                executor.shutdownNow();
                // Only an explicit ON reply goes ahead; UNKNWON from a failure or timeout cancels
                // the update.
                if(result != PanelState.ON){
                    Log.w(TAG, "Failed to Turn on, AutoUpdate canceled");
                } else {
                    Uri uri = createUriFromRequestIntent();
                    // The intent carries only the URI, so the target activity is resolved from its
                    // scheme and host. FLAG_ACTIVITY_NEW_TASK is required because the context from
                    // EventHandleService is not an Activity.
                    Intent intent = new Intent();
                    intent.setData(uri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
               }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private Uri createUriFromRequestIntent(){
        List<String> nonprefProductIdList = mEventIntent.getStringArrayListExtra(EXTRA_AUTO_UPDATE_PRODUCT_ID);
        List<String> nativeProductIdList = mEventIntent.getStringArrayListExtra(EXTRA_AUTO_UPDATE_PRODUCT_ID_NATIVE);
        List<String> hybridProductIdList = mEventIntent.getStringArrayListExtra(EXTRA_AUTO_UPDATE_PRODUCT_ID_HYBRID);
        StringBuilder builder = new StringBuilder();
        if(nonprefProductIdList != null && !nonprefProductIdList.isEmpty()){
            builder.append(QUERY_PRODUCT_ID);
            for(String id : nonprefProductIdList){
                builder.append(id).append(STRING_COMMA);
            }
            // Drops the comma after the last id; the list is non-empty here, so there is always
            // one comma to drop.
            builder.deleteCharAt(builder.length()-1);
            builder.append("&");
        }
        if(nativeProductIdList != null && !nativeProductIdList.isEmpty()){
            builder.append(QUERY_PRODUCT_ID_NATIVE);
            for(String id : nativeProductIdList){
                builder.append(id).append(STRING_COMMA);
            }
            builder.deleteCharAt(builder.length()-1);
            builder.append("&");
    }
        if(hybridProductIdList != null && !hybridProductIdList.isEmpty()){
            builder.append(QUERY_PRODUCT_ID_HYBRID);
            for(String id : hybridProductIdList){
                builder.append(id).append(STRING_COMMA);
            }
            builder.deleteCharAt(builder.length()-1);
            builder.append("&");
        }
        String query = "";
        // Every group appended above ends in an ampersand, so a non-empty builder always has one
        // to cut.
        if(builder.length()!=0){
            query = builder.substring(0, builder.length()-1);
        }

        Uri uri = Uri.parse(AUTO_UPDATE_URI_PREFIX + query);
        Log.d(TAG, "Uri = "+uri.toString());
        return uri;
    }
}
