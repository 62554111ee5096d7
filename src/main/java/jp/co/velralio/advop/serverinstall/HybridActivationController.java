/*
 * Runs activation through the inherited wrapper and turns each ResponseActivationInfo into a
 * ResponseActivation, adding fields read from a downloaded license zip. For each response with a
 * download file, it resolves a zip path, verifies it, loads it into the inherited licFile map, and
 * copies the uid, type and expiration values. A response the server reported as successful is
 * downgraded when no uid was found. It becomes CheetahVerificationError if zip verification
 * failed, and CheetahInternalError otherwise. The class relies on wrapper, licFile, logger and zip
 * helpers from CheetahActivationController.
 */
package jp.co.velralio.advop.serverinstall;

import com.velralio.mdm.common.sdk.activation.ISdkActivationLogger;
import com.velralio.mdm.common.sdk.activation.bean.RequestActivationInfo;
import com.velralio.mdm.common.sdk.activation.bean.ResponseActivationInfo;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.advop.serverinstall.exception.CheetahActivationReturnCode;

public class HybridActivationController extends CheetahActivationController {

	private static final String TAG = "HybridActivationController";

	public HybridActivationController(ISdkActivationLogger logger) {
		super(logger);
	}

	@Override
	public List<ResponseActivation> activate(RequestActivation request) {
		logger.info("HybridActivationController#activate Start");
		RequestActivationInfo requestInfo = getRequestActivationInfo(request);

		List<ResponseActivationInfo> responseInfoList = wrapper
				.activation(requestInfo);

		List<ResponseActivation> responseList = new ArrayList<ResponseActivation>();

		for (ResponseActivationInfo responseInfo : responseInfoList) {

			// Each value stays an empty string when the zip or its key is missing.
			String uid = "";
			String licenseZipFilePath = "";
			// This code applies when the uid is missing and no verification failure was seen, for
			// example when the zip path is empty or the zip has no "license.uid" key.
			CheetahActivationReturnCode verificationResult = CheetahActivationReturnCode.CheetahInternalError;
			String licenseType = "";
			String expirationDate = "";
			String expirationTerm = "";

			if (responseInfo.getDownloadFile() != null) {
				licenseZipFilePath = getLicenseZipFile(responseInfo
						.getDownloadFile());

				if ("".equals(licenseZipFilePath)) {
					logger.warn("licenseZipFilePath is empty");
				} else {
					if (verifyZipFile(licenseZipFilePath)) {
						// licFile is reset before loading, so values from the previous response
						// cannot leak into this one. The null check handles the case where
						// getZipFileData leaves it unset.
						licFile = null;
						getZipFileData(licenseZipFilePath);

						if (licFile != null) {
							if (licFile.containsKey("license.uid")) {
								uid = licFile.get("license.uid");
							}
							if (licFile.containsKey("license.licenseType")) {
								licenseType = licFile.get("license.licenseType");
							}
							if (licFile.containsKey("license.expirationDate")) {
								expirationDate = licFile.get("license.expirationDate");
							}
							if (licFile.containsKey("license.expirationTerm")) {
								expirationTerm = licFile.get("license.expirationTerm");
							}
						}
					} else {
						verificationResult = CheetahActivationReturnCode.CheetahVerificationError;
					}
				}
			}

			ResponseActivation response = new ResponseActivation(responseInfo,
					uid, licenseZipFilePath);
			response.setLicenseType(licenseType);
			response.setExpirationDate(expirationDate);
			response.setExpirationTerm(expirationTerm);
			// Only EDCServerSuccess is changed. For example, a successful server result with a
			// failed zip verification leaves uid as "", so the result becomes
			// CheetahVerificationError. A server error code is kept as it is.
			switch (response.getResults()) {
			case EDCServerSuccess:
				if ("".equals(uid)) {
					response.setResults(verificationResult);
				}
				break;
			default:
				break;
			}
			responseList.add(response);
		}

		// Logging runs after the list is fully built, one line per response in list order.
		for (ResponseActivation response : responseList) {
			logger.info("HybridActivationController#activate ReturnCode:"
					+ response.getResults());
		}

		return responseList;
	}
}
