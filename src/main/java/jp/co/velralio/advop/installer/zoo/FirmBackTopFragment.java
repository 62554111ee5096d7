/*
 * First step of the firm back flow: shows a confirmation prompt with cancel and OK buttons, and
 * reports the choice to the host activity, where OK leads on to the confirm fragment and cancel
 * finishes the activity.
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

public class FirmBackTopFragment extends FirmBackBaseFragment {
    private static String TAG = "Inst:Z:FwbTopFragment";

    private View mRootView;

    /**
     * Public no-argument constructor lets the framework re-create the fragment; newInstance is the
     * intended entry point.
     */
    public FirmBackTopFragment(){
    }

    /**
     * No arguments are needed, so an empty bundle is attached.
     */
    public static DialogFragment newInstance()
    {
        Log.d(TAG, "getInstance");
        Bundle bundle = new Bundle();

        FirmBackBaseFragment fragment = new FirmBackTopFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState){

        Log.d(TAG, "onCreateView");
        // The same layout is shared by all three firm back fragments; each one fills in only its
        // own text and buttons.
        mRootView =  inflater.inflate(R.layout.f_dialog01_normal, container, false);
        setDisplayText();
        setButton();
        return mRootView;
    }

    private void setDisplayText()
    {
        Log.d(TAG, "setDisplayText");
        TextView tv = (TextView) mRootView.findViewById(R.id.f_dialog_text);
        tv.setText(R.string.zoo_rollback_message_confirm);
    }

    private void setButton(){
        Log.d(TAG, "setButton");

        // button1 is cancel and button3 is OK, matching the forward and cancel placement used in
        // FirmBackConfirmFragment.
        Button cancelButton = (Button)mRootView.findViewById(R.id.blue_dialog_button1);
        Button okButton = (Button)mRootView.findViewById(R.id.blue_dialog_button3);

        cancelButton.setText(R.string.zoo_button_alert_cancel);
        okButton.setText(R.string.zoo_button_alert_ok);

        cancelButton.setOnClickListener(new FirmBackCancelClickListener());
        okButton.setOnClickListener(new FirmBackOkClickListener());

        cancelButton.setVisibility(View.VISIBLE);
        okButton.setVisibility(View.VISIBLE);
    }

    private class FirmBackCancelClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Buzzer.play();
            // The buzzer plays before control passes to the host, which dismisses the fragment and
            // finishes the activity.
            mListener.onSelectFirmBackCancel();
        }
    }

    private class FirmBackOkClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Buzzer.play();
            // The host responds by replacing this fragment with FirmBackConfirmFragment.
            mListener.onSelectFirmBackRequest();
        }
    }
}
