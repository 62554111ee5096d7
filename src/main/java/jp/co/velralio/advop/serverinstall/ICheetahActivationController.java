package jp.co.velralio.advop.serverinstall;

import java.util.List;

/**
 * activate and deActivation share RequestActivation and ResponseActivation. componentJudgment and
 * deviceAndComponentJudgment share RequestComponentServer and ResponseValidityCheck.
 * ResponseComponentDownload extends ResponseValidityCheck, so download results carry the same
 * result code handling as judgment results.
 */
public interface ICheetahActivationController {

	/**
	 * アクティベーションを実行する。
	 * 
	 * @param request
	 *            アクティベーションに必要な情報
	 * @return アクティベーションの実行結果
	 */
	List<ResponseActivation> activate(RequestActivation request);

	/**
	 * デアクティベーションを実行する。
	 * 
	 * @param request
	 *            デアクティベーションに必要な情報
	 * @return デアクティベーションの実行結果
	 */
	List<ResponseActivation> deActivation(RequestActivation request);

	/**
	 * 製品IDリストの情報を用いてコンポーネントサーバに接続し、コンポーネントIDリストを取得する。
	 * 
	 * @param request
	 *            コンポーネントIDリスト取得に必要な情報
	 * @return コンポーネントIDリスト取得結果
	 */
	ResponseValidityCheck componentJudgment(RequestComponentServer request);

	/**
	 * 装置情報の妥当性を判定する。
	 * 
	 * @param request
	 * @return 実行結果
	 */
	ResponseValidityCheck deviceAndComponentJudgment(
			RequestComponentServer request);

	/**
	 * 新規番号を用いてダウンロードする。
	 * 
	 * @param request
	 *            新規番号を用いたコンポーネントダウンロードに必要な情報
	 * @return 新規番号を用いたコンポーネントダウンロードの実行結果
	 */
	ResponseComponentDownload downloadForNew(RequestComponentDownload request);

	/**
	 * 更新番号を用いてダウンロードする。
	 * 
	 * @param request
	 *            更新番号を用いたコンポーネントダウンロードに必要な情報
	 * @return 更新番号を用いたコンポーネントダウンロードの実行結果
	 */
	ResponseComponentDownload downloadForUpdate(
			RequestComponentDownload request);

	/**
	 * 商品キー情報の取得を実行する。
	 * 
	 * @param request
	 *            商品キー情報の照合に必要な情報
	 * @return 商品キー情報照合結果
	 */
	ResponseGetProductKeyInfo getProductKeyInfo(
			RequestGetProductKeyInfo request);

	/**
	 * {@link ICheetahActivationController}接続テスト
	 * 
	 * @param request
	 *            接続テストに必要な情報
	 * @return 接続テスト結果
	 */
	ResponseConnectServer connectServer(RequestConnectServer request);
}
