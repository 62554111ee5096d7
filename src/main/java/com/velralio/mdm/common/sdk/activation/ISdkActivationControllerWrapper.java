package com.velralio.mdm.common.sdk.activation;

import com.velralio.mdm.common.sdk.activation.bean.RequestActivationInfo;
import com.velralio.mdm.common.sdk.activation.bean.RequestCheckInfo;
import com.velralio.mdm.common.sdk.activation.bean.RequestConnectServerInfo;
import com.velralio.mdm.common.sdk.activation.bean.RequestDownloadInfo;
import com.velralio.mdm.common.sdk.activation.bean.RequestProductKeyInfo;
import com.velralio.mdm.common.sdk.activation.bean.ResponseActivationInfo;
import com.velralio.mdm.common.sdk.activation.bean.ResponseCheckInfo;
import com.velralio.mdm.common.sdk.activation.bean.ResponseConnectServerInfo;
import com.velralio.mdm.common.sdk.activation.bean.ResponseDownloadInfo;
import com.velralio.mdm.common.sdk.activation.bean.ResponseProductKeyInfo;
import com.velralio.mdm.common.sdk.activation.bean.RestCommunicationProperties;

import java.util.List;

/**
 * 稼働ライセンスを管理するクラスのインターフェースを規定します。
 *
 */
public interface ISdkActivationControllerWrapper {

	/**
	 * 稼働ライセンスの状態を取得します。
	 * 
	 * @param requestCheckInfo
	 * @return
	 */
	public ResponseCheckInfo componentJudgment(
			RequestCheckInfo requestCheckInfo);

	/**
	 * 稼働ライセンスの活性化を行います。
	 * 
	 * @param requestActivationInfo 
	 * @return
	 */
	public List<ResponseActivationInfo> activation(RequestActivationInfo requestActivationInfo);

	/**
	 * 稼働ライセンスの廃止を行います。
	 * 
	 * @param requestActivationInfo
	 * @return
	 */
	public List<ResponseActivationInfo> deActivation(
			RequestActivationInfo requestActivationInfo);


	/**
	 * 機器製品IDリストをクラウドサーバーより取得します。
	 * 
	 * @param productKeyInfo 
	 * @return
	 */
	public ResponseProductKeyInfo getProductKeyInfo(
			RequestProductKeyInfo productKeyInfo);

	/**
	 * 通信設定を取得します。
	 * 
	 * @return
	 */
	public RestCommunicationProperties getRestCommunicationProperties();

	/**
	 * 通信設定を設定します。
	 * 
	 * @param restCommunicationProperties
	 */
	public void setRestCommunicationProperties(
			RestCommunicationProperties restCommunicationProperties);

	/**
	 * モデル判定を行います。
	 * 
	 * @param requestCheckInfo
	 * @return
	 */
	public ResponseCheckInfo deviceAndComponentJudgment(
			RequestCheckInfo requestCheckInfo);

	/**
	 * 稼働ライセンス中ダウンロードURLリストを元に
	 * パッケージ群のダウンロードを行います。
	 * (新規実装用)
	 * 
	 * @param requestDownloadInfo
	 * @return 
	 */
	public ResponseDownloadInfo downloadForNew(
			RequestDownloadInfo requestDownloadInfo);

	/**
	 * 稼働ライセンス中ダウンロードURLリストを元に
	 * パッケージ群のダウンロードを行います。
	 *(再インストール用)
	 * 
	 * @param requestDownloadInfo
	 * @return
	 */
	public ResponseDownloadInfo downloadForUpdate(
			RequestDownloadInfo requestDownloadInfo);

	/**
	 * 稼働ライセンス中ダウンロードURLリストを元に
	 * ファームウェア更新用パッケージ群のダウンロードを行います。
	 * 
	 * @param requestDownloadInfo
	 * @return
	 */
	public 	ResponseDownloadInfo downloadForFirmwareUpdate(
			RequestDownloadInfo requestDownloadInfo);
	/**
	 * サーバーへの接続を行います。
	 * 
	 * @param connectServerInfo
	 * @return
	 */
	public ResponseConnectServerInfo connectServer(RequestConnectServerInfo connectServerInfo);
}
