/*
 * Shows the outcome of a rejected firm back request: the result code passed to newInstance is kept
 * in the arguments, read back in onCreate and mapped to one of six messages, and the single OK
 * button ends the flow through onSelectFirmBackCancel.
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

import jp.co.velralio.advop.cats.resources.FirmBackRcvRes;
import jp.co.velralio.advop.installer.R;

public class FirmBackErrorFragment extends FirmBackBaseFragment {
    private static String TAG = "Inst:Z:FwbErrorFragment";

    private View mRootView;
    /**
     * Default value only; onCreate always overwrites it from the arguments.
     */
    private int mErrorCode = 1;

    public FirmBackErrorFragment(){
    }

    /**
     * Keeping the code in the arguments bundle lets it survive re-creation of the fragment by the
     * framework.
     */
    public static DialogFragment newInstance(int errorCode)
    {
        Bundle bundle = new Bundle();

        FirmBackBaseFragment   fragment = new FirmBackErrorFragment();
        bundle.putInt(ARG_KEY_ERRORCODE, errorCode);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Bundle.getInt returns 0 when the key is absent; newInstance always sets it.
        mErrorCode = getArguments().getInt(ARG_KEY_ERRORCODE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState){

        Log.d(TAG, "onCreateView");
        mRootView =  inflater.inflate(R.layout.f_dialog01_normal, container, false);
        setDisplayText();
        setButton();
        return mRootView;
    }

    private void setDisplayText()
    {
        Log.d(TAG, "setDisplayText");
        TextView tv = (TextView) mRootView.findViewById(R.id.f_dialog_text);

        // Only these six result codes are accepted; any other value throws from onCreateView, so a
        // new code needs its own branch here. For example, a code equal to FIRMBACK_NETWORK_ERR
        // shows failed_connect.
        if (mErrorCode == FirmBackRcvRes.FIRMBACK_BAN_FROM_CHEETAH.intValue()) {
            tv.setText(R.string.zoo_rollback_error_panel_updated);
        }
        else if (mErrorCode == FirmBackRcvRes.FIRMBACK_BAN.intValue()) {
            tv.setText(R.string.zoo_rollback_error_forbidden);
        }
        else if (mErrorCode == FirmBackRcvRes.FIRMBACK_DATA_NONE_ERR.intValue()) {
            tv.setText(R.string.zoo_rollback_error_no_data);
        }
        else if (mErrorCode == FirmBackRcvRes.FIRMBACK_NETWORK_ERR.intValue()) {
            tv.setText(R.string.failed_connect);
        }
        else if (mErrorCode == FirmBackRcvRes.FIRMBACK_UPDATE_FORBIDDEN.intValue()) {
            tv.setText(R.string.zoo_message_error_fwu_prohibit);
        }
        else if (mErrorCode == FirmBackRcvRes.FIRMBACK_CUSTUM_FW_ERR.intValue()) {
            // This code shares the generic message that the activity also shows for a failed
            // request.
            tv.setText(R.string.zoo_message_other_error);
        }
        else {
            throw new IllegalStateException("Illegal errorCode");
        }
    }

    private void setButton(){
        Log.d(TAG, "setButton");
        // Only button3 is configured; button1 is left as the layout defines it.
        Button firmBackErrorOkButton = (Button)mRootView.findViewById(R.id.blue_dialog_button3);
        firmBackErrorOkButton.setText(R.string.zoo_button_alert_ok);
        firmBackErrorOkButton.setOnClickListener(new FirmBackErrorOkOnClickListener());
        firmBackErrorOkButton.setVisibility(View.VISIBLE);
    }

    private class FirmBackErrorOkOnClickListener implements
            View.OnClickListener {
        @Override
        public void onClick(View v) {
            Buzzer.play();
            // OK leads to the cancel callback, which dismisses the fragment and finishes the
            // activity.
            mListener.onSelectFirmBackCancel();
        }
    }
}
