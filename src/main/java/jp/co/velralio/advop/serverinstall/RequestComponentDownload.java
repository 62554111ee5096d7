/*
 * Download request that adds a target folder to the component server request it extends; the
 * folder starts as an empty string, not null.
 */
package jp.co.velralio.advop.serverinstall;

import java.io.Serializable;

/**
 * {@link ICheetahActivationController}#downloadForNewおよび
 * {@link ICheetahActivationController}#downloadForUpdateのパラメータクラス。
 * 
 */
public class RequestComponentDownload extends RequestComponentServer implements Serializable {

	private static final long serialVersionUID = -1740960386571924736L;

	/** ダウンロード先フォルダ */
	private String downloadPath = "";

	public String getDownloadPath() {
		return downloadPath;
	}

	public void setDownloadPath(String downloadPath) {
		this.downloadPath = downloadPath;
	}

}
