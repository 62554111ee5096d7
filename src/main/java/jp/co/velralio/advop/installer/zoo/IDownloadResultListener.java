package jp.co.velralio.advop.installer.zoo;

import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfo;

/**
 * Receives a download result, with the hybrid app info when one applies.
 */
public interface IDownloadResultListener {

	/**
	 * アプリダウンロード結果通知
	 * @param downloadResult 結果
	 * @param info ハイブリッドアプリの場合は必須
	 * @param isJavaResouce true:ハイブリッドアプリの場合forceUpdateTargetにJavaリソースも含む
	 */
	public void onReceiveDownloadResult(DownloadResult downloadResult, CheetahApplicationInfo info, boolean isJavaResouce);
	
}
