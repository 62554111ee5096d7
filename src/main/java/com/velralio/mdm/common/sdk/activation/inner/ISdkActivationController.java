/*
 * Contract for the SDK core that talks to the activation and component servers: activation and
 * deactivation, product key lookup, device-type and component judgement, component download, and
 * three connection checks.
 */
package com.velralio.mdm.common.sdk.activation.inner;

import com.velralio.mdm.common.sdk.activation.bean.RequestActivationInfo;
import com.velralio.mdm.common.sdk.activation.bean.RequestDownloadInfo;
import com.velralio.mdm.common.sdk.activation.bean.RequestProductKeyInfo;
import com.velralio.mdm.common.sdk.activation.bean.ResponseActivationInfo;
import com.velralio.mdm.common.sdk.activation.bean.ResponseComponentInfo;
import com.velralio.mdm.common.sdk.activation.bean.ResponseDeviceTypeJudge;
import com.velralio.mdm.common.sdk.activation.bean.ResponseDownloadInfo;
import com.velralio.mdm.common.sdk.activation.bean.ResponseProductKeyInfo;
import com.velralio.mdm.common.sdk.activation.bean.RestCommunicationInfo;
import com.velralio.mdm.common.sdk.activation.bean.inner.RequestComponentInfo;
import com.velralio.mdm.common.sdk.activation.bean.inner.RequestDeviceTypeJudge;
import com.velralio.mdm.common.sdk.activation.exception.SdkActivationException;

import java.util.List;

/**
 * サーバとの通信を行うSDK本体のインターフェースを規定します。
 */
public interface ISdkActivationController {

	/**
	 * Activation and deactivation take the same request type and each return a list of
	 * ResponseActivationInfo.
	 */
	public List<ResponseActivationInfo> activation(RequestActivationInfo info);

	public List<ResponseActivationInfo> deActivation(RequestActivationInfo info);

	/**
	 * Only the three connection checks declare SdkActivationException; no other operation here
	 * declares a checked exception.
	 */
	public String checkConnectionToActivationServer(RestCommunicationInfo info) throws SdkActivationException;

	public String checkConnectionToComponentServer(RestCommunicationInfo info) throws SdkActivationException;

	public String checkConnectionToGlobalServer(RestCommunicationInfo info) throws SdkActivationException;

	/**
	 * Returns nothing; results go into the ResponseDownloadInfo the caller supplies.
	 */
	public void downloadComponent(RequestDownloadInfo info, ResponseDownloadInfo responseDownload);

	public ResponseProductKeyInfo getProductKeyInfo(RequestProductKeyInfo info);

	/**
	 * Returns a list of responses, unlike getProductKeyInfo, which returns one.
	 */
	public List<ResponseDeviceTypeJudge> judgedevice(RequestDeviceTypeJudge info);

	/**
	 * Install and update take the same request type and return the same response type.
	 */
	public List<ResponseComponentInfo> validityVerificationToInstall(RequestComponentInfo info);

	public List<ResponseComponentInfo> validityVerificationToUpdate(RequestComponentInfo info);
}
