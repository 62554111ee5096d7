/*
 * Holds shared constants for the installer UI: string keys with boolean defaults for boot and
 * slot-display settings, keys for browser-clearing, layout and sleep flags, password-mode strings,
 * single-bit permission flags, file-type and storage path values. It also has compareBit, which
 * tests one mask against two integers under separately chosen modes and ANDs the two results.
 */
package jp.co.velralio.advop.serverinstallui;

import android.os.Environment;

public class Util {
    //アプリ起動時の画面遷移
    public static final String BOOT_MODE = "BOOT_MODE";
    public static final boolean DEFAULT_BOOT_MODE = true;

    //SDスロット情報の表示
    public static final String SD_SLOT_INFO = "SD_SLOT_INFO";
    public static final boolean SD_SLOT_INFO_DEFAULT = true;

    //USBスロット情報の表示
    public static final String USB_SLOT_INFO = "USB_SLOT_INFO";
    public static final boolean USB_SLOT_INFO_DEFAULT = true;

    //Intent名
    public static final String EXTRA_ENBLE = "ENABLE";

    public static final String CLEAR_HISTORY_key = "CLEAR_HISTORY"; //ブラウザの履歴を消す
    public static final String CLEAR_CACHE_key = "CLEAR_CACHE";//ブラウザのcacheを消す
    public static final String CLEAR_COOKIES_key = "CLEAR_COOKIES";//ブラウザのCOOKIEを消す

    public static final String CLEAR_MAP = "CLEAR_MAP";//OSレイアウト
    public static final String LAYOUT_MAP = "LAYOUT_MAP";//レイアウト
    public static final String SUPPRESS_SLEEP = "SUPPRESS_SLEEP";//スリープ

    //password of AmdinMode authentication
    public static final String PASSWORD_MODE = "IS_ONLY_ASCII";
    //SET_NETWORK_PREFERENCECLASS
    public static final String SHAREDPREFERENCE_SET = "set";
    public static final String PASSWORD_MODE_PREFERENCE = "password_mode";
    public static final String PASSWORD_MODE_TRUE = "onlyascii";
    public static final String PASSWORD_MODE_FALSE = "all";

    //ユーザーカスタマイズの表示
    public static final String USER_CUSTOMIZE = "USER_CUSTOMIZE";


    /**
     * These path strings are static but not final, so SDPATH is read from the external storage
     * directory once, when the nested class is first used. A later change of storage location is
     * not reflected, and any code may reassign either field.
     */
    static class Path {
        /**
         * データパス
         */
        static String DATAPATH = "/ricoh/";

        /**
         * 外部ストレージのパス
         */
        static String SDPATH = Environment.getExternalStorageDirectory().getPath()
                + "/";
    }

    static class FileType {
        static final String TXT = "txt";
        static final String RECORD = "RECORD";
    }

    /**
     * Check the bit.
     *
     */
    static class Bit {
        /**
         * Each flag is a distinct single bit, so flags can be ORed into one int and tested
         * separately with compareBit; for example BIT_MACHINE_ADMIN | BIT_DOCUMENT_ADMIN = 0x0005
         * carries both.
         */
        static final int BIT_MACHINE_ADMIN = 0x0001;
        static final int BIT_USER_ADMIN = 0x0002;
        static final int BIT_DOCUMENT_ADMIN = 0x0004;
        static final int BIT_NWTWORK_ADMIN = 0x0008;
        static final int BIT_AUTH_USER = 0x0010;
        static final int BIT_SUPER = 0x0020;
        static final int BIT_SERVICE = 0x0040;
        static final int BIT_CHEETAH_SERVICE = 0x0080;
        static final int BIT_DESIGNER = 0x0100;
    }

    /**
     * bitを確認する<br/>
     * 第四引数、第五引数が0の場合、第一引数のビットが判定したい変数内のビットと異なる場合、trueを返す<br/>
     * 第四引数、第五引数が1の場合、第一引数のビットが判定したい変数内のビットと同じ場合、trueを返す<br/>
     * 第四引数、第五引数が2またはその他の場合、常にtrueとする<br/>
     *
     * @param BIT_USER
     *            bitフラグ
     * @param cerSetting
     * cerStateの設定した前の状態
     * @param cerState
     * 現在の状態
     * @param isCerSettingNum
     * 設定した前の状態の判定方法(0:bitなし、1:bitあり、他:判定しない)
     * @param iscerStateNum
     * 現在の状態の判定方法(0:bitなし、1:bitあり、他:判定しない)
     * @return 両方の判定がtrueの場合true
     */
    public static Boolean compareBit(int BIT_USER, int cerSetting, int cerState,
                                     int isCerSettingNum, int iscerStateNum) {

        boolean isCerSetting = false;
        boolean iscerState = false;

        // A mask test passes only when every bit of BIT_USER is present. With BIT_USER 0x0002 and
        // cerSetting 0x0003, 0x0003 & 0x0002 = 0x0002, so mode 1 gives true and mode 0 false. With
        // a multi-bit BIT_USER of 0x0003 and cerSetting 0x0001, mode 0 is true because one bit is
        // missing.
        if (isCerSettingNum == 0) {
            isCerSetting = (cerSetting & BIT_USER) != BIT_USER;
        } else if (isCerSettingNum == 1) {
            isCerSetting = (cerSetting & BIT_USER) == BIT_USER;
        } else if (isCerSettingNum == 2) {
            // This branch ORs a test with its own negation, so it yields true for any value, the
            // same outcome as the final else.
            isCerSetting = (cerSetting & BIT_USER) != BIT_USER
                    || (cerSetting & BIT_USER) == BIT_USER;
        } else {
            isCerSetting = true;
        }

        // The current state is judged by the same rules, independently of the mode used for the
        // previous setting. The method returns true only when both sides pass, so one failing side
        // makes the whole result false.
        if (iscerStateNum == 0) {
            iscerState = (cerState & BIT_USER) != BIT_USER;
        } else if (iscerStateNum == 1) {
            iscerState = (cerState & BIT_USER) == BIT_USER;
        } else if (iscerStateNum == 2) {
            iscerState = (cerState & BIT_USER) != BIT_USER
                    || (cerState & BIT_USER) == BIT_USER;
        } else {
            iscerState = true;
        }

        //BoolAnd
        return (isCerSetting & iscerState);
    }
}
