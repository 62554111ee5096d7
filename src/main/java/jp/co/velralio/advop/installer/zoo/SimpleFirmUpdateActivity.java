/*
 * Runs the simple firmware update behind a dialog with a message line, a progress bar and a close
 * button. onCreate builds the views and shows the progress bar with empty text. Once the base
 * activity calls onReady, the SIMPLE update starts, and the base class drives the screen through
 * the show and hide methods here. Each screen change is posted to mHandler, so these methods can
 * be called from any thread. The version, dependency, download and hybrid-app callbacks throw
 * IllegalStateException, so the simple flow must never deliver them.
 */
package jp.co.velralio.advop.installer.zoo;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.co.velralio.advop.installer.R;
import jp.co.velralio.advop.serverinstall.bean.ComponentInfo;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfo;

public class SimpleFirmUpdateActivity extends FirmUpdateBaseActivity {

    private static final String TAG = "Inst:Z:SimFwuAct";

    private TextView mDialogMessageText;
    private Button mDialogCloseButton;
    private ProgressBar mProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "onCreate");

        setContentView(R.layout.zoo_dialog_list);

        // Created in onCreate on the main thread, so the runnables posted to it touch the views on
        // that thread; it must exist before any show, hide or error call.
        mHandler = new Handler();

        mDialogMessageText = (TextView) findViewById(R.id.zoo_dialog_list_line1);
        mDialogCloseButton = (Button) findViewById(R.id.blue_dialog_button3);
        mProgressBar       = (ProgressBar) findViewById(R.id.progressBar);

        showProgressBar("");
    }

    @Override
    protected void onReady() {
        Log.i(TAG, "onReady");

        startFirmUpdateProcess(FirmUpdateBaseFragment.FirmUpdateType.SIMPLE, null);
    }

    @Override
    protected void showProgressBar(int resourceId) {
        showProgressBar(getResources().getString(resourceId));
    }

    @Override
    protected void showProgressBar(final String title) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mDialogMessageText.setText(title);
                mDialogMessageText.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.VISIBLE);
                // The close button stays hidden while progress shows; only the error state makes
                // it visible.
                mDialogCloseButton.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void hideProgressBar() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Hides all three views, leaving the dialog with no visible content until another
                // show call.
                mDialogMessageText.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.GONE);
                mDialogCloseButton.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void showErrorDialog(int resourceId) {
        showErrorDialog(getResources().getString(resourceId));
    }

    @Override
    protected void showErrorDialog(final String message) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Starts the base class post-processing timer with 30000 ms, that is 30 seconds,
                // each time an error is shown.
                startPostProcessingTimer(30000L);
                mDialogMessageText.setText(message);
                mDialogCloseButton.setText(R.string.zoo_button_alert_close);
                // The listener is set here rather than in onCreate, so the button does nothing
                // until an error has been displayed; pressing it beeps and then closes the
                // activity.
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
        });
    }

    @Override
    protected void onReceiveSsdkVersion(ComponentInfo result) {
        // Throwing here makes any delivery of this callback during the simple update fail loudly;
        // the callbacks below follow the same rule.
        throw new IllegalStateException("call onReceiveSsdkVersion");
    }

    @Override
    protected void onReceiveJavaVmRomInfo(ComponentInfo result) {
        throw new IllegalStateException("call onReceiveJavaVmRomInfo");
    }

    @Override
    public void onReceiveDependencyCheckResult(DependencyCheckResult result) {
        throw new IllegalStateException("call onReceiveDependencyCheckResult");
    }

    @Override
    public void onReceiveDownloadResult(DownloadResult result,
            CheetahApplicationInfo info, boolean retry) {
        throw new IllegalStateException("call onReceiveDownloadResult");
    }

    @Override
    protected void onCompleteHybridAppAvailabilityCheck() {
        throw new IllegalStateException("call onCompleteHybridAppAvailableCheck");
    }
}
