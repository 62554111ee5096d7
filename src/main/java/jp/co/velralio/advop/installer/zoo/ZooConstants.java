/*
 * Holds the broadcast action and extra key used to report a firmware update request result, plus
 * the int codes sent in that extra: 0 for success and a distinct negative value for each failure,
 * cancel or reservation-time outcome.
 */
package jp.co.velralio.advop.installer.zoo;

/**
 * Zoo Contants.
 */
public class ZooConstants {

    public static final String ACTION_NOTIFY_FW_REQ_RESULT =
        "jp.co.velralio.advop.installer.action.NOTIFY_FIRMWARE_UPDATE_REQUEST_RESULT";
    public static final String EXTRA_NOTIFY_FW_REQ_RESULT = "requestResult";

    public enum NotifyFirmwareUpdateRequestResultParams {
        SUCCESS(0),
        FAILURE(-1),
        CANCEL_SUCCESS(-2),
        CANCEL_FAILURE(-3),
        CHANGE_RESERVATION_TIME_SUCCESS(-4),
        CHANGE_RESERVATION_TIME_FAILURE(-5);

        private int mValue;

        private NotifyFirmwareUpdateRequestResultParams(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }
}
