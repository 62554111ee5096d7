/*
 * Shows the last confirmation before an immediate firmware update: a fixed run-now message
 * followed by the update warning. It has two buttons that report to the listener inherited from
 * FirmUpdateBaseFragment. Cancel sends the same app-install cancel request that the choice dialog
 * uses for INSTALL and UPDATE, and execute sends the immediate-update request.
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

public class FirmUpdateImmediatelyDialogFragment
        extends FirmUpdateBaseFragment {

    private static final String TAG = "Inst:Z:FwuImmF";

    private View mRootView;

    /**
     * Arguments are stored through setArgs like the sibling dialogs, although the text and buttons
     * here do not depend on them.
     */
    public static DialogFragment newInstance(FirmUpdateType type,
            boolean isFirmUpdateReservation,
            String firmUpdateStartTime,
            String firmUpdateEndTime,
            String destination) {
        FirmUpdateBaseFragment f = new FirmUpdateImmediatelyDialogFragment();
        f.setArgs(type,
                isFirmUpdateReservation,
                firmUpdateStartTime,
                firmUpdateEndTime,
                destination);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        mRootView = inflater.inflate(R.layout.zoo_dialog_list, container, false);
        TextView firmUpdateImmediatelyText = (TextView) mRootView.findViewById(R.id.zoo_dialog_list_line1);
        firmUpdateImmediatelyText.setText(
                getString(R.string.zoo_message_confirm_exec_at_once)
                    + "\n\n"
                    + getString(R.string.zoo_message_firmware_update_warning));

        setButton();
        return mRootView;
    }

    private void setButton() {
        Log.d(TAG, "setButton");

        // Only the first and third buttons are used, leaving the middle slot as the layout defines
        // it.
        Button cancelButton = (Button) mRootView.findViewById(R.id.blue_dialog_button1);
        Button firmUpdateExecButton = (Button) mRootView.findViewById(R.id.blue_dialog_button3);

        cancelButton.setText(R.string.zoo_button_cancel);
        cancelButton.setVisibility(View.VISIBLE);

        firmUpdateExecButton.setVisibility(View.VISIBLE);
        firmUpdateExecButton.setText(R.string.zoo_button_firm_update_exec);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Buzzer.play();
                // Cancelling here goes through the listener rather than finishing the activity, so
                // the listener decides which screen follows.
                mListener.onRequestAppInstallCancel();
            }
        });

        firmUpdateExecButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Buzzer.play();
                // This is the request that starts the update, as opposed to the choice dialog's
                // onSelectFirmUpdateImmediately, which only reports the user's selection.
                mListener.onRequestFirmUpdateImmediately();
            }
        });
    }

}
