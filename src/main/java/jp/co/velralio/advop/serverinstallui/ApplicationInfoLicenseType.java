/*
 * Translates license types between the labels held by six constants and the server response codes
 * in the SERVER_RESPONSE_ strings. getLicenseType turns a label into a constant, and
 * convertProductKeyInfoResponse turns a constant into its response code.
 */
package jp.co.velralio.advop.serverinstallui;

public class ApplicationInfoLicenseType {

	public final static String SERVER_RESPONSE_CLIENT_LOCK = "CLIENT_LOCK";
	public final static String SERVER_RESPONSE_TIME_NON_AUTO = "TIME_NON_AUTO";
	public final static String SERVER_RESPONSE_TIME_AUTO = "TIME_AUTO";
	public final static String SERVER_RESPONSE_TRIAL = "TRIAL";
	public final static String SERVER_RESPONSE_CAL = "CAL";
	public final static String SERVER_RESPONSE_NONE = "NONE";

	/** License Type ClientLock */
	public static final ApplicationInfoLicenseType CLIENT_LOCK = new ApplicationInfoLicenseType(
			"ClientLockLicense");
	/** License Type Time Non Auto */
	public static final ApplicationInfoLicenseType TIME_NON_AUTO = new ApplicationInfoLicenseType(
			"TimeLimitedLicense");
	/** License Type Time Auto */
	public static final ApplicationInfoLicenseType TIME_AUTO = new ApplicationInfoLicenseType(
			"TermLimitedLicense");
	/** License Type Trial */
	public static final ApplicationInfoLicenseType TRIAL = new ApplicationInfoLicenseType(
			"TrialLicense");
	/** License Type CAL */
	public static final ApplicationInfoLicenseType CAL = new ApplicationInfoLicenseType("CAL");
	/** License Type NONE */
	public static final ApplicationInfoLicenseType NONE = new ApplicationInfoLicenseType("");

	/**
	 * Label returned by toString and compared in getLicenseType.
	 */
	private String mLicenseType;

	private ApplicationInfoLicenseType(String licenseType) {
		this.mLicenseType = licenseType;
	}

	/**
	 * Compares the input case-insensitively against each label in turn, and anything unmatched,
	 * including null, gives NONE. For example, "triallicense" gives TRIAL, while the response code
	 * "TRIAL" gives NONE because the TRIAL label is "TrialLicense"; "CAL" still matches because
	 * its label and its code are the same.
	 */
	public static ApplicationInfoLicenseType getLicenseType(String licenseType) {
		if (CLIENT_LOCK.toString().equalsIgnoreCase(licenseType)) {
			return CLIENT_LOCK;
		} else if (TIME_NON_AUTO.toString().equalsIgnoreCase(licenseType)) {
			return TIME_NON_AUTO;
		} else if (TIME_AUTO.toString().equalsIgnoreCase(licenseType)) {
			return TIME_AUTO;
		} else if (TRIAL.toString().equalsIgnoreCase(licenseType)) {
			return TRIAL;
		} else if (CAL.toString().equalsIgnoreCase(licenseType)) {
			return CAL;
		} else {
			return NONE;
		}
	}

	@Override
	public String toString() {
		return this.mLicenseType;
	}

	/**
	 * equals is not overridden, so it compares identity, which works because the private
	 * constructor allows only these six constants. For example, TIME_AUTO (label
	 * "TermLimitedLicense") gives "TIME_AUTO", and NONE falls through to "NONE".
	 */
	public String convertProductKeyInfoResponse() {
		if (CLIENT_LOCK.equals(this)) {
			return SERVER_RESPONSE_CLIENT_LOCK;
		} else if (TIME_NON_AUTO.equals(this)) {
			return SERVER_RESPONSE_TIME_NON_AUTO;
		} else if (TIME_AUTO.equals(this)) {
			return SERVER_RESPONSE_TIME_AUTO;
		} else if (TRIAL.equals(this)) {
			return SERVER_RESPONSE_TRIAL;
		} else if (CAL.equals(this)) {
			return SERVER_RESPONSE_CAL;
		} else {
			return SERVER_RESPONSE_NONE;
		}
	}
}
