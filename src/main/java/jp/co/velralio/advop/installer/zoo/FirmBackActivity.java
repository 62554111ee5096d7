/*
 * Hosts a firm back flow as a chain of fragments swapped into one container, with a message line,
 * progress bar and close button in the activity layout acting as a status area. onCreate shows the
 * progress state and onReady puts up the top fragment. The fragments report user choices back
 * through FirmBackRequestListener: OK moves to the confirm fragment, exec sends the request
 * through mCtlRequestService, and cancel finishes the activity. A start-OK result finishes the
 * activity; any other result or failure waits for requestServiceAppliOffline to call back and then
 * shows an error fragment or error message. All status-area view changes are posted through
 * mHandler.
 */
package jp.co.velralio.advop.installer.zoo;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.co.velralio.advop.cats.resources.FirmBackRcvRes;
import jp.co.velralio.advop.installer.R;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfo;

public class FirmBackActivity extends ServerInstallActivity
        implements FirmBackBaseFragment.FirmBackRequestListener  {

    private static final String TAG = "Inst:Z:FwbAct";

    /**
     * The fragment most recently passed to replaceFragment; it is set even before its transaction
     * runs, and dismissDialog acts on it only while it is visible.
     */
    private DialogFragment mCurrentDialog;

    /**
     * Status area views from the activity layout, toggled together by showProgressBar,
     * hideProgressBar and showErrorDialog.
     */
    private TextView mDialogMessageText;
    private Button mDialogCloseButton;
    private ProgressBar mProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        setContentView(R.layout.zoo_dialog_list);

        // Created on the main thread, so runnables posted to it run there; it must exist before
        // the showProgressBar call below, which posts through it.
        mHandler = new Handler();

        mDialogMessageText = (TextView) findViewById(R.id.zoo_dialog_list_line1);
        mDialogCloseButton = (Button) findViewById(R.id.blue_dialog_button3);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

        // An empty message leaves the text line blank while the spinner shows, until onReady
        // replaces this state with the top fragment.
        showProgressBar("");
    }

    @Override
    protected void onReady() {
        Log.i(TAG, "onReady");
        showFirmBackTopFragment();
    }

    private void showFirmBackTopFragment() {
        Log.d(TAG, "showFirmBackTopFragment");
        // The fragment goes into the container first and the status area is cleared after, so the
        // spinner does not remain over the new fragment.
        replaceFragment(FirmBackTopFragment.newInstance());
        hideProgressBar();
    }

    /**
     * Replaces whatever fragment occupies zoo_fragment; commit is asynchronous, so the new
     * fragment's view exists only after the transaction runs, yet mCurrentDialog points at it
     * straight away.
     */
    private void replaceFragment(DialogFragment newFragment) {
        Log.d(TAG, "replaceFragment");
        FragmentManager fm = getFragmentManager();
        FragmentTransaction trans = fm.beginTransaction();
        trans.replace(R.id.zoo_fragment, newFragment);
        trans.commit();
        mCurrentDialog = newFragment;
    }

    /**
     * Does nothing when no fragment has been shown yet or the current one is not visible.
     */
    private void dismissDialog() {
        Log.d(TAG, "dismissDialog");
        if (mCurrentDialog != null && mCurrentDialog.isVisible()) {
            mCurrentDialog.dismiss();
        }
    }

    /* ------------------
     * implements Activity
     * ------------------ */
    @Override
    protected void onCompleteHybridAppAvailabilityCheck() {
        // This activity does not expect these base class callbacks, so each throws rather than
        // silently doing nothing.
        throw new IllegalStateException("call onCompleteHybridAppAvailabilityCheck");
    }

    @Override
    protected void showProgressBar(int resId) {
        Log.d(TAG, "showProgressBar");
        // Resolves the string resource and reuses the String overload, so both paths post the same
        // way.
        showProgressBar(getResources().getString(resId));
    }

    @Override
    protected void showProgressBar(final String message) {
        Log.d(TAG, "showProgressBar message = " + message);
        // Posting lets callers on other threads, such as request result callbacks, change views
        // that may only be touched on the main thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mDialogMessageText.setText(message);
                mDialogMessageText.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.VISIBLE);
                // The close button stays hidden while work is in progress, so the user cannot
                // finish mid-request from here.
                mDialogCloseButton.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void hideProgressBar() {
        Log.d(TAG, "hideProgressBar");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mDialogMessageText.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.GONE);
                mDialogCloseButton.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void showErrorDialog(int resId) {
        Log.d(TAG, "showErrorDialog");
        showErrorDialog(getResources().getString(resId));
    }

    @Override
    protected void showErrorDialog(final String message) {
        Log.d(TAG, "showErrorDialog message = " + message);
        // The post-processing timer is started before the message is posted, so it starts even if
        // the activity is already finishing and the view update below is skipped.
        startPostProcessingTimer(30000L);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Skips the view update when the activity is already finishing, since the posted
                // runnable can run after finish was called.
                if (!isFinishing()) {
                    mDialogMessageText.setText(message);
                    mDialogCloseButton.setText(R.string.zoo_button_alert_close);
                    // The listener is replaced on each call; pressing close plays the buzzer and
                    // ends the activity.
                    mDialogCloseButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Buzzer.play();
                            finish();
                        }
                    });
                    mDialogMessageText.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.GONE);
                    mDialogCloseButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /* ---------------------
     * implements Fragment
     * --------------------- */
    @Override
    public void onSelectFirmBackRequest() {
        Log.d(TAG, "onSelectFirmBackRequest");
        // Top fragment OK leads to the confirm fragment in the same container.
        replaceFragment(FirmBackConfirmFragment.newInstance());
    }

    @Override
    public void onSelectFirmBackCancel() {
        Log.d(TAG, "onSelectFirmBackCancel");
        // Used both by the cancel buttons and by the error fragment's OK button; dismissal comes
        // before finish.
        dismissDialog();
        finish();
    }

    @Override
    public void onRequestFirmBack() {
        Log.d(TAG, "onRequestFirmBack");
        // The confirm fragment is dismissed first, and the request is sent only once
        // releaseAppliOffline runs the callback.
        dismissDialog();
        releaseAppliOffline(new Runnable() {
            @Override
            public void run() {
                requestFirmBack();
            }
        });
    }

    private void requestFirmBack() {
        mCtlRequestService.requestFirmBack(new ControllerRequestService.FirmBackResultListener() {
            @Override
            public void onReceiveFirmBackRes(final int result) {
                // Only FIRMBACK_START_OK finishes the activity; every other code goes to
                // FirmBackErrorFragment, which throws for codes it does not map.
                if (result == FirmBackRcvRes.FIRMBACK_START_OK.intValue()) {
                    finish();
                } else {
                    // requestServiceAppliOffline runs first; the timer and the error fragment
                    // follow only when it calls back.
                    requestServiceAppliOffline(new Runnable() {
                        @Override
                        public void run() {
                            startPostProcessingTimer(30000L);
                            replaceFragment(FirmBackErrorFragment.newInstance(result));
                        }
                    });
                }
            }

            @Override
            public void onFailedFirmBack() {
                // No result code is available here, so a generic message is shown; showErrorDialog
                // starts the timer itself.
                requestServiceAppliOffline(new Runnable() {
                    @Override
                    public void run() {
                        showErrorDialog(R.string.zoo_message_other_error);
                    }
                });
            }
        });
    }

    @Override
    public void onReceiveDependencyCheckResult(DependencyCheckResult result) {
        throw new IllegalStateException("call onReceiveDependencyCheckResult");
    }

    @Override
    public void onReceiveDownloadResult(DownloadResult result, CheetahApplicationInfo installAppInfo, boolean needReboot) {
        throw new IllegalStateException("call onReceiveDownloadResult");
    }
}
