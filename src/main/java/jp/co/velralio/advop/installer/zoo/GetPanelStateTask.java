/*
 * Asks the monitor service for the panel state by broadcast and blocks the calling thread until a
 * reply tagged with this package's name arrives. call registers a result receiver first, then
 * sends the request with the package name, waits on a one-count latch, unregisters the receiver,
 * and returns whatever state the receiver holds. Replies addressed to other packages do not
 * release the wait. The receiver is registered without a handler, so its callbacks run on the main
 * thread; call must therefore run on another thread or the wait can never end.
 */
package jp.co.velralio.advop.installer.zoo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * Getting panel state by a broadcast request to the monitor service.
 *
 */
public class GetPanelStateTask implements Callable<GetPanelStateTask.PanelState>{
	private static final String TAG = "Inst:GetPStat";
	
	private final static String ACTION_REQUEST_PANEL_STATE = 
			"jp.co.velralio.advop.monitorservice.GET_PANEL_STATE";            
    private final static String ACTION_GET_PANEL_STATE_RESULT = 
    		"jp.co.velralio.advop.monitorservice.GET_PANEL_STATE_RESULT";
    private final static String EXTRA_PANEL_STATE_RESULT_KEY = 
    		"PANEL_STATE";
    /**
     * The same extra key carries the package name in the request and in the reply, so a reply can
     * be matched to its requester.
     */
    private final static String EXTRA_GET_PANEL_STATE_REQUEST_PACKAGE_NAME = 
    		"REQUEST_APPLI_NAME";
	
    /**
     * Numeric codes exchanged with the monitor service. UNKNWON stands for a missing or
     * unrecognised code.
     */
    public static enum PanelState{
    	ON(0),
    	OFF(1),
    	SLEEP(2),
    	UNKNWON(99);
    	
    	private int mDefinition;
    	
    	PanelState(int definition){
    		mDefinition = definition;
		}
    	
    	public int getValue(){
    		return mDefinition;
    	}
    	
    	/**
    	 * Overloads the enum's built-in name lookup with a search by code. For example, 2 gives
    	 * SLEEP, while 5 logs a warning and gives UNKNWON.
    	 */
    	public static PanelState valueOf(int definition){
    		for(PanelState state : values()){
    			if(state.getValue() == definition) return state;
    		}
    		Log.w(TAG, "No such PanelState :definition = " + definition);
    		return UNKNWON;
    	}
    }
	
	private Context mContext;
	
	public GetPanelStateTask(Context context) {
		mContext = context;
	}
	
	/**
	 * Requests the panel state and blocks until the result for this package is received.
	 */
	@Override
	public PanelState call() throws Exception {
		// Set up a receiver to receive the results.
		CountDownLatch cdl = new CountDownLatch(1);		
		// The receiver is registered before the request is sent, so a fast reply cannot arrive
		// before anything is listening.
		GetPanelStateResultReceiver receiver = setUpReceiver(cdl);
		//send a request
		sendRequest();
		//waiting for result
        try {
        	// Only a result carrying this package's name releases this, or the caller's interrupt
        	// when it stops waiting.
        	cdl.await();
        }catch(Exception e){
        	// After an interrupt the code still unregisters and returns the receiver's current
        	// state, which is UNKNWON if no matching reply came.
        	Log.e(TAG, "Failed to getting panel state",e);
        }
        // unregister receiver
        mContext.unregisterReceiver(receiver);
        
        return receiver.getPanelState();
	}

	private GetPanelStateResultReceiver setUpReceiver(CountDownLatch cdl) {
		GetPanelStateResultReceiver receiver = 
				new GetPanelStateResultReceiver(cdl);
		IntentFilter filter = 
				new IntentFilter(ACTION_GET_PANEL_STATE_RESULT);   
		//Register a receiver for receiving the result.
		mContext.registerReceiver(receiver, filter);
		return receiver;
	}
	
	private void sendRequest(){
		Log.i(TAG, "sendBroadcast action:" + ACTION_REQUEST_PANEL_STATE);
		Intent intent = new Intent(ACTION_REQUEST_PANEL_STATE);    
		intent.putExtra(EXTRA_GET_PANEL_STATE_REQUEST_PACKAGE_NAME, mContext.getPackageName());
		mContext.sendBroadcast(intent);
	}
	
	private class GetPanelStateResultReceiver extends BroadcastReceiver{
		
		private final CountDownLatch mCdlatch;
		/**
		 * Starts as UNKNWON so that a wait ending without a matching reply returns that value.
		 */
		private PanelState mPanelState = PanelState.UNKNWON;
		
		public GetPanelStateResultReceiver(CountDownLatch cdl) {
			mCdlatch = cdl;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			//Extracting results from the Intent
			int result = 
					intent.getIntExtra(EXTRA_PANEL_STATE_RESULT_KEY,
							PanelState.UNKNWON.getValue());
			String packageName = intent.getStringExtra(
					EXTRA_GET_PANEL_STATE_REQUEST_PACKAGE_NAME);
			// Only a reply naming this package sets the state and releases the latch.
			if (mContext.getPackageName().equals(packageName)){
				mPanelState = PanelState.valueOf(result);
				Log.i(TAG, "Received Panel State:" + mPanelState.name());
				mCdlatch.countDown();
			}else{
				Log.w(TAG, "Received the results of other pacakges:" + packageName);
				// A foreign reply that arrives before ours clears the state to UNKNWON. Once the
				// latch is released, the stored result is left as it is.
				if (mCdlatch.getCount() > 0) mPanelState = PanelState.UNKNWON;
			}
		}
		
		public PanelState getPanelState(){
			return mPanelState;
		}
	}
}
