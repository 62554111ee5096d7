/*
 * Defines the error codes written into firmware and package access logs, each pairing a log string
 * with a number, and converts codes from several sources into them. Package installer and
 * uninstaller integers map to enum constants, while installer UI return codes and firmware result
 * integers map straight to the log string. The reverse direction cuts a log string at its first
 * hyphen and looks the prefix up among UIReturnCode values.
 */
package jp.co.velralio.advop.installer.accesslog;

import jp.co.velralio.advop.serverinstallui.exception.UIReturnCode;

public enum ErrorCode {

    // TODO::エラーコードを見直す
    NO_ERROR("success", 0),
    GW_HDD_NOT_AVAILABLE("other:E60", 60), // HDDが使用不可
    GW_INVALID_PACKAGE("other:E62", 62), // 不正検知
    GW_VERSION_UP_PROHIBITED("fwu-prohibit", 49),
    ARBITRATION_FAILURE("terminate-fail", 221),
    INVALID_SIGN("signature-invalid", 222),
    TOOL_BUSY_ERROR("machine-busy", 223),
    STORAGE_NOT_ENOUGH("capacity-lack", 224),
    DOWNLOAD_ERROR("download-fail", 225), // サーバー通信に失敗
    DEPENDENCY_CHECK_FAIL("dependency-check-fail", 226),
    LICENSE_INVALID("license-invalid", 227), // ライセンス不正
    FIRMWARE_FILE_NOT_FOUND("file-not-found", 228), // FW配置ファイルが存在してない
    ILLEGAL_FILE("file-invalid", 229), // 不正なフォーマットなど
    FILE_FORMAT_ERROR("wrong-folder-structure", 230),
    WRITE_ERROR("write-fail", 231),
    DEACTIVATION_FAIL("deactivate-fail", 232),
    UNINSTALL_FAIL("uninstall-fail", 233),
    TOOL_RICOH_APP_UNINSTALL_ERROR("fixed-app", 234),
    INSTALL_ERROR("install-fail", 235),
    NOT_COMPATIBLE_SDK_VERSION("sdk-incompatible", 236),
    SERVER_DISCONNECT("server-disconnect", 237), // サーバーリクエストエラー時用
    SYSTEM_ERROR("panel-system", 255); // システムエラー時用

    /**
     * The string written as the error code into access logs, returned by getValue and by the conv
     * methods that return String.
     */
    private final String code;
    /**
     * Numeric form of the code, read only through getNumber; DEACTIVATION_FAIL and UNINSTALL_FAIL
     * carry 232 and 233, the same values convPkgUninstErrorCode accepts as input.
     */
    private final int number;

    ErrorCode(String value, int number) {
        code = value;
        this.number = number;
    }

    public String getValue() {
        return code;
    }

    public int getNumber() {
        return number;
    }

    /**
     * GWのエラーコードからUIのエラーコードへの変換
     *
     * 引数の先頭から最初の"-"の手前までを切り抜き、一致するUIのエラーコードを検索し返す。
     * 一致しない場合は、UIInternalErrorとして返す。
     */
    public static UIReturnCode getUIRetunCode(String errorCode) {
        String str;
        // Only a hyphen after the first character cuts the string: "download-fail" becomes
        // "download", while "-x" or a string with no hyphen is compared whole; a null argument
        // throws NullPointerException here.
        int idx = errorCode.indexOf("-");
        if (idx > 0) {
            str = errorCode.substring(0, idx);
        } else {
            str = errorCode;
        }
        // Linear scan in declaration order; the first UIReturnCode whose value equals the prefix
        // is returned, and no match falls through to UIInternalError.
        for (UIReturnCode uiCode : UIReturnCode.values()) {
            if (uiCode.getValue().equals(str)) {
                return uiCode;
            }
        }
        return UIReturnCode.UIInternalError;
    }

    /**
     * PackageInstallerのエラーコードからGWのエラーコードへの変換
     */
    public static ErrorCode convPkgInstErrorCode(int errorCode) {

        // Because && binds tighter than ||, the last two tests of the next condition form the
        // range -109 to -100, so -105, for example, gives INSTALL_ERROR just as -7 and -8 do.
        if (errorCode == 102) { // 署名エラー
            return ErrorCode.INVALID_SIGN;
        } else if (errorCode == -7
                || errorCode == -8
                || errorCode == -103
                || errorCode == -104
                || errorCode <= -100
                && errorCode >= -109) {
            return ErrorCode.INSTALL_ERROR;
        } else if (errorCode == -4) {
            return ErrorCode.STORAGE_NOT_ENOUGH;
        } else if (errorCode == -12
                || errorCode == -14) {
            return NOT_COMPATIBLE_SDK_VERSION;
        } else if (errorCode == -107) {
            return SYSTEM_ERROR;
        } else {
            // Every code not matched above, 0 and positive codes other than 102 included, ends
            // here as SYSTEM_ERROR.
            return SYSTEM_ERROR;
        }
    }

    /**
     * PackageUninstallerのエラーコードからGWのエラーコードへの変換
     */
    public static ErrorCode convPkgUninstErrorCode(int errorCode) {
        // Only 232 and 233 are recognised; any other uninstaller code becomes SYSTEM_ERROR.
        if (errorCode == 232) {
            return ErrorCode.DEACTIVATION_FAIL;
        } else if (errorCode == 233) {
            return ErrorCode.UNINSTALL_FAIL;
        } else {
            return SYSTEM_ERROR;
        }
    }

    /**
     * InstallServieのUIリターンコードからGWのエラーコードへの変換
     */
    public static String convServInstUiErrorCode(UIReturnCode uiReturnCode) {

        // Returns the log string rather than the enum; a null argument throws NullPointerException
        // here, and the four license-related UI codes below all collapse to "license-invalid".
        if (uiReturnCode.equals(UIReturnCode.ServerConnectionError)) {
            return ErrorCode.SERVER_DISCONNECT.getValue();
        } else if (uiReturnCode.equals(UIReturnCode.LicenseError)) {
            return ErrorCode.LICENSE_INVALID.getValue();
        } else if (uiReturnCode.equals(UIReturnCode.ServerLicenseLimitOver)) {
            return ErrorCode.LICENSE_INVALID.getValue();
        } else if (uiReturnCode.equals(UIReturnCode.ServerExpirationProductKey)) {
            return ErrorCode.LICENSE_INVALID.getValue();
        } else if (uiReturnCode.equals(UIReturnCode.ServerInvalidLicense)) {
            return ErrorCode.LICENSE_INVALID.getValue();
        } else if (uiReturnCode.equals(UIReturnCode.ServerProductIDUnmatchDeviceType)) {
            // A product ID that does not match the device type is reported as a download failure.
            return ErrorCode.DOWNLOAD_ERROR.getValue();
        } else if (uiReturnCode.equals(UIReturnCode.ServerDependencyCheckError)) {
            return ErrorCode.DEPENDENCY_CHECK_FAIL.getValue();
        } else {
            return ErrorCode.SYSTEM_ERROR.getValue();
        }
    }

    /**
     * ファームアップの結果コードからGWのエラーコードへの変換
     */
    public static String convFirmUpdateErrorCode(int updateReturnCode) {

        // Example: -50 gives "write-fail" and any unlisted code gives "panel-system";
        // LogWriterUtil turns 0 and -100 into success and user-cancel before calling this, so
        // those never arrive from there.
        if (updateReturnCode == -5) { // ファイルが存在しない
            return ErrorCode.FIRMWARE_FILE_NOT_FOUND.getValue();
        } else if (updateReturnCode == -6
                || updateReturnCode == -8
                || updateReturnCode == -9) { // ファイルが読み込めない場合など
            return ErrorCode.ILLEGAL_FILE.getValue();
        } else if (updateReturnCode == -10) {
            return ErrorCode.FILE_FORMAT_ERROR.getValue();
        } else if (updateReturnCode == -7) {
            return ErrorCode.INVALID_SIGN.getValue();
        } else if (updateReturnCode == -50) {
            return ErrorCode.WRITE_ERROR.getValue();
        } else {
            return ErrorCode.SYSTEM_ERROR.getValue();
        }
    }
}
