/*
 * Decides from a string of required-function markers whether an app can be installed on a
 * print-only machine.
 */
package jp.co.velralio.advop.serverinstallui.util;

import android.util.Log;

public class LimitFunctionUtil {
	private static final String TAG = "Inst:LimitFuncUtil";

	/**
	 * Each constant maps to the marker text looked for inside the required-function string.
	 */
	public enum LimitFunc {
		PRINTER("limit_func_printer"),
		SCAN("limit_func_scan"),
		FAX("limit_func_fax"),
		DOCBOX("limit_func_docbox"),
		COPY("limit_func_copy"),
		SDKJ("limit_func_sdkj"),
		BROWSER("limit_func_browser"),
		SYS("limit_func_sys"),
		;

		private final String definition;
		private LimitFunc(final String name) {
			this.definition = name;
		}

		public String getValue() {
			return definition;
		}
	}

	/**
	 * 制限機能文字列から、プリントオンリー機にインストール可能かどうかを判定する。
	 * @return true: インストール可能、false: インストール不可
	 */
	public static boolean isInstallablePrintOnlyMachine(String requiredString) {
		// A null string means nothing is required, so installation is allowed.
		boolean result = true;

		if (requiredString != null) {
			Log.i(TAG, "isInstallablePrintOnlyMachine requeired = " + requiredString);

			// Matching is by substring. Install is refused only when none of printer, docbox,
			// browser, SDKJ or sys appears and at least one of copy, scan or fax does.
			// "limit_func_copy" gives false, and "limit_func_copy,limit_func_printer" gives true.
			if (!requiredString.contains(LimitFunc.PRINTER.getValue())
					&& !requiredString.contains(LimitFunc.DOCBOX.getValue())
					&& !requiredString.contains(LimitFunc.BROWSER.getValue())
					&& !requiredString.contains(LimitFunc.SDKJ.getValue())
					&& !requiredString.contains(LimitFunc.SYS.getValue())) {
				if (requiredString.contains(LimitFunc.COPY.getValue())
						|| requiredString.contains(LimitFunc.SCAN.getValue())
						|| requiredString.contains(LimitFunc.FAX.getValue())) {
					result = false;

				}
			}
		}

		return result;
	}
}
