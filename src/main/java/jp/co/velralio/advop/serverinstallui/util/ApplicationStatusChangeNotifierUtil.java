/*
 * Builds and sends the broadcast that announces an application install or uninstall. Callers first
 * map their reboot and activation flags to a RebootType with judgeRebootType. They then pass it,
 * with an ActionType and one or more product IDs, to sendNotifyStateChangedBroadcast. The
 * single-ID overload wraps its ID in a one-element list and delegates to the list overload. That
 * overload puts the action string, the reboot int and the ID list as extras on an intent carrying
 * the ACTION_NOTIFY_APPLICATION_STATUS_CHANGED action.
 */
package jp.co.velralio.advop.serverinstallui.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ApplicationStatusChangeNotifierUtil {

	private static final String EXTRA_NOTIFY_APPLICATION_STATE_CHANGED_ACTION = "action";
	private static final String EXTRA_NOTIFY_APPLICATION_STATE_CHANGED_REBOOT = "reboot";
	private static final String EXTRA_NOTIFY_APPLICATION_STATE_CHANGED_PRODUCT_ID = "product_id";
	public static final String ACTION_NOTIFY_APPLICATION_STATUS_CHANGED = "jp.co.velralio.advop.installer.NOTIFY_APPLICATION_STATUS_CHANGED";
	private static final String TAG = "Inst:AppStatChUtil";

	/**
	 * Receivers get the int values 0, 1 and 2 in the reboot extra, not the enum names.
	 */
	public enum RebootType {
		NONE(0),PANEL(1),PANEL_AND_CONTROLLER(2);

		private final int definition;

		RebootType(final int definition) {
			this.definition = definition;
		}

		public int getValue() {
			return this.definition;
		}
	}

	public enum ActionType {
		INSTALL("install"),UNINSTALL("uninstall");

		private final String definition;

		ActionType(final String definition) {
			this.definition = definition;
		}

		public String getValue() {
			return this.definition;
		}
	}

	/**
	 * Activation matters only when a reboot is needed: (true, true) gives PANEL_AND_CONTROLLER,
	 * (true, false) gives PANEL, and (false, anything) gives NONE.
	 */
	public static RebootType judgeRebootType(boolean isNeedReboot,
			boolean isNeedActivate) {
		RebootType result = null;
		if (isNeedReboot == true) {
			if (isNeedActivate == true) {
				result = RebootType.PANEL_AND_CONTROLLER;
			} else {
				result = RebootType.PANEL;
			}
		} else {
			result = RebootType.NONE;
		}
		return result;
	}

	public static void sendNotifyStateChangedBroadcast(ActionType actionType,
			RebootType rebootType, String productID, Context context) {
		List<String> productIdList = new ArrayList<String>();
		productIdList.add(productID);
		sendNotifyStateChangedBroadcast(actionType, rebootType, productIdList,
				context);
	}

	public static void sendNotifyStateChangedBroadcast(ActionType actionType,
			RebootType rebootType, List<String> productIdList, Context context) {
		// A null actionType or rebootType fails here with a NullPointerException before anything
		// is sent.
		Log.i(TAG, "sendBroadcast InstallAction = " + actionType.getValue()
				+ " RebootType = " + rebootType.getValue());
		Intent intent = new Intent(ACTION_NOTIFY_APPLICATION_STATUS_CHANGED);
		intent.putExtra(EXTRA_NOTIFY_APPLICATION_STATE_CHANGED_ACTION,
				actionType.getValue());
		intent.putExtra(EXTRA_NOTIFY_APPLICATION_STATE_CHANGED_REBOOT,
				rebootType.getValue());
		// The IDs are copied into an ArrayList because List itself is not Serializable, so this
		// accepts any List implementation the caller passes.
		intent.putExtra(EXTRA_NOTIFY_APPLICATION_STATE_CHANGED_PRODUCT_ID,
				new ArrayList<String>(productIdList));
		context.sendBroadcast(intent);
	}

}
