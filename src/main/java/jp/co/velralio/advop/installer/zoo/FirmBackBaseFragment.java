/*
 * Base for the firm back fragments: on attach it takes the host activity as the listener for the
 * user's choices, and throws when the host does not implement FirmBackRequestListener.
 */
package jp.co.velralio.advop.installer.zoo;

import android.app.Activity;
import android.app.DialogFragment;

public abstract class FirmBackBaseFragment extends DialogFragment {
    protected FirmBackRequestListener mListener;
    /**
     * Argument key under which FirmBackErrorFragment stores its result code.
     */
    protected static final String ARG_KEY_ERRORCODE = "errorCode";

    public interface FirmBackRequestListener {
        void onSelectFirmBackRequest();

        void onSelectFirmBackCancel();

        void onRequestFirmBack();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof FirmBackRequestListener) {
            mListener = (FirmBackRequestListener) activity;
        } else {
            throw new IllegalStateException("activity must implement FirmBackRequestListener");
        }
    }
}
