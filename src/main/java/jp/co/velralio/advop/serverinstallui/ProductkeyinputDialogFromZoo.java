/*
 * A dialog fragment that collects a product key as five fields of five characters and passes it to
 * the host activity with hyphens between the parts. getInstance stores a title resource and an
 * optional initial key in the arguments. onCreateView reads them, splits the initial key across
 * the fields and wires the listeners. Tapping an input area or the label focuses a field and shows
 * the soft keyboard; a full field moves focus to the next one; IME Next and Done move or release
 * focus. OK is enabled only while all five fields hold exactly five characters. OK and Cancel both
 * disable the buttons, hide the keyboard, call the listener and dismiss.
 */
package jp.co.velralio.advop.serverinstallui;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

import jp.co.velralio.advop.installer.R;
import jp.co.velralio.advop.installer.zoo.Buzzer;
import jp.co.velralio.advop.serverinstallui.util.KeyAvailabilityUtils;

public class ProductkeyinputDialogFromZoo extends DialogFragment {
	private static final String TAG = "Inst:Srv:KeyIptZ";
	
	private static final String ARG_TITLE_RES_ID = "TITLE";
	private static final String ARG_INITIAL_PROUCTKEY_VALUE = "INITIAL_VAL";
	/**
	 * A field reaching this length moves focus onward and counts toward enabling OK.
	 */
	private static final int EDITTEXT_MAX_LENGTH = 5;
	private static final int EDITTEXT_CNT = 5;
	/**
	 * Strips every character that is not an ASCII letter or digit from the initial key, hyphens
	 * included.
	 */
	private static final String UNMATCH_PRODUCTKEY_STRING = "[^0-9a-zA-Z]";
	
	/**
	 * One tappable area per field; the selected field's area is set GONE and all the others stay
	 * VISIBLE.
	 */
	private View[] mProductkeyInputArea = new View[EDITTEXT_CNT];
	private EditText[] mEditTextProductKey = new EditText[EDITTEXT_CNT];
	private InputMethodManager mInputManager;
	
	private Button mOkButton,mCancelButton;

	private TextView mLabelTextView,mMessageTextView;
	private ProductKeyInputListener mListener;
	/**
	 * Set when onSelectEditText shows the keyboard and cleared on IME Done, so a tap on the
	 * already focused field is skipped.
	 */
	private boolean mIsSkbOpen;
	
	public interface ProductKeyInputListener{
		void onProductkeyInputCancel();
		void onProductkeyInputComplete(String productKey);
	}
	
	/**
	 * Values go into the fragment arguments rather than fields, so they survive when the fragment
	 * is recreated.
	 */
	public static DialogFragment getInstance(int titleResId, String productkey){
		ProductkeyinputDialogFromZoo dialog = new ProductkeyinputDialogFromZoo(); 
		dialog.setArgs(titleResId,productkey);
		return dialog;
	}
	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    // The cast below needs the host to implement the listener, so a wrong host fails here at
	    // attach time.
	    if (!(activity instanceof ProductKeyInputListener)) {
	      throw new IllegalStateException("activity must implement ProductKeyInputListener");
	    }
	    mListener = (ProductKeyInputListener)activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");	
		mInputManager = (InputMethodManager) this.getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);;
		View view = inflater.inflate(jp.co.velralio.advop.installer.R.layout.zoo_dialog_productkey, container, false);
		mMessageTextView =  (TextView) view.findViewById(R.id.textview_label_title);
		mLabelTextView =  (TextView) view.findViewById(R.id.textview_label_product_key);
		mOkButton = (Button) view.findViewById(R.id.blue_dialog_button3);
	    mCancelButton = (Button) view.findViewById(R.id.blue_dialog_button1);
	    mProductkeyInputArea[0] = view.findViewById(R.id.productkey_inputarea0);
	    mProductkeyInputArea[1] = view.findViewById(R.id.productkey_inputarea1);
	    mProductkeyInputArea[2] = view.findViewById(R.id.productkey_inputarea2);
	    mProductkeyInputArea[3] = view.findViewById(R.id.productkey_inputarea3);
	    mProductkeyInputArea[4] = view.findViewById(R.id.productkey_inputarea4);
	    mEditTextProductKey[0] = (EditText) view.findViewById(R.id.productkey_0);
	    mEditTextProductKey[1] = (EditText) view.findViewById(R.id.productkey_1);
	    mEditTextProductKey[2] = (EditText) view.findViewById(R.id.productkey_2);
	    mEditTextProductKey[3] = (EditText) view.findViewById(R.id.productkey_3);
	    mEditTextProductKey[4] = (EditText) view.findViewById(R.id.productkey_4);
	    
	    mMessageTextView.setText(getTitleResId());
	    // The initial key is filled in before the text watchers are added, so filling it does not
	    // trigger the auto-advance.
	    setProductKey(getInitialProductKey());
	    
	    for(int i = 0 ; i < EDITTEXT_CNT ;i++){
	    	// A final copy of i for the anonymous listeners; each one keeps its own field index.
	    	final int index = i;
	    	mProductkeyInputArea[i].setOnClickListener(
	    			new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Buzzer.play();
							onSelectEditText(index);	
						}
					}
	    	);
	    	
	    	mEditTextProductKey[i].addTextChangedListener(
	    			new TextWatcherCustom(i)
	    	);
	    	
	    	mEditTextProductKey[i].setOnEditorActionListener(
	    			new TextView.OnEditorActionListener() {			
						@Override
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							// Next on the last field does nothing, since there is no following
							// field.
							if(actionId == EditorInfo.IME_ACTION_NEXT){
								if(index < (EDITTEXT_CNT - 1)){
									onSelectEditText(index + 1);
								}	
							}else if(actionId == EditorInfo.IME_ACTION_DONE){
								onDeselectEditText();
							}
							// Returning false leaves the IME's default handling of the action in
							// place.
							return false;
						}
					}
		    );
	    }
	    
	    mLabelTextView.setOnClickListener(
	    		new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Buzzer.play();
						onSelectEditText(0);
					}
				}
	    );
	    
	    final ProductkeyinputDialogFromZoo ownerActivity = this;
	    mOkButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                    	Buzzer.play();
                        // Disables both buttons and hides the keyboard before the listener runs,
                        // so a second tap cannot deliver a second result.
                        executePostProcess();
                        mListener.onProductkeyInputComplete(getProductKey());
                        ownerActivity.dismiss();
                    }
		});
	    mOkButton.setText(jp.co.velralio.advop.installer.R.string.zoo_button_alert_ok);
	    mOkButton.setVisibility(View.VISIBLE);
        // OK starts disabled; controlOkButton, called from each field's text watcher, decides its
        // state after edits.
        KeyAvailabilityUtils.setKeyEnabled(mOkButton, false);
	    mCancelButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                    	Buzzer.play();
                        executePostProcess();
                        mListener.onProductkeyInputCancel();
                        ownerActivity.dismiss();
                    }
		});
		mCancelButton.setText(jp.co.velralio.advop.installer.R.string.zoo_button_alert_cancel);
		mCancelButton.setVisibility(View.VISIBLE);
        KeyAvailabilityUtils.setKeyEnabled(mCancelButton, true);
	    return view;
	}
	
	private void executePostProcess() {
		KeyAvailabilityUtils.setKeyEnabled(mOkButton, false);
		KeyAvailabilityUtils.setKeyEnabled(mCancelButton, false);
		// Focus can be null when no view holds it, so the hide call is skipped in that case.
		View view = getActivity().getWindow().getCurrentFocus();
		if (view != null) {
			mInputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
	
	private void setArgs(int titleResId,String productkey){
		Bundle args = new Bundle();
		args.putInt(ARG_TITLE_RES_ID, titleResId);
		args.putString(ARG_INITIAL_PROUCTKEY_VALUE, productkey);
		setArguments(args);
	}
	
	private int getTitleResId(){
		Bundle bundle = getArguments();
		// With no arguments the default message is used; if the arguments lack the key, getInt
		// yields 0.
		return bundle == null ? 
				R.string.zoo_message_input_product_key : 
				bundle.getInt(ARG_TITLE_RES_ID);
	}
	
	private String getInitialProductKey(){
		Bundle bundle = getArguments();
		// Both null and empty stored keys become "", which setProductKey treats as nothing to
		// fill.
		return bundle == null ? "" : 
			TextUtils.isEmpty(bundle.getString(ARG_INITIAL_PROUCTKEY_VALUE)) ? 
					"" : bundle.getString(ARG_INITIAL_PROUCTKEY_VALUE);
	}
	
	/**
	 * Example: "ab12c-3de45" becomes "AB12C3DE45", then field 0 gets "AB12C" and field 1 gets
	 * "3DE45". Fields 2 to 4 keep their text, and characters past the 25th are dropped.
	 */
	private void setProductKey(String uri){
		final int PRODUCT_KEY_DIVISION_COUNT = 5;
		int number_of_keys = 5;
		if(!TextUtils.isEmpty(uri)){
			uri = uri.replaceAll(UNMATCH_PRODUCTKEY_STRING,"");
			uri = uri.toUpperCase(Locale.ENGLISH);
			
			// Stops at five fields or when the remaining text runs out, whichever comes first.
			for(int i = 0 ; i < number_of_keys && uri.length() > 0 ; i++){
				if(mEditTextProductKey[i] != null){
					mEditTextProductKey[i].setText(
							uri.substring(0, uri.length() < PRODUCT_KEY_DIVISION_COUNT ? uri.length() : PRODUCT_KEY_DIVISION_COUNT));
				}
				// Drops the chunk just used, at most five characters, so the next pass reads the
				// following slice.
				uri = uri.substring(uri.length() < PRODUCT_KEY_DIVISION_COUNT ? uri.length() : PRODUCT_KEY_DIVISION_COUNT);
			}
		}
		controlOkButton();
	}
	
	/**
	 * Always has four hyphens, even for empty fields, for example "ABCDE-FGHIJ-KLMNO-PQRST-UVWXY".
	 * Typed lowercase letters are uppercased here.
	 */
	private String getProductKey(){
		return mEditTextProductKey[0].getText().toString().toUpperCase(Locale.ENGLISH) + "-"
				+ mEditTextProductKey[1].getText().toString().toUpperCase(Locale.ENGLISH) + "-"
				+ mEditTextProductKey[2].getText().toString().toUpperCase(Locale.ENGLISH) + "-"
				+ mEditTextProductKey[3].getText().toString().toUpperCase(Locale.ENGLISH) + "-"
				+ mEditTextProductKey[4].getText().toString().toUpperCase(Locale.ENGLISH);
	}
	
	private class TextWatcherCustom implements TextWatcher{
		private int mIndex;
		public TextWatcherCustom(int index){
			mIndex = index;
		}
		@Override
		public void afterTextChanged(Editable editable) {
			// Only the exact full length moves focus onward; a full last field stays focused.
			if(EDITTEXT_MAX_LENGTH == editable.toString().length() 
					&& (mIndex + 1) < EDITTEXT_CNT){
				onSelectEditText(mIndex + 1);
			}			
			// Runs after every edit, so deleting one character from any field disables OK again.
			controlOkButton();
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}
	
	private void controlOkButton(){
		KeyAvailabilityUtils.setKeyEnabled(mOkButton, isEnabledOkButton());
	}
	/**
	 * True only when every one of the five fields holds exactly five characters; shorter text in
	 * any field gives false.
	 */
	private boolean isEnabledOkButton(){
		return EDITTEXT_MAX_LENGTH == mEditTextProductKey[4].getText().toString().length()
				&& EDITTEXT_MAX_LENGTH == mEditTextProductKey[3].getText().toString().length()
				&& EDITTEXT_MAX_LENGTH == mEditTextProductKey[2].getText().toString().length()
				&& EDITTEXT_MAX_LENGTH == mEditTextProductKey[1].getText().toString().length()
				&& EDITTEXT_MAX_LENGTH == mEditTextProductKey[0].getText().toString().length();
	}
	
	private void onSelectEditText(int index){
		// Skipped only when the field has focus and this fragment has shown the keyboard, so a tap
		// after Done reopens it.
		if(mEditTextProductKey[index].isFocused() && mIsSkbOpen){
			//すでに選択されている場合は無処理
			Log.w(TAG, "onSelectEditText skip: already selected");
			return;
		}
		mEditTextProductKey[index].requestFocus();
	    // Selecting all makes new typing replace the field's current text.
	    mEditTextProductKey[index].selectAll();
	    
	    for(int i = 0; i < mProductkeyInputArea.length ;i++){
		    mProductkeyInputArea[i].setVisibility(i == index ? View.GONE : View.VISIBLE);
	    }
	    
	    // SHOW_FORCED asks the input method to show even though the request does not come from a
	    // direct touch on the field.
	    mInputManager.showSoftInput(mEditTextProductKey[index], InputMethodManager.SHOW_FORCED);
	    mIsSkbOpen = true;
	}
	
	private void onDeselectEditText(){
		mIsSkbOpen = false;
		// Moves focus to the message view so that no key field keeps focus.
		mMessageTextView.requestFocus();
	    for(int i = 0; i < mProductkeyInputArea.length ;i++){
		    mProductkeyInputArea[i].setVisibility(View.VISIBLE);
	    }
	    // This reads focus after the request above, so the keyboard is hidden from the view that
	    // now holds focus.
	    View view = getActivity().getWindow().getCurrentFocus();
	    mInputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
