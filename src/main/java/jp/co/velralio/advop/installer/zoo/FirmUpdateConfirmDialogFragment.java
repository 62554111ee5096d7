/*
 * Shows the dialog that confirms a reservation was accepted. It reads the start and end times
 * stored through setArgs and, when both are present, formats them with FirmUpdateReserveDateUtil
 * into the schedule line between the acceptance message and the warning. Its only button closes
 * the screen by finishing the activity and dismissing the dialog, without calling the listener.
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
 * ファームアップ確認用ダイアログ クラス
 *
 */
public class FirmUpdateConfirmDialogFragment
        extends FirmUpdateBaseFragment {

    private static final String TAG = "Inst:Z:FwuConfF";
    private View mRootView;

    public static DialogFragment newInstance(FirmUpdateType type,
            boolean isFirmUpdateReservation,
            String firmUpdateStartTime,
            String firmUpdateEndTime,
            String destination) {
        // The update type and reservation flag are stored like the other dialogs' arguments, but
        // this dialog's text uses only the times and destination.
        FirmUpdateBaseFragment fragment = new FirmUpdateConfirmDialogFragment();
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

        mRootView = inflater.inflate(R.layout.zoo_dialog_list, container, false);
        TextView firmUpdateConfirmText = (TextView) mRootView.findViewById(R.id.zoo_dialog_list_line1);

        String start = getFirmUpdateStartTime();
        String end = getFirmUpdateEndTime();

        // Both times must be non-null to build the schedule. If either is missing, a generic error
        // text is shown instead, and the close button is still set up below.
        if (start != null && end != null) {
            FirmUpdateReserveDateUtil fwuDateUtil = new
                    FirmUpdateReserveDateUtil(start,
                            end,
                            getDestination());
            firmUpdateConfirmText.setText(
                    getString(R.string.zoo_message_accept_reservation)
                            + "\n"
                            + getString(R.string.zoo_message_firmware_update_schedule)
                            + fwuDateUtil.getFirmUpdateStartTimeToSimpleDateFormat().toString()
                            + " - "
                            + fwuDateUtil.getFirmUpdateEndTimeToSimpleDateFormat().toString()
                            + "\n\n"
                            + getString(R.string.zoo_message_firmware_update_warning));
        }
        else {
            Log.e(TAG, "time is null");
            firmUpdateConfirmText.setText(R.string.zoo_message_other_error);
        }

        setButton();
        return mRootView;
    }

    private void setButton() {
        Log.d(TAG, "setButton");

        // Only the third button is set up. The dialog_list layout's other buttons keep their
        // layout visibility.
        Button closeButton = (Button) mRootView.findViewById(R.id.blue_dialog_button3);
        closeButton.setText(R.string.zoo_button_alert_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Buzzer.play();
                // Finishes the activity before dismissing, the same closing order used by the
                // choice dialog's plain cancel.
                getActivity().finish();
                dismiss();
            }
        });

        closeButton.setVisibility(View.VISIBLE);
    }

}
