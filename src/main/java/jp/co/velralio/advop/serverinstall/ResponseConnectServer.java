/*
 * Wraps an SDK server-connection result. The constructor copies three reachability flags and keeps
 * at most one exception, preferring the activation server's over the component server's. The info
 * constructor always sets results to EDCServerSuccess, whatever the flags are. The overall verdict
 * comes from getResult, which needs all three flags true.
 */
package jp.co.velralio.advop.serverinstall;

import com.velralio.mdm.common.sdk.activation.bean.ResponseConnectServerInfo;
import com.velralio.mdm.common.sdk.activation.exception.SdkActivationException;

import java.io.Serializable;

import jp.co.velralio.advop.serverinstall.exception.CheetahActivationReturnCode;

/**
 * {@link ICheetahActivationController}#connectServerの戻り値クラス。
 * 
 */
public class ResponseConnectServer implements Serializable {

	private static final long serialVersionUID = 8585658687225904109L;
	
	/** アクティベーションサーバ接続結果  */
	private CheetahActivationReturnCode results;

	/** アクティベーションサーバ接続可否情報 */
	private boolean enableActivationServer;

	/** コンポーネントサーバ接続可否情報 */
	private boolean enableComponentServer;

	/** 世界共通サーバ接続可否情報 */
	private boolean enableGlobalServer;

	private SdkActivationException connectServerException;

	/**
	 * Leaves the flags false and results and the exception null.
	 */
	public ResponseConnectServer() {
	}

	public ResponseConnectServer(ResponseConnectServerInfo info) {

		enableActivationServer = info.isEnableActivationServer();
		enableComponentServer = info.isEnableComponentServer();
		enableGlobalServer = info.isEnableGlobalServer();

		// If both servers report exceptions, only the activation server's is kept. The global
		// server's exception is not read here.
		if (info.getActivationServerException() != null) {
			connectServerException = info.getActivationServerException();;
		} else if (info.getComponentServerException() != null) {
			connectServerException = info.getComponentServerException();
		} else {
			connectServerException = null;
		}

		results = CheetahActivationReturnCode.EDCServerSuccess;

	}

	public final SdkActivationException getConnectServerException() {
		return connectServerException;
	}

	/**
	 * This is separate from getResults: it returns true only when the activation, component and
	 * global servers are all reachable. For example, flags true, true, false give false.
	 */
	public boolean getResult() {
		return isEnableActivationServer() && isEnableComponentServer()
				&& isEnableGlobalServer();
	}

	public CheetahActivationReturnCode getResults() {
		return results;
	}

	public boolean isEnableActivationServer() {
		return enableActivationServer;
	}

	public boolean isEnableComponentServer() {
		return enableComponentServer;
	}

	public boolean isEnableGlobalServer() {
		return enableGlobalServer;
	}

	/**
	 * Lets callers replace the default EDCServerSuccess once they have judged the flags.
	 */
	public void setResults(CheetahActivationReturnCode results) {
		this.results = results;
	}

}
