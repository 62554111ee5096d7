/*
 * Builds the confirmation dialog for cancelling a firmware update. It reads the saved install
 * requests to choose a message saying whether apps are waiting to be installed, updated or both.
 * It then wires two buttons that pass the user's choice to the listener inherited from
 * FirmUpdateBaseFragment: quit asks for the top dialog again, and execute asks for the
 * cancellation.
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

import java.util.List;

import jp.co.velralio.advop.installer.R;

public class FirmUpdateCancelDialogFragment extends FirmUpdateBaseFragment {

    private static final String TAG = "Inst:Z:FwuCancF";

    private View mRootView;

    /**
     * Takes no arguments, unlike the other firm-update dialogs, because its text depends only on
     * the saved install requests.
     */
    public static DialogFragment newInstance() {

        return new FirmUpdateCancelDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        // Shares its layout with the choice dialog. Only the text and the first and third buttons
        // are set up here, so the middle button keeps whatever visibility the layout gives it.
        mRootView = inflater.inflate(R.layout.f_dialog01_normal, container, false);
        setText((TextView)mRootView.findViewById(R.id.f_dialog_text));
        setQuitButton((Button)mRootView.findViewById(R.id.blue_dialog_button1));
        setExecuteButton((Button)mRootView.findViewById(R.id.blue_dialog_button3));
        return mRootView;
    }

    private void setText(TextView txt) {
        List<InstallRequestedInfo> list = ServerInstallUtil.getSavedInstallRequestedInfo(getActivity());
        boolean existInstallApp = false;
        boolean existUpdateApp = false;
        // Null entries are skipped. Type 0 sets the install flag, type 1 sets the update flag, and
        // any other value sets neither. For example, types [0, 1, 0] set both flags, which picks
        // the combined install-and-update line below.
        for (InstallRequestedInfo item : list) {
            if (item != null) {
                if (item.getInstallType() == 0) {
                    existInstallApp = true;
                    continue;
                }
                if (item.getInstallType() == 1) {
                    existUpdateApp = true;
                }
            }
        }

        StringBuilder message = new StringBuilder();
        message.append(getString(R.string.zoo_message_firm_update_cancel_confirm));
        message.append("\n");
        // When neither flag is set, for example with an empty list or only other type values, the
        // text is just the base confirmation line followed by a newline.
        if (existInstallApp && existUpdateApp) {
            message.append(getString(R.string.zoo_message_firm_update_cancel_confirm_install_update));
        }
        else if (existInstallApp && !existUpdateApp) {
            message.append(getString(R.string.zoo_message_firm_update_cancel_confirm_install));
        }
        else if (!existInstallApp && existUpdateApp) {
            message.append(getString(R.string.zoo_message_firm_update_cancel_confirm_update));
        }

        txt.setText(message.toString());

        txt.setVisibility(View.VISIBLE);
    }

    private void setQuitButton(Button button) {

        button.setText(R.string.zoo_button_firm_update_cancel_confirm_quit);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both buttons play the buzzer and then only notify the listener. Neither
                // dismisses the dialog itself, so the listener decides what is shown next.
                Buzzer.play();
                mListener.onRequestTopDialogShow();
            }
        });

        button.setVisibility(View.VISIBLE);
    }

    private void setExecuteButton(Button button) {

        button.setText(R.string.zoo_button_firm_update_cancel_confirm_execute);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Buzzer.play();
                mListener.onRequestFirmUpdateCancel();
            }
        });

        button.setVisibility(View.VISIBLE);
    }
}
