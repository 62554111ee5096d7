/*
 * Shows a full-screen overlay window from a Service to report an APK update. showDialog adds the
 * in-progress view. showUpdateEnd or showUpdateFailed then rewrite that same view's text and may
 * reveal an OK button, and hideAlert removes the view. isVisible tracks whether the view is
 * attached; every method checks it first and only logs a warning when called out of order.
 * Pressing OK hides the overlay and stops the owning service.
 */
package jp.co.velralio.advop.installer;

import android.app.Service;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

public class ApkUpdateDialogUtils {
	protected Service		service		= null;
	protected View			alertView	= null;
	protected WindowManager	winManager;
	
	/**
	 * True from addView in showDialog until removeView in hideAlert. It prevents adding the view
	 * twice or removing a view that is not attached.
	 */
	protected boolean isVisible			= false;
	
	public ApkUpdateDialogUtils(Service service) {
		this.service		= service;
		this.winManager	= (WindowManager)service.getSystemService
				(	Context.WINDOW_SERVICE
				);
	}
	
	public void showDialog() {
		ApkUpdateUtils.putDebugLog(this.getClass().getSimpleName() + "#showDialog");
		
		if (this.isVisible == true) {
			ApkUpdateUtils.putWarnLog("Dialog is already visible.");
			return;
		}
		
		// A fresh view is inflated on each showDialog, so text and buttons changed by earlier
		// calls do not carry over.
		this.alertView = LayoutInflater.from(this.service)
				.inflate(	R.layout.overview,
							null
						);

		// A system window type, which lets the overlay appear from a Service without any activity.
		WindowManager.LayoutParams params_dialog
				= new WindowManager.LayoutParams
				(	WindowManager.LayoutParams.TYPE_SYSTEM_ERROR
				);
		params_dialog.width		= WindowManager.LayoutParams.MATCH_PARENT;
		params_dialog.height	= WindowManager.LayoutParams.MATCH_PARENT;
		params_dialog.gravity	= Gravity.TOP | Gravity.FILL_HORIZONTAL;
		// The window never takes key focus, but its own views, such as the OK button, still
		// receive touches. It is laid out against the full screen.
		params_dialog.flags
				= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
				| WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
				;

		TextView textView
				= (TextView)this.alertView.findViewById( R.id.text_exp1 );
		textView.setText( R.string.impexp_msg_inner_change_exe );
		
		this.winManager.addView
				(	this.alertView,
					params_dialog
				);
		
		this.isVisible = true;
	}
	
	public void showUpdateEnd(boolean isReboot) {
		ApkUpdateUtils.putDebugLog(this.getClass().getSimpleName() + "#showUpdateEnd");
		
		if (this.isVisible == false) {
			ApkUpdateUtils.putWarnLog("Dialog is not visible.");
			return;
		}
		
		TextView textView
				= (TextView)this.alertView.findViewById( R.id.text_exp1 );
		textView.setText( R.string.impexp_msg_change_end );
		
		/* Display "OK" button */
		ImageButton buttonImageView
				= (ImageButton)this.alertView.findViewById(	R.id.bt_fail_ok
															);
		
		// When a reboot follows, the button is set INVISIBLE and the overlay stays up, because
		// nothing else removes it.
		if (isReboot == false) {
			buttonImageView.setVisibility( View.VISIBLE );
			
			TextView buttonTextView
					= (TextView)this.alertView.findViewById( R.id.button_text );
			buttonTextView.setText( "OK" );
			buttonImageView.setOnClickListener
					(	new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The overlay is removed first, because stopping the service does
								// not detach a view added through the WindowManager.
								ApkUpdateDialogUtils.this.hideAlert();
								ApkUpdateDialogUtils.this.service.stopSelf();
							}
						}
					);
			
			buttonTextView.setVisibility( View.VISIBLE );
		} else {
			buttonImageView.setVisibility( View.INVISIBLE );
		}
	}
	
	public void showUpdateFailed(String errorCode) {
		ApkUpdateUtils.putDebugLog(this.getClass().getSimpleName() + "#showUpdateFailed"
								+	" errorCode:" + errorCode);
		
		if (this.isVisible == false) {
			ApkUpdateUtils.putWarnLog("Dialog is not visible.");
			return;
		}
		
		TextView textView
				= (TextView)this.alertView.findViewById( R.id.text_exp1 );
		textView.setText( R.string.impexp_msg_failed );
		
		/* Display "OK" button */
		ImageButton buttonImageView
				= (ImageButton)this.alertView.findViewById(	R.id.bt_fail_ok
																				);
		buttonImageView.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ApkUpdateDialogUtils.this.hideAlert();
							ApkUpdateDialogUtils.this.service.stopSelf();
						}
					}
						);
		buttonImageView.setVisibility( View.VISIBLE );
		
		TextView buttonTextView
				= (TextView) this.alertView.findViewById( R.id.button_text );
		buttonTextView.setText( "OK" );
		buttonTextView.setVisibility( View.VISIBLE );
		
		/* Display error code */
		if (	(errorCode == null)
			||	(errorCode.trim().length()) == 0 ) {
			return;
		}

		TextView failcodeView
		= (TextView) this.alertView.findViewById( R.id.text_failcode );
		failcodeView.setText( "Error: " + errorCode );
		failcodeView.setVisibility( View.VISIBLE );
	}
	/**
	 * A second call only logs a warning, since isVisible is already false.
	 */
	public void hideAlert() {
		ApkUpdateUtils.putDebugLog(this.getClass().getSimpleName() + "#hideAlert");
		
		if (this.isVisible == false) {
			ApkUpdateUtils.putWarnLog("Dialog is not visible.");
			return;
		}
		
		this.winManager.removeView( this.alertView );
		this.isVisible = false;
	}
}
