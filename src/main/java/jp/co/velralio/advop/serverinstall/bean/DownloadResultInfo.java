/*
 * Serializable snapshot of an SDK download result, copying its URL, file path, status flag and
 * result flag at construction; there are no setters, so they cannot change afterwards.
 */
package jp.co.velralio.advop.serverinstall.bean;

import com.velralio.mdm.common.sdk.activation.bean.DownloadResult;

import java.io.Serializable;

public class DownloadResultInfo implements Serializable{

	private static final long serialVersionUID = 8565390430062027490L;
	
	private String url;
	private String filePath;
	private boolean status;
	private boolean result;
	
	public DownloadResultInfo (DownloadResult downloadResult) {
		this.url = downloadResult.getUrl();
		this.filePath = downloadResult.getFilePath();
		this.status = downloadResult.getStatus();
		this.result = downloadResult.getResult();
	}

	/**
	 * Static accessor that only exposes the serialization version constant.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getUrl() {
		return url;
	}

	public boolean isResult() {
		return result;
	}

	public boolean isStatus() {
		return status;
	}
	
	
}
