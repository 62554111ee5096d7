/*
 * Process-wide singleton that holds the machine type and HDD connection state read from the sticky
 * Sysconfig broadcast. Callers invoke initSysConfig with a Context, then read the values through
 * the getters. initSysConfig fetches the last sticky intent, takes its Sysconfig extra and maps
 * two integer fields onto the enums. Until that succeeds, the getters return the defaults MFP and
 * CONNECTED.
 */
package jp.co.velralio.advop.installer;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import jp.co.velralio.advop.cats.resources.Sysconfig;

public class SystemConfiguration {
	private static final String	ACTION_INTENT_SYSCONFIG			 = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.Sysconfig";
    private static final String EXTRA_KEY_RESOURCE_OBJECT  = "RESOURCE_OBJECT";
    private static final String TAG = "Inst:SysConfig";
	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static SystemConfiguration sInstance = new SystemConfiguration();
	private Sysconfig mSysconfig = null;

	//MachineTypeTable
	public enum MachineType {
		MFP,
		LP
	}

	//HddConnectStateTable
	public enum HddConnectState{
		CONNECTED,
		DISCONNECTED
	}

//  =================================Sysconfig Infomation==========================================
	private HddConnectState mConnectState = HddConnectState.CONNECTED;
	private MachineType 	mMachineType  = MachineType.MFP;

	private SystemConfiguration(){};

	public static SystemConfiguration getInstance(){
		return sInstance;
	}

	/**
	 * Maps 1 to CONNECTED and 0 to DISCONNECTED; any other value throws AssertionError, which
	 * initSysConfig does not catch.
	 */
	private void setHddConnectState(int state){
		Log.i(TAG, "setHddConnectState = " + state);
		switch(state){

		case 1:
			mConnectState = HddConnectState.CONNECTED;
			break;

		case 0:
			mConnectState = HddConnectState.DISCONNECTED;
			break;

		default:
			throw new AssertionError("Illegal HddState");
		}
	}

	/**
	 * Maps 0 to MFP and 1 to LP; any other value throws AssertionError.
	 */
	private void setMachineType(int state){
		Log.i(TAG, "setMachineType = " + state);
		switch(state){

		case 0:
			mMachineType = MachineType.MFP;
			break;

		case 1:
			mMachineType = MachineType.LP;
			break;

		default:
			throw new AssertionError("Illegal MachineType");
		}
	}

	public MachineType getMachineType(){
		return mMachineType;
	}

	public HddConnectState getHddConnectState(){
		return mConnectState;
	}

	public void initSysConfig(Context context){
		if(context == null){
			Log.e(TAG, "context is null");
			return;
		}

		IntentFilter sFilterConfig = new IntentFilter();
		sFilterConfig.addAction(ACTION_INTENT_SYSCONFIG);
		// Registering a null receiver registers nothing and returns the current sticky intent for
		// the action, or null if none has been broadcast.
		Intent intentSysconfig = context.registerReceiver(null, sFilterConfig);

		if(intentSysconfig == null){
			Log.e(TAG, "initSysconfig:intent is null" );
			return;
		}

		mSysconfig = (Sysconfig)intentSysconfig.getSerializableExtra(EXTRA_KEY_RESOURCE_OBJECT);

		if(mSysconfig == null){
			Log.e(TAG, "initSysconfig:sysconfig is null" );
			return;
		}
		Log.d(TAG, "sysconfig = " + mSysconfig.toString());

		// Machine type is set first, so an invalid HDD value still leaves the new machine type in
		// place when the AssertionError is thrown.
		setMachineType(mSysconfig.getMachineType());
		setHddConnectState(mSysconfig.getHddConnect());

	}
}
