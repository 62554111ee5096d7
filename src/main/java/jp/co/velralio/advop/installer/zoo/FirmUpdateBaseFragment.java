/*
 * Base for the firmware-update dialogs. It defines the update types and the callback interface
 * that the host activity must implement, and checks that on attach. The dialog state (type,
 * reserved flag, start and end times, destination) is kept in the fragment arguments. Subclasses
 * write it with setArgs and read it back through the getters, which return defaults when no
 * arguments are set.
 */
package jp.co.velralio.advop.installer.zoo;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * ファームアップデートに関するフラグメントの基底クラス
 *
 */
public abstract class FirmUpdateBaseFragment extends DialogFragment {
    public enum FirmUpdateType {
        UNKNOWN,
        SIMPLE, // 単体ファームアップデート
        INSTALL, // インストールに伴うファームアップデート
        UPDATE // アップデートに伴うファームアップデート
    }

    private static final String ARG_KEY_TYPE = "type";
    private static final String ARG_KEY_IS_RESERVED = "isReserved";
    private static final String ARG_KEY_START = "start";
    private static final String ARG_KEY_END = "end";
    private static final String ARG_KEY_DESTINATION = "destination";

    protected FirmUpdateRequestListener mListener;

    public interface FirmUpdateRequestListener {
        /** 即時ファームアップデート_選択 */
        void onSelectFirmUpdateImmediately();

        /** ファームアップデート予約_選択 */
        void onSelectFirmUpdateReservation();

        /** ファームアップデートキャンセル_選択 */
        void onSelectFirmUpdateCancel();

        /** 即時ファームアップデートに着手 */
        void onRequestFirmUpdateImmediately();

        /**
         * ファームアップデート予約に着手 予約開始時刻と予約終了時刻が変数として渡される
         *
         * @param start 予約開始時刻
         * @param end 予約終了時刻
         */
        void onRequestFirmUpdateReservation(String start, String end);

        /** 前画面に遷移 */
        void onRequestTopDialogShow();

        /**
         * インストール中のダイアログでキャンセルが選択され、実際のキャンセル処理に着手
         * その後、本体画面に戻る
         */
        void onRequestFirmUpdateCancel();

        /** ファームアップデートの内容を変更しない場合に選択 本体画面に戻る */
        void onRequestFirmUpdateCurrentSetting();

        /** インストール実行時にキャンセルを選択したが、本体画面に戻る */
        void onRequestAppInstallCancel();

        /** 予約の完了ダイアログで本体に戻る */
        void onQuitReservedDialog();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        if (activity instanceof FirmUpdateRequestListener) {
            // Fails at attach time, not at the first callback, when the host does not implement
            // the interface.
            mListener = (FirmUpdateRequestListener) activity;
        } else {
            throw new IllegalStateException(
                    "activity must implement FirmUpdateRequestListener");
        }
    }

    protected void setArgs(FirmUpdateType type, boolean isReserved,
                           String start, String end, String destination) {
        Bundle args = new Bundle();
        // The type is stored by name and rebuilt with valueOf, so renaming an enum constant breaks
        // arguments that were already saved.
        args.putString(ARG_KEY_TYPE, type.name());
        args.putBoolean(ARG_KEY_IS_RESERVED, isReserved);
        args.putString(ARG_KEY_START, start);
        args.putString(ARG_KEY_END, end);
        args.putString(ARG_KEY_DESTINATION, destination);
        setArguments(args);
    }

    protected FirmUpdateType getFirmUpdateType() {
        Bundle b = getArguments();
        // valueOf throws if arguments exist but the type string is missing or unknown; without
        // arguments UNKNOWN is returned.
        return b == null ? FirmUpdateType.UNKNOWN : FirmUpdateType.valueOf(b
                .getString(ARG_KEY_TYPE));
    }

    protected boolean isFirmUpdateReservation() {
        Bundle b = getArguments();
        return b == null ? false : b
                .getBoolean(ARG_KEY_IS_RESERVED, false);
    }

    protected String getFirmUpdateStartTime() {
        Bundle b = getArguments();
        // null when there are no arguments; the activity passes an empty string when no
        // reservation exists.
        return b == null ? null : b.getString(ARG_KEY_START);
    }

    protected String getFirmUpdateEndTime() {
        Bundle b = getArguments();
        return b == null ? null : b.getString(ARG_KEY_END);
    }

    protected String getDestination() {
        Bundle b = getArguments();
        // Without arguments this falls back to the same default as the activity's mDestination.
        return b == null ? "EUROPE_CHT" : b.getString(ARG_KEY_DESTINATION);
    }
}
