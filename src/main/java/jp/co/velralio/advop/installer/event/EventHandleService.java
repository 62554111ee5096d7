/*
 * Receives intents as an IntentService, turns each intent's action into an InstallerEvent and runs
 * it on the service's worker thread. The AUTO_UPDATE action maps to AutoUpdateEvent and the
 * launcher's TOP_MFPICON_REGISTED action maps to CleanUpEvent. Every other action, including a
 * missing one, yields a NullEvent that only logs.
 */
package jp.co.velralio.advop.installer.event;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

public class EventHandleService extends IntentService {

    private static final String TAG = "Inst:EvtHandleServ";

    public EventHandleService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent){
        InstallerEvent event = createInstallerEvent(intent);
        event.execute();
    }

     public InstallerEvent createInstallerEvent(Intent intent){

        String action = intent.getAction();
        RequestParams req = RequestParams.eventValueOf(action);
        InstallerEvent event;

        if(req == RequestParams.AUTO_UPDATE){
            event = new AutoUpdateEvent(getApplicationContext() ,intent);
        }else if(req == RequestParams.TOP_MFP_ICON_REGIST){
            event = new CleanUpEvent(getApplicationContext());
        } else {
            event = new NullEvent();
        }
        return event;
    }

    public enum RequestParams {
        AUTO_UPDATE("jp.co.velralio.advop.installer.AUTO_UPDATE"),
        TOP_MFP_ICON_REGIST("com.android.launcher.action.TOP_MFPICON_REGISTED"),
        UNKNOWN("NoEvent");

        private String mActionName;

        RequestParams(String def){
            mActionName = def;
        }

        public String getValue() {
            return mActionName;
        }

        public static RequestParams eventValueOf(String action){
            // A linear scan compares each constant's action string with equals. A null or unlisted
            // action matches nothing and returns UNKNOWN, and the literal "NoEvent" also resolves
            // to UNKNOWN. Both cases lead createInstallerEvent to a NullEvent.
            for(RequestParams req : RequestParams.values()){
                if(req.getValue().equals(action)){
                    return req;
                }
            }
            Log.w(TAG, "No such Event :action = " + action);
            return UNKNOWN;
        }
    }
}
