/*
 * Extends ResponseValidityCheck, whose constructor fills the shared result fields from the SDK
 * response. This class wraps each DownloadResult in a DownloadResultInfo. If any item failed, a
 * successful overall result is changed to CheetahInternalError; an error result the base already
 * set is kept.
 */
package jp.co.velralio.advop.serverinstall;

import com.velralio.mdm.common.sdk.activation.bean.DownloadResult;
import com.velralio.mdm.common.sdk.activation.bean.ResponseDownloadInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.advop.serverinstall.bean.DownloadResultInfo;
import jp.co.velralio.advop.serverinstall.exception.CheetahActivationReturnCode;

/**
 * {@link ICheetahActivationController}#downloadForNewおよび
 * {@link ICheetahActivationController}#downloadForUpdateのPOJO兼戻り値クラス。
 * 
 */
public class ResponseComponentDownload extends ResponseValidityCheck implements
		Serializable {

	private static final long serialVersionUID = 2607418124692830070L;

	/** コンポーネントIDリストダウンロード詳細情報リスト */
	private List<DownloadResultInfo> downloadResultInfoList = new ArrayList<>();

	/**
	 * Leaves the base fields at their defaults, with an empty detail list.
	 */
	public ResponseComponentDownload() {
	}

	public ResponseComponentDownload(ResponseDownloadInfo responseDownloadInfo) {
		super(responseDownloadInfo);

		// result starts true and becomes false at the first failed item, then stays false. For
		// example, items [true, false, true] give false.
		boolean result = true;

		for (int i = 0; i < responseDownloadInfo.getDownloadInfoList().size(); i++) {
			DownloadResultInfo _DownloadResultInfo = new DownloadResultInfo(
					(DownloadResult) responseDownloadInfo.getDownloadInfoList().get(i));
			downloadResultInfoList.add(_DownloadResultInfo);

			boolean _result = _DownloadResultInfo.isResult();

			if (!_result && result) {
				result = _result;
			}

		}

		// Only a success result is overwritten, so a more specific error from the base constructor
		// survives.
		if (!result
				&& getResults() == CheetahActivationReturnCode.EDCServerSuccess) {
			setResults(CheetahActivationReturnCode.CheetahInternalError);
		}
	}

	public List<DownloadResultInfo> getDownloadResultInfoList() {
		return downloadResultInfoList;
	}

}
