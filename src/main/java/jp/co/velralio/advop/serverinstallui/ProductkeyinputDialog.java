/*
 * A plain dialog with one product-key text field and an execute button. Pressing the button calls
 * the caller's OK listener and then dismisses the dialog. The caller reads the key through
 * getEditText.
 */
package jp.co.velralio.advop.serverinstallui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.velralio.mdm.common.sdk.activation.ISdkActivationLogger;

import jp.co.velralio.advop.installer.R;

public class ProductkeyinputDialog extends Dialog {
	private static final String TAG = "Inst:Srv:KeyInputDlg";
	Button executeBt;
	
	DialogInterface.OnClickListener mOkListener = null;
	ISdkActivationLogger logger = null;
	
	public ProductkeyinputDialog(Context context, DialogInterface.OnClickListener Oklistener)  {
		super(context);
		mOkListener = Oklistener;
		logger =  new ServerInstallLogger();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)  {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_productkeyinput);
		executeBt =  (Button)findViewById(R.id.execute_button);
		
	
		 executeBt.setOnClickListener(okOnClickListener);
	
		 
	}
	


	/**
	 * Looks the view up on each call, so it only works once onCreate has set the content view.
	 */
	public EditText getEditText(){
		return (EditText)findViewById(R.id.productkey);
	}
	//Buttun listener
	private final View.OnClickListener okOnClickListener = new View.OnClickListener() {
		public void onClick(View v)  {
			Log.d(TAG, "execute botton is pressed");
			// Disabled first so a second tap cannot call the listener twice before dismiss takes
			// effect.
			executeBt.setEnabled(false);

			// Called before dismiss, with which=0, so the listener can still read the text field.
			mOkListener.onClick(ProductkeyinputDialog.this, 0);
			dismiss();
			Log.d(TAG, "execute botton end");
		}
	};

		
	
}
