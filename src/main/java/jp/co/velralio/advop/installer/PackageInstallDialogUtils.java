/*
 * Shows a full-window overlay for package installation progress. It inflates a layout and adds it
 * straight to the window manager inherited from ApkUpdateDialogUtils. showDialog must run first,
 * because it sets isVisible, and every other show method returns early without it. The progress,
 * reboot and failure methods then rewrite the same text views in place.
 */
package jp.co.velralio.advop.installer;

import android.app.Service;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Dialog utility class for package install feature.
 * <h3>Class Abstract</h3>
 */
public class PackageInstallDialogUtils extends ApkUpdateDialogUtils {

    /**
     * Constructor.
     * @param serviceObj Service object
     */
    public PackageInstallDialogUtils(Service serviceObj) {
        super(serviceObj);
    }

    /**
     * Show message dialog for package update feature. 
     */
    @Override
    public void showDialog() {
        ApkUpdateUtils.putDebugLog(this.getClass().getSimpleName() + "#showDialog");
        // A second call while visible would otherwise add another view for the same dialog.
        if (isVisible) {
            ApkUpdateUtils.putWarnLog("Dialog is already visible.");
            return;
        }

        alertView =
            LayoutInflater.from(service).inflate(R.layout.overview, null);
        WindowManager.LayoutParams params_dialog =
            new WindowManager.LayoutParams(2010);
        params_dialog.width = -1;
        params_dialog.height = -1;
        params_dialog.gravity = 55;
        params_dialog.flags = 65832;
        // isVisible must be true before showUpdateProgress(0) runs, since that method returns
        // early otherwise. This also fills in the initial "0%" text before the view is added to
        // the window.
        isVisible = true;

        showUpdateProgress(0);
        winManager.addView(alertView, params_dialog);
    }

    /**
     * Show package update progress.
     * @param percentage progress percentage
     */
    public void showUpdateProgress(int percentage) {
        ApkUpdateUtils.putDebugLog(this.getClass().getSimpleName() + "#showUpdateProgress");
        if (!isVisible) {
            ApkUpdateUtils.putWarnLog("Dialog is not visible.");
            return;
        }

        TextView progTv = (TextView) alertView.findViewById(R.id.text_exp1);
        progTv.setText(R.string.package_install_progress_message);
        TextView percentTv = (TextView) alertView.findViewById(R.id.text_failcode);
        // The percentage goes into text_failcode, the same view that showUpdateFailed later uses
        // for the error code. For example, 45 shows as "45%".
        percentTv.setText(percentage + "%");
    }

    /**
     * Show system need reboot message.
     */
    public void showRebootMessage() {
        ApkUpdateUtils.putDebugLog(this.getClass().getSimpleName() + "#showRebootMessage");
        if (!isVisible) {
            ApkUpdateUtils.putWarnLog("Dialog is not visible.");
            return;
        }

        TextView progTv = (TextView) alertView.findViewById(R.id.text_exp1);
        // Only the message line changes, so text_failcode keeps the last percentage text.
        progTv.setText(R.string.reboot_message);        
    }

    /**
     * Set message for update failure.
     * @param errorCode Let user know-how about error.
     */
    @Override
    public void showUpdateFailed(String errorCode) {
        ApkUpdateUtils.putDebugLog(
                this.getClass().getSimpleName() + "#showUpdateFailed errorCode:" + errorCode);
        if (!isVisible) {
            ApkUpdateUtils.putWarnLog("Dialog is not visible.");
            return;
        }

        TextView progTv = (TextView) alertView.findViewById(R.id.text_exp1);
        progTv.setText(R.string.package_install_failed_message);        
        // A null, empty or whitespace-only code leaves text_failcode untouched, so it still shows
        // the last progress percentage.
        if (errorCode != null && errorCode.trim().length() != 0) {
            TextView failCodeTv =
                    (TextView) alertView.findViewById(R.id.text_failcode);
            failCodeTv.setText("Error: " + errorCode);
            failCodeTv.setVisibility(View.VISIBLE);
        }
    }

}
