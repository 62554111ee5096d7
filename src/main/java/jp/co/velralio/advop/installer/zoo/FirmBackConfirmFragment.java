/*
 * Confirmation step of the firm back flow: shows a start message and a warning, with an exec
 * button that calls onRequestFirmBack and a cancel button that calls onSelectFirmBackCancel on the
 * host.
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

public class FirmBackConfirmFragment extends FirmBackBaseFragment {
    private static String TAG = "Inst:Z:FwbConfirmFragment";

    private View mRootView;

    /**
     * Public no-argument constructor lets the framework re-create the fragment; newInstance is the
     * intended entry point.
     */
    public FirmBackConfirmFragment(){
    }

    /**
     * The bundle is empty because this fragment reads no arguments.
     */
    public static DialogFragment newInstance()
    {
        Log.d(TAG, "getInstance");
        Bundle bundle = new Bundle();

        FirmBackBaseFragment fragment = new FirmBackConfirmFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState){

        Log.d(TAG, "onCreateView");
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        mRootView =  inflater.inflate(R.layout.f_dialog01_normal, container, false);
        setDisplayText();
        setButton();
        return mRootView;
    }

    private void setDisplayText()
    {
        Log.d(TAG, "setDisplayText");
        TextView tv = (TextView) mRootView.findViewById(R.id.f_dialog_text);
        // The two messages are joined with a blank line between them.
        tv.setText(getString(R.string.zoo_rollback_message_start)
                + "\n\n"
                + getString(R.string.zoo_rollback_message_warning));
    }

    private void setButton(){
        Log.d(TAG, "setButton");

        // Same button ids as FirmBackTopFragment: button3 carries the forward action and button1
        // carries cancel.
        Button firmBackExecButton = (Button)mRootView.findViewById(R.id.blue_dialog_button3);
        Button firmBackCancelButton = (Button)mRootView.findViewById(R.id.blue_dialog_button1);

        firmBackExecButton.setText(R.string.zoo_button_rollback_exec);
        firmBackCancelButton.setText(R.string.zoo_button_alert_cancel);

        firmBackExecButton.setOnClickListener(new FirmBackRequestExecClickListener());
        firmBackCancelButton.setOnClickListener(new FirmBackRequestCancelClickListener());

        firmBackExecButton.setVisibility(View.VISIBLE);
        firmBackCancelButton.setVisibility(View.VISIBLE);
    }

    private class FirmBackRequestExecClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The buzzer plays before the callback; mListener was set in onAttach, so clicks rely
            // on the fragment being attached.
            Buzzer.play();
            mListener.onRequestFirmBack();
        }
    }

    private class FirmBackRequestCancelClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Buzzer.play();
            mListener.onSelectFirmBackCancel();
        }
    }
}
