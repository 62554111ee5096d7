/*
 * Turns a Back key release, seen before the input method handles it, into an IME_ACTION_DONE
 * editor action, then hands the key on to the default pre-IME handling.
 */
package jp.co.velralio.advop.installer.zoo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

/**
 * 《概要》バックキーイベントを実装可能なEditText
 * 《全体説明》本クラスはバーチャルキーボード表示中にバックキーを押下された場合にonEditorAction()を
 * 呼び出す機能を実装している。
 *
 */
public class BackKeyEditableEditText extends EditText {

    public BackKeyEditableEditText(Context context) {
        super(context);
    }

    public BackKeyEditableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BackKeyEditableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        int keyEventMask = 0xff;
        // Masking with 0xff keeps the low byte of the action code, so the test matches ACTION_UP.
        // The action fires only on release, not on the key press.
        int action = event.getAction() & keyEventMask ;
        if (keyCode == KeyEvent.KEYCODE_BACK && action == KeyEvent.ACTION_UP) {
            onEditorAction(EditorInfo.IME_ACTION_DONE);
        }
        // The superclass result is returned, so the Back key is not consumed here.
        return super.onKeyPreIme(keyCode, event);
    }
}
