/*
 * Enables or disables an on-screen key and dims it to 30% opacity when disabled, but only if the
 * view exists and is VISIBLE.
 */
package jp.co.velralio.advop.serverinstallui.util;

import android.view.View;

public class KeyAvailabilityUtils {

	@SuppressWarnings("unused")
	private static final String TAG = "Inst:KeyAvailabilityUtils";

	private static final float ENABLED_ALPHA = 1.0f;
	private static final float DISABLED_ALPHA = 0.3f;

	public static void setKeyEnabled(View view, boolean isEnable) {
		if (isKeyAvailable(view)) {
			// The pressed state is cleared before disabling so the key does not stay drawn as
			// pressed.
			if(view.isPressed() && !isEnable) {
				view.setPressed(false);
			}

			view.setEnabled(isEnable);

			if (isEnable) {
				view.setAlpha(ENABLED_ALPHA);
			} else {
				view.setAlpha(DISABLED_ALPHA);
			}
		}
	}

	public static boolean isKeyAvailable(View view) {
		boolean result = false;
		// Any state other than INVISIBLE or GONE, which in practice means VISIBLE, counts as
		// available. A null view is never available.
		if (view != null && view.getVisibility() != View.INVISIBLE && view.getVisibility() != View.GONE) {
			result = true;
		}
		return result;
	}
}
