/*
 * Lets the user enter a number of hours for a firmware update reservation, shows the start–end
 * window that the date helper derives from it, and hands that window to the listener when the
 * execute button is pressed. onCreateView inflates the layout, creates a FirmUpdateReserveDateUtil
 * from the current time and the destination, wires the buttons and the hour field, then shows the
 * default window. The hour field sits under a touch area. Tapping the area hides it, focuses the
 * field and opens the keyboard. The editor action clamps the value, recalculates the window and
 * brings the area back. The date helper is the shared state: every recalculation writes to it, and
 * both the display and the execute button read from it.
 */
package jp.co.velralio.advop.installer.zoo;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Date;

import jp.co.velralio.advop.installer.R;
import jp.co.velralio.advop.serverinstallui.util.FirmUpdateReserveDateUtil;

public class FirmUpdateReserveDialogFragment extends
		FirmUpdateBaseFragment {
	private static final String TAG = "Inst:Z:FwuResF";
	/**
	 * Inclusive bounds for the hour count that modifyReserveTime applies to any typed value.
	 */
	private static final int INPUT_MAX_HOUR = 99;
	private static final int INPUT_MIN_HOUR = 1;
	
	/**
	 * Holds the start and end computed by the latest calculateFirmUpdateTime call. It is rebuilt
	 * each time the view is created, so values entered earlier are not carried over.
	 */
	private FirmUpdateReserveDateUtil mFirmUpdateReserveDate;
	private View mRootView;
    private InputMethodManager mInputManager;

	/**
	 * The cast is needed because the variable is declared as DialogFragment while setArgs belongs
	 * to the base fragment.
	 */
	public static DialogFragment newInstance(FirmUpdateType type, boolean isReserved, String start, String end, String destination) {
		DialogFragment fragment = new FirmUpdateReserveDialogFragment();
		((FirmUpdateBaseFragment) fragment).setArgs(type, isReserved, start, end, destination);
		return fragment;
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        mRootView = inflater.inflate(R.layout.zoo_dialog_01_timer, container, false);
        // The helper must exist before initWidget and displayReserveTime run, since both read its
        // default time and window.
        mFirmUpdateReserveDate = new FirmUpdateReserveDateUtil(new Date(), getDestination());
        mInputManager = (InputMethodManager)getActivity().getApplicationContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);

        // set dialog text
        TextView firmUpdateText = (TextView) mRootView.findViewById(R.id.zoo_dialog_01_timer_text1);
        TextView updateHour = (TextView) mRootView.findViewById(R.id.zoo_dialog_01_timer_text4);
        firmUpdateText.setText(R.string.zoo_message_input_firmware_update_schedule);
        updateHour.setText(R.string.zoo_message_input_firmware_update_hours_after);

        // Runs before displayReserveTime; both look up views on mRootView, which is assigned
        // above.
        initWidget();

        // set default reserve time
        displayReserveTime();

        return mRootView;
    }

    private void initWidget() {
        Log.d(TAG, "initWidget");
        Button leftBtn = (Button) mRootView.findViewById(R.id.blue_dialog_button1);
        Button rightBtn = (Button) mRootView.findViewById(R.id.blue_dialog_button3);
        View touchArea = mRootView.findViewById(R.id.zoo_dialog_01_timer_editarea);
        EditText et = (EditText) mRootView.findViewById(R.id.zoo_dialog_01_timer_edittext);

        // Only the left button differs. In reservation mode it returns to the top dialog;
        // otherwise it cancels the app install. Both modes get the same execute button.
        if (isFirmUpdateReservation()) {
            setQuitButton(leftBtn);
            setExecuteButton(rightBtn, et);
        } else {
            setCancelButton(leftBtn);
            setExecuteButton(rightBtn, et);
        }
        setTimerEditText(touchArea, et);
    }

    /**
     * The keyboard is closed through the window token of the focused view, so nothing happens when
     * no view has focus.
     */
    private void hideSkb(){
        Log.d(TAG, "hideSkb");
        View currentView = getActivity().getWindow().getCurrentFocus();
        if(currentView != null){
            mInputManager.hideSoftInputFromWindow(currentView.getWindowToken(), 0);
        }
    }

	private void setExecuteButton(Button button, final EditText timeInputText) {
        button.setText(R.string.zoo_button_exec);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Buzzer.play();
                hideSkb();
                // Recomputes from the field's current text before notifying, so the listener gets
                // a window that matches what is shown even if the user never pressed the
                // keyboard's action key.
                updateReserveTime(timeInputText);
                mListener.onRequestFirmUpdateReservation(
                        mFirmUpdateReserveDate.getFirmUpdateStartTime(), mFirmUpdateReserveDate.getFirmUpdateEndTime());
            }
        });
        button.setVisibility(View.VISIBLE);
	}

	private void setQuitButton(Button button) {
        button.setText(R.string.zoo_button_cancel);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Buzzer.play();
                hideSkb();
                mListener.onRequestTopDialogShow();
            }
        });
        button.setVisibility(View.VISIBLE);
	}

	private void setCancelButton(Button button) {
        button.setText(R.string.zoo_button_cancel);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Buzzer.play();
                hideSkb();
                mListener.onRequestAppInstallCancel();
            }
        });
        button.setVisibility(View.VISIBLE);
	}

	private void setTimerEditText(final View touchArea, final EditText editText) {
        touchArea.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Buzzer.play();
                editText.requestFocus();
                editText.selectAll();

                touchArea.setVisibility(View.GONE);

                InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                // SHOW_FORCED opens the keyboard right away on this tap.
                imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
            }
        });
        touchArea.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                // Copies the pressed state onto the field so the covered field looks pressed.
                // Returning false lets the click listener above still fire.
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    editText.setPressed(true);
                } else if(event.getAction() == MotionEvent.ACTION_UP) {
                    editText.setPressed(false);
                }
                return false;
            }
        });
        // Starts with the helper's default hours, the same value an empty entry falls back to.
        editText.setText(String.valueOf(mFirmUpdateReserveDate.getDefaultSettingTime()));
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.d(TAG, "onEditorAction");
                updateReserveTime(editText);
                hideSkb();
                editText.clearFocus();
                touchArea.setVisibility(View.VISIBLE);
                // Returning false leaves the action's default handling in place after the window
                // has been recalculated.
                return false;
            }
        });
	}

    /**
     * Clamps the text, writes it back, parses it, recalculates the window and refreshes the label.
     * Example: "150" becomes "99" and the window is computed for 99; "0" becomes "1"; an empty
     * field takes the helper's default.
     */
    private void updateReserveTime(EditText editText) {
        String origTime = editText.getText().toString();
        String time = modifyReserveTime(editText.getText().toString());
        Log.d(TAG, "modifyReserveTime in:" + origTime + " out:" + time);
        editText.setText(time);
        int inputNum = Integer.parseInt(time);
        mFirmUpdateReserveDate.calculateFirmUpdateTime(inputNum);
        // set reserve update time
        displayReserveTime();
        // Writes the parsed number back, so an in-range entry such as "05", which the clamp leaves
        // unchanged, is shown as "5".
        editText.setText(String.valueOf(inputNum));
    }

    /**
     * @param origTime input hours
     * @return the input limited to 1 to 99 hours; the default setting time when the input is empty
     */
    private String modifyReserveTime(String origTime) {
        if (TextUtils.isEmpty(origTime)) {
            origTime = String.valueOf(mFirmUpdateReserveDate.getDefaultSettingTime());
        } else if (Integer.parseInt(origTime) > INPUT_MAX_HOUR) {
            origTime = String.valueOf(INPUT_MAX_HOUR);
        } else if (Integer.parseInt(origTime) < INPUT_MIN_HOUR) {
            origTime = String.valueOf(INPUT_MIN_HOUR);
        }
        return origTime;
    }

	/**
	 * Builds the label as the schedule text, then the helper's formatted start, " - ", and the
	 * formatted end. It is called at creation and after every recalculation.
	 */
	private void displayReserveTime() {
        Log.d(TAG, "displayReserveTime");
        TextView tv = (TextView) mRootView.findViewById(R.id.zoo_dialog_01_timer_text5);
        tv.setText(getString(R.string.zoo_message_firmware_update_schedule) +
                mFirmUpdateReserveDate.getFirmUpdateStartTimeToSimpleDateFormat() +
                " - " +
                mFirmUpdateReserveDate.getFirmUpdateEndTimeToSimpleDateFormat());
    }
}
