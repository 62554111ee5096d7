/*
 * Defines a fixed set of license-type constants, each holding a display string that toString
 * returns, and maps server license strings onto them. The constructor is private, so only the six
 * shared instances exist and they can be compared by reference.
 */
package jp.co.velralio.advop.serverinstall.bean;

public class ApplicationInfoLicenseType {
	
	public static final ApplicationInfoLicenseType CLIENT_LOCK = new ApplicationInfoLicenseType("ClientLockLicense");
	public static final ApplicationInfoLicenseType TIME_NON_AUTO = new ApplicationInfoLicenseType("TimeLimitedLicense");
	public static final ApplicationInfoLicenseType TIME_AUTO = new ApplicationInfoLicenseType("TermLimitedLicense");
	public static final ApplicationInfoLicenseType TRIAL = new ApplicationInfoLicenseType("TrialLicense");
	public static final ApplicationInfoLicenseType CAL = new ApplicationInfoLicenseType("CAL");
	public static final ApplicationInfoLicenseType NONE = new ApplicationInfoLicenseType("");
	
	public static final String SERVER_RESPONSE_CLIENT_LOCK  = "CLIENT_LOCK";
	public static final String SERVER_RESPONSE_TIME_NON_AUTO  = "TIME_NON_AUTO";
	public static final String SERVER_RESPONSE_TIME_AUTO  = "TIME_AUTO";
	public static final String SERVER_RESPONSE_TRIAL  = "TRIAL";
	public static final String SERVER_RESPONSE_CAL  = "CAL";
	public static final String SERVER_RESPONSE_NONE  = "NONE";
		
	private ApplicationInfoLicenseType(String s) {
		this.mLicenseType = s;
	}
	
	private String mLicenseType;
	
	/**
	 * Each branch accepts either the constant's display string or its matching SERVER_RESPONSE
	 * value, ignoring case. For example, both "time_auto" and "termlimitedlicense" yield
	 * TIME_AUTO. Any other input, including null or "NONE", falls through to NONE.
	 */
	public static ApplicationInfoLicenseType getLicenseType(String servletResponseType) {
		if(CLIENT_LOCK.toString().equalsIgnoreCase(servletResponseType)
				|| SERVER_RESPONSE_CLIENT_LOCK.equalsIgnoreCase(servletResponseType))
			return CLIENT_LOCK;
		else if (TIME_NON_AUTO.toString().equalsIgnoreCase(servletResponseType)
				|| SERVER_RESPONSE_TIME_NON_AUTO.equalsIgnoreCase(servletResponseType))
			return TIME_NON_AUTO;
		else if (TIME_AUTO.toString().equalsIgnoreCase(servletResponseType)
				|| SERVER_RESPONSE_TIME_AUTO.equalsIgnoreCase(servletResponseType))
			return TIME_AUTO;
		else if (TRIAL.toString().equalsIgnoreCase(servletResponseType)
				|| SERVER_RESPONSE_TRIAL.equalsIgnoreCase(servletResponseType))
			return TRIAL;
		else if(CAL.toString().equalsIgnoreCase(servletResponseType)
				|| SERVER_RESPONSE_CAL.equalsIgnoreCase(servletResponseType))
			return CAL;
		else
			return NONE;
	}
	
	@Override
	public String toString() {
		return mLicenseType;
	}
}
