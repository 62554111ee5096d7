/*
 * Shows the first firmware-update choice dialog. Its text and buttons depend on the update type
 * and on whether a reservation already exists. newInstance stores the arguments through setArgs,
 * and onCreateView reads them back through the base getters to fill the shared layout's text and
 * three buttons. Each button plays the buzzer and then either calls a listener method on
 * FirmUpdateBaseFragment's listener or, for the plain SIMPLE cancel, finishes the activity
 * directly.
 */
package jp.co.velralio.advop.installer.zoo;

import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import jp.co.velralio.advop.installer.R;
import jp.co.velralio.advop.serverinstallui.util.FirmUpdateReserveDateUtil;

/**
 * ファームアップダイアログ クラス
 *
 */
public class FirmUpdateChoiceDialogFragment
        extends FirmUpdateBaseFragment {

    private static final String TAG = "Inst:Z:FwuChoiF";

    private View mRootView;

    /**
     * The start time, end time and destination are only read when the reservation flag is true,
     * where they feed FirmUpdateReserveDateUtil.
     */
    public static DialogFragment newInstance(FirmUpdateType type,
            boolean isFirmUpdateReservation,
            String firmUpdateStartTime,
            String firmUpdateEndTime,
            String destination) {
        FirmUpdateBaseFragment fragment = new FirmUpdateChoiceDialogFragment();
        fragment.setArgs(type,
                isFirmUpdateReservation,
                firmUpdateStartTime,
                firmUpdateEndTime,
                destination);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        mRootView = inflater.inflate(R.layout.f_dialog01_normal, container, false);
        FirmUpdateType firmUpdateType = getFirmUpdateType();
        // Text is set before the buttons. For a type outside INSTALL, UPDATE and SIMPLE,
        // setDisplay only logs an error, and the exception then comes from setButtonAction.
        setDisplay(firmUpdateType);
        setButtonAction(firmUpdateType, isFirmUpdateReservation());
        return mRootView;
    }

    private void setDisplay(FirmUpdateType firmUpdateType) {
        Log.d(TAG, "setDisplay: " + firmUpdateType);
        if ( firmUpdateType.equals(FirmUpdateType.INSTALL)) {
            setDisplayTextForInstall();
        }
        else if (firmUpdateType.equals(FirmUpdateType.UPDATE)) {
            setDisplayTextUpdate();
        }
        else if (firmUpdateType.equals(FirmUpdateType.SIMPLE)) {
            setDisplayTextForSimple();
        }
        else {
            Log.e(TAG, "UNKNOWN_TYPE");
        }
    }

    private void setDisplayTextForInstall() {
        Log.d(TAG, "setDisplayTextForInstall");

        String appName = "appName";

        TextView tv = (TextView) mRootView.findViewById(R.id.f_dialog_text);
        // A reserved install shows the reserved message, then the schedule as start-end from
        // FirmUpdateReserveDateUtil, then the warning, separated by blank lines.
        if (isFirmUpdateReservation()) {
            FirmUpdateReserveDateUtil furd = new
                    FirmUpdateReserveDateUtil(
                            getFirmUpdateStartTime(),
                            getFirmUpdateEndTime(),
                            getDestination());
            tv.setText(
                    getString(R.string.zoo_message_firmware_update_reserved_install)
                        + "\n\n"
                        + getString(R.string.zoo_message_firmware_update_schedule)
                        + furd.getFirmUpdateStartTimeToSimpleDateFormat()
                        + "-"
                        + furd.getFirmUpdateEndTimeToSimpleDateFormat()
                        + "\n\n"
                        + getString(R.string.zoo_message_firmware_update_warning));
        } else {
            tv.setText(
                    getString(
                            R.string.zoo_message_confirm_exec_firmupdate,
                            appName) // TODO アプリ名何とかする
                        + "\n\n"
                        + getString(R.string.zoo_message_confirm_reserve_or_exec_at_once));
        }
    }

    private void setDisplayTextUpdate() {
        Log.d(TAG, "setDisplayTextUpdate");

        TextView tv = (TextView) mRootView.findViewById(R.id.f_dialog_text);
        // Same layout as the install text but with the update wording. The non-reserved branch
        // uses the update confirmation string, which takes no format argument.
        if (isFirmUpdateReservation()) {
            FirmUpdateReserveDateUtil furd = new
                    FirmUpdateReserveDateUtil(
                            getFirmUpdateStartTime(),
                            getFirmUpdateEndTime(),
                            getDestination());
            tv.setText(
                    getString(R.string.zoo_message_firmware_update_reserved_update)
                        + "\n\n"
                        + getString(R.string.zoo_message_firmware_update_schedule)
                        + furd.getFirmUpdateStartTimeToSimpleDateFormat()
                        + "-"
                        + furd.getFirmUpdateEndTimeToSimpleDateFormat()
                        + "\n\n"
                        + getString(R.string.zoo_message_firmware_update_warning));
        } else {
            tv.setText(
                    getString(R.string.zoo_message_confirm_exec_firmupdate_update)
                        + "\n\n"
                        + getString(R.string.zoo_message_confirm_reserve_or_exec_at_once));
        }
    }

    private void setDisplayTextForSimple() {

        TextView tv = (TextView) mRootView.findViewById(R.id.f_dialog_text);
        if (isFirmUpdateReservation()) {
            FirmUpdateReserveDateUtil furd = new
                    FirmUpdateReserveDateUtil(
                            getFirmUpdateStartTime(),
                            getFirmUpdateEndTime(),
                            getDestination());
            // Unlike the install and update texts, the SIMPLE reserved message is joined to the
            // schedule line by a single newline rather than a blank line.
            tv.setText(
                    getString(R.string.zoo_message_firmware_update_reserved_simple)
                        + "\n"
                        + getString(R.string.zoo_message_firmware_update_schedule)
                        + furd.getFirmUpdateStartTimeToSimpleDateFormat()
                        + "-"
                        + furd.getFirmUpdateEndTimeToSimpleDateFormat()
                        + "\n\n"
                        + getString(R.string.zoo_message_firmware_update_warning));
        }
        else {
            // A non-reserved SIMPLE update shows only the prompt to reserve or run now, with no
            // confirmation line before it.
            tv.setText(R.string.zoo_message_confirm_reserve_or_exec_at_once);
        }
    }

    /**
     * Only SIMPLE looks at the reservation flag. INSTALL and UPDATE get the same three buttons
     * whether or not a reservation exists.
     */
    private void setButtonAction(FirmUpdateType type, boolean isFirmUpdateReservation) {
        Log.d(TAG, "setButtonAction");

        switch (type) {
        case SIMPLE:
            setButtonForSimpleFwu(isFirmUpdateReservation);
            break;
        case INSTALL:
        case UPDATE:
            setButtonForInstall();
            break;
        default:
            // Any other type stops view creation with an exception rather than showing a dialog
            // without working buttons.
            throw new IllegalStateException("invalid type: " + type);
        }
    }

    /**
     * 予約設定でないダイアログ設定を行う(アプリインストール)
     */
    private void setButtonForInstall() {
        Log.d(TAG, "setButtonForInstallNotReserved");

        // Buttons 1, 2 and 3 are the left, center and right slots of the layout. Here they map to
        // cancel the app install, run now, and reserve.
        Button firmUpdateCancelButton = (Button) mRootView.findViewById(R.id.blue_dialog_button1);
        Button firmUpdateImmediatelyButton = (Button) mRootView.findViewById(R.id.blue_dialog_button2);
        Button firmUpdateReservationButton = (Button) mRootView.findViewById(R.id.blue_dialog_button3);

        firmUpdateCancelButton.setText(R.string.zoo_button_cancel);
        firmUpdateImmediatelyButton.setText(R.string.zoo_button_exec_at_once);
        firmUpdateReservationButton.setText(R.string.zoo_button_reserve);

        firmUpdateCancelButton.setVisibility(View.VISIBLE);
        firmUpdateCancelButton.setOnClickListener(new AppInstallCancelClickListener());

        firmUpdateImmediatelyButton.setVisibility(View.VISIBLE);
        firmUpdateImmediatelyButton.setOnClickListener(new ImmediatelyClickListener());

        firmUpdateReservationButton.setVisibility(View.VISIBLE);
        firmUpdateReservationButton.setOnClickListener(new ReservationClickListener());
    }

    /**
     * 簡易対応ファーム
     * @param isFirmUpdateReservation
     */
    private void setButtonForSimpleFwu(boolean isFirmUpdateReservation) {

        Button left = (Button) mRootView.findViewById(R.id.blue_dialog_button1);
        Button center = (Button) mRootView.findViewById(R.id.blue_dialog_button2);
        Button right = (Button) mRootView.findViewById(R.id.blue_dialog_button3);

        // With a reservation, the buttons become cancel the reservation, change the time, and
        // close. Without one, they become cancel, run now, and reserve, the same set the install
        // path uses except for the cancel action.
        if (isFirmUpdateReservation) {
            // 予約時は3つ全て表示
            left.setText(R.string.zoo_button_firm_update_cancel);
            left.setOnClickListener(new ReservationCancelClickListener());

            center.setText(R.string.zoo_button_firm_update_chance_time);
            center.setOnClickListener(new ReservationClickListener());

            right.setText(R.string.zoo_button_alert_close);
            right.setOnClickListener(new QuitWithNotificationClickListener());
        }
        else {
            // 未予約時は3つ全て表示
            left.setText(R.string.zoo_button_cancel);
            left.setOnClickListener(new QuitClickListener());

            center.setText(R.string.zoo_button_exec_at_once);
            center.setOnClickListener(new ImmediatelyClickListener());

            right.setText(R.string.zoo_button_reserve);
            right.setOnClickListener(new ReservationClickListener());
        }

        // 処理共通で最後にVISIBLE
        left.setVisibility(View.VISIBLE);
        center.setVisibility(View.VISIBLE);
        right.setVisibility(View.VISIBLE);
    }

    // 予約インストール設定の閉じるボタン処理
    private class QuitWithNotificationClickListener implements View.OnClickListener {
        /**
         * Closing a reserved SIMPLE dialog goes through the listener, whereas QuitClickListener
         * below ends the activity itself.
         */
        @Override
        public void onClick(View v) {
            Log.i(TAG, "quit");
            Buzzer.play();
            mListener.onQuitReservedDialog();
        }
    }

    // 簡易対応ファームのアプリのみインストール時のキャンセル処理
    private class QuitClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Log.i(TAG, "quit");
            Buzzer.play();
            // The hosting activity is finished before the dialog is dismissed, so no listener is
            // notified of this cancel.
            getActivity().finish();
            dismiss();
        }
    }

    // アプリインストール時のキャンセル処理
    private class AppInstallCancelClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Buzzer.play();
            // Used only for INSTALL and UPDATE. The SIMPLE path without a reservation uses
            // QuitClickListener instead.
            mListener.onRequestAppInstallCancel();
        }
    }

    // 予約設定時のキャンセル処理(ファーム共通)
    private class ReservationCancelClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Buzzer.play();
            mListener.onSelectFirmUpdateCancel();
        }
    }

    // 予約設定処理(全般)
    private class ReservationClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Buzzer.play();
            // Shared by the reserve button and the change-time button, so the listener cannot tell
            // which of the two was pressed.
            mListener.onSelectFirmUpdateReservation();
        }
    }

    // 即時実行処理(アプリインストール、ファーム共通)
    private class ImmediatelyClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Buzzer.play();
            // Reports the choice with onSelectFirmUpdateImmediately.
            // FirmUpdateImmediatelyDialogFragment sends a separate onRequestFirmUpdateImmediately
            // for the final confirmation.
            mListener.onSelectFirmUpdateImmediately();
        }
    }

}
