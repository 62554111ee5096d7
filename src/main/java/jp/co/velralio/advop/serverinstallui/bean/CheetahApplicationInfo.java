/*
 * Holds the descriptive, licensing and install settings of one application as a mutable bean, with
 * a list of nested entries of the same type. Callers build it through one of five constructors,
 * which differ in which fields they take and which they fill with fixed values, then adjust it
 * through setters. String inputs for the application type, license type and expiration date are
 * converted into typed values on the way in. The expiration date is formatted back to the same
 * slash-separated year/month/day shape on the way out. getComponentInfo projects a subset of the
 * fields into a ComponentInfo.
 */
package jp.co.velralio.advop.serverinstallui.bean;

import android.text.TextUtils;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import jp.co.velralio.advop.serverinstall.bean.ComponentInfo;
import jp.co.velralio.advop.serverinstallui.ApplicationInfoActivateState;
import jp.co.velralio.advop.serverinstallui.ApplicationInfoApplicationType;
import jp.co.velralio.advop.serverinstallui.ApplicationInfoLicenseType;

public class CheetahApplicationInfo {

	/**
	 * log tag
	 */
	private static final String TAG = "Inst:Srv:AppInfo";

	private String applicationName;
	private String version;
	private String piecemark;
	private String term;
	private String productID;
	private String licenseUID;
	private ApplicationInfoActivateState activationState;
	private String packageName;
	private String moduleID;

	/**
	 * Matches HYBRID's string form ignoring case; any other text, including null (equalsIgnoreCase
	 * returns false for it), yields MONO, so "hybrid" gives HYBRID and "unknown" gives MONO.
	 */
	private static ApplicationInfoApplicationType getAppType(String appTypeStr) {
		if (ApplicationInfoApplicationType.HYBRID.toString().equalsIgnoreCase(
				appTypeStr)) {
			return ApplicationInfoApplicationType.HYBRID;
		}
		return ApplicationInfoApplicationType.MONO;
	}

	/**
	 * These defaults hold until a setter runs, since no constructor assigns appType or
	 * licenseType.
	 */
	private ApplicationInfoApplicationType appType = ApplicationInfoApplicationType.MONO;
	private ApplicationInfoLicenseType licenseType = ApplicationInfoLicenseType.NONE;
	private String groupID;

	/**
	 * Child entries; every constructor starts this as an empty list, but setApplicationInfoList
	 * can replace it with any list, including null.
	 */
	private List<CheetahApplicationInfo> applicationInfoList;

	private String expirationTerm;

	/**
	 * Parse pattern for setExpirationDate(String); the export pattern below writes the same
	 * year/month/day order with zero padding, so a date read in comes back out in the same shape.
	 */
	private final String IMPORT_DATE_FORMAT_EXPIRATION_DATE = "yyyy/MM/dd";
	private final String EXPORT_DATE_FORMAT_EXPIRATION_DATE = "%04d/%02d/%02d";
	/**
	 * Null when no date was set or the last string given could not be parsed, in which case
	 * getExpirationDateStr returns an empty string.
	 */
	private GregorianCalendar expirationDate;
	private boolean isNeedActivate;
	private int fileSize;
	private boolean mIsDalpFileSave = false;
	private String mDalpFilePath = null;
	/**
	 * Starts true and changes only through setUpdateAllowed; no constructor takes it.
	 */
	private boolean mIsUpdateAllowed = true;
	/**
	 * Application install method string
	 */
	private String tool = TOOL_OTHER;

	/**
	 * Application install method : market
	 */
	public static final String TOOL_MARKET = "market";

	/**
	 * Application install method : other
	 */
	public static final String TOOL_OTHER = "other";

	/**
	 * Application type (J-Type)
	 */
	public static final String TERM_TYPEJ_APPLICATION = "TYPEJ_APPLICATION";

	/**
	 * Leaves fileSize at 0, the Dalp save flag false and the Dalp path null.
	 */
	public CheetahApplicationInfo(String applicationName, String version,
                                  String piecemark, String term, String productID, String licenseUID,
                                  ApplicationInfoActivateState activationState, String packageName,
                                  boolean isNeedActivate, String moduleId) {
		this.applicationName = applicationName;
		this.version = version;
		this.piecemark = piecemark;
		this.term = term;
		this.productID = productID;
		this.licenseUID = licenseUID;
		this.activationState = activationState;
		this.applicationInfoList = new ArrayList<CheetahApplicationInfo>();
		this.packageName = packageName;
		this.fileSize = 0;
		this.isNeedActivate = isNeedActivate;
        this.moduleID = moduleId;
        this.mIsDalpFileSave = false;
        this.mDalpFilePath = null;
	}
	/**
	 * Same as the constructor above except that the Dalp save flag and path are taken from the
	 * caller.
	 */
	public CheetahApplicationInfo(String applicationName, String version,
						 String piecemark, String term, String productID, String licenseUID,
						 ApplicationInfoActivateState activationState, String packageName,
						 boolean isNeedActivate, String moduleId, boolean isDalpFileSave, String sDalpFilePath) {
		this.applicationName = applicationName;
		this.version = version;
		this.piecemark = piecemark;
		this.term = term;
		this.productID = productID;
		this.licenseUID = licenseUID;
		this.activationState = activationState;
		this.applicationInfoList = new ArrayList<CheetahApplicationInfo>();
		this.packageName = packageName;
		this.fileSize = 0;
		this.isNeedActivate = isNeedActivate;
		this.moduleID = moduleId;
		this.mIsDalpFileSave = isDalpFileSave;
		this.mDalpFilePath = sDalpFilePath;
	}

	/**
	 * Takes no package name and stores an empty string instead, so getPackageName returns ""
	 * rather than null until setPackageName runs; it also logs the isNeedActivate value at info
	 * level.
	 */
	public CheetahApplicationInfo(String applicationName, String version,
                                  String piecemark, String term, String productID, String licenseUID,
                                  ApplicationInfoActivateState activationState, boolean isNeedActivate, String moduleId
			, boolean isDalpFileSave, String dalpFilePath) {
		Log.i("CheetahApplicationInfol:", "isNeedActivate:" + isNeedActivate);
		this.applicationName = applicationName;
		this.version = version;
		this.piecemark = piecemark;
		this.term = term;
		this.productID = productID;
		this.licenseUID = licenseUID;
		this.activationState = activationState;
		this.isNeedActivate = isNeedActivate;
		this.applicationInfoList = new ArrayList<CheetahApplicationInfo>();
		this.packageName = "";
		this.moduleID = moduleId;
		this.fileSize = 0;
        this.mIsDalpFileSave = isDalpFileSave;
        this.mDalpFilePath = dalpFilePath;
	}

	/**
	 * The only constructor that takes a file size; it also fixes isNeedActivate to true and sets
	 * piecemark and moduleID to empty strings.
	 */
	public CheetahApplicationInfo(String applicationName, String version,
                                  String term, String productID, String licenseUID,
                                  ApplicationInfoActivateState activationState, String packageName,
                                  int fileSize) {
		this.applicationName = applicationName;
		this.version = version;
		this.piecemark = "";
		this.term = term;
		this.productID = productID;
		this.licenseUID = licenseUID;
		this.activationState = activationState;
		this.applicationInfoList = new ArrayList<CheetahApplicationInfo>();
		this.packageName = packageName;
		this.fileSize = fileSize;
		this.isNeedActivate = true;
        this.moduleID = "";
        this.mIsDalpFileSave = false;
        this.mDalpFilePath = null;
	}

	/**
	 * Unlike the others, this one does not assign moduleID, so getModuleID returns null until
	 * setModuleID is called; piecemark becomes an empty string and fileSize 0.
	 */
	public CheetahApplicationInfo(String applicationName, String version,
                                  String term, String productID, String licenseUID,
                                  ApplicationInfoActivateState activationState, String packageName,
                                  boolean isNeedActivate) {
		this.applicationName = applicationName;
		this.version = version;
		this.piecemark = "";
		this.term = term;
		this.productID = productID;
		this.licenseUID = licenseUID;
		this.activationState = activationState;
		this.applicationInfoList = new ArrayList<CheetahApplicationInfo>();
		this.packageName = packageName;
		this.fileSize = 0;
		this.isNeedActivate = isNeedActivate;
        this.mIsDalpFileSave = false;
        this.mDalpFilePath = null;
	}

	/**
	 * @return Application install method string
	 */
	public String getTool() {
		return tool;
	}

	/**
	 * Set App install mode {@link CheetahApplicationInfo#TOOL_MARKET} or
	 * {@link CheetahApplicationInfo#TOOL_OTHER}
	 */
	public void setTool(String tool) {
		// Stores the value as given; nothing checks that it is one of the two TOOL_ constants.
		this.tool = tool;
	}

	public String getApplicationName() {
		return this.applicationName;
	}

	public String getVersion() {
		return this.version;
	}

	public String getPiecemark() {
		return this.piecemark;
	}

	public String getTerm() {
		return this.term;
	}

	public String getProductID() {
		return this.productID;
	}

	public String getLicenseUID() {
		return this.licenseUID;
	}

	public ApplicationInfoActivateState getActivationState() {
		return this.activationState;
	}

	public boolean isNeedActivate() {
		return this.isNeedActivate;
	}

    public String getModuleID(){
        return this.moduleID;
    }

    public boolean isDalpFileSave(){return this.mIsDalpFileSave;}

    public String getDalpFilePath(){return this.mDalpFilePath;}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setPiecemark(String piecemark) {
		this.piecemark = piecemark;
	}

	public void setTerm(String term) {
		this.term = term;
	}

	public void setProductID(String productID) {
		this.productID = productID;
	}

	public void setLicenseUID(String licenseUID) {
		this.licenseUID = licenseUID;
	}

	public void setActivationState(ApplicationInfoActivateState activationState) {
		this.activationState = activationState;
	}

	public void setIsNeedActivate(boolean isNeed) {
		this.isNeedActivate = isNeed;
	}

    public void setModuleID(String moduleId){
        this.moduleID=moduleId;
    }
    public void setDalpFileSave(boolean isDalpFileSave){ this.mIsDalpFileSave=isDalpFileSave;}
    public void setDalpFilePath(String sDalpFilePath){ this.mDalpFilePath=sDalpFilePath;}

	/**
	 * Copies only title, version, term and product ID; piecemark, license, activation state,
	 * package name and the other fields are not carried into the ComponentInfo.
	 */
	public ComponentInfo getComponentInfo() {
		ComponentInfo componentInfo = new ComponentInfo();
		componentInfo.setTitle(this.applicationName);
		componentInfo.setVersion(this.version);
		componentInfo.setTerm(this.term);
		componentInfo.setProductId(this.productID);

		return componentInfo;
	}

	/**
	 * Sets the application type
	 *
	 * @param selected
	 */
	public void setApplicationType(String selected) {
		// Delegates to getAppType, so an unrecognised or null string falls back to MONO.
		appType = getAppType(selected);
	}

	/**
	 * Sets the application type
	 *
	 * @param selected
	 */
	public void setApplicationType(ApplicationInfoApplicationType selected) {
		appType = selected;
	}

	/**
	 * Gets the application type
	 */
	public ApplicationInfoApplicationType getApplicationType() {
		return appType;
	}

	/**
	 * get licenseType
	 *
	 * @return ApplicationInfoLicenseType licenseType
	 */
	public ApplicationInfoLicenseType getLicenseType() {
		return licenseType;
	}

	/**
	 * set licenseType
	 *
	 * @param licenseType
	 */
	public void setLicenseType(ApplicationInfoLicenseType licenseType) {
		this.licenseType = licenseType;
	}

	/**
	 * set licenseType
	 *
	 * @param licenseType
	 */
	public void setLicenseType(String licenseType) {
		// Conversion from text is left entirely to ApplicationInfoLicenseType.getLicenseType.
		this.licenseType = ApplicationInfoLicenseType.getLicenseType(licenseType);
	}

	/**
	 * get expirationDate
	 *
	 * @return GregorianCalendar expirationDate
	 */
	public GregorianCalendar getExpirationDate() {
		return expirationDate;
	}

	/**
	 * get expirationDate
	 *
	 * @return String expirationDate
	 */
	public String getExpirationDateStr() {
		// Calendar months are zero-based, hence the +1: a MONTH of 0 with day 7 prints its month
		// and day as 01/07, and the year is padded to four digits.
		if (null != expirationDate) {
			return String.format(Locale.JAPAN, EXPORT_DATE_FORMAT_EXPIRATION_DATE,
					expirationDate.get(GregorianCalendar.YEAR),
					expirationDate.get(GregorianCalendar.MONTH) + 1,
					expirationDate.get(GregorianCalendar.DAY_OF_MONTH));
		} else {
			return "";
		}
	}

	/**
	 * set expirationDate
	 *
	 * @param expirationDate
	 */
	public void setExpirationDate(GregorianCalendar expirationDate) {
		this.expirationDate = expirationDate;
	}

	/**
	 * set expirationDate
	 *
	 * @param strExpirationDate
	 */
	public void setExpirationDate(String strExpirationDate) {
		if (null != strExpirationDate) {
			// A fresh calendar replaces the previous one before parsing, so the result never mixes
			// parts of an earlier date with the new one.
			expirationDate = (GregorianCalendar) Calendar.getInstance();
			try {
				SimpleDateFormat dateFormat = new SimpleDateFormat(IMPORT_DATE_FORMAT_EXPIRATION_DATE, Locale.JAPAN);
				// SimpleDateFormat is lenient by default, so out-of-range parts roll over (a month
				// of 13 moves into the next year), and parse reads from the start of the string,
				// ignoring trailing text after the day; the time of day becomes midnight in the
				// default time zone.
				expirationDate.setTime(dateFormat.parse(strExpirationDate));
			} catch (ParseException e) {
				// Unparseable text clears the date instead of keeping the earlier value.
				expirationDate = null;
			}
		} else {
			expirationDate = null;
		}
	}

	/**
	 * get expirationTerm
	 *
	 * @return String expirationTerm
	 */
	public String getExpirationTerm() {
		// Both null and empty return "", so callers never receive null from this getter.
		return TextUtils.isEmpty(expirationTerm) ? "" : expirationTerm;
	}

	/**
	 * set expirationTerm
	 *
	 * @param expirationTerm
	 */
	public void setExpirationTerm(String expirationTerm) {
		this.expirationTerm = expirationTerm;
	}

	/**
	 * get groupID
	 *
	 * @return String groupID
	 */
	public String getGroupID() {
		// Same null-to-empty rule as getExpirationTerm.
		return TextUtils.isEmpty(groupID) ? "" : groupID;
	}

	/**
	 * set groupID
	 *
	 * @param groupID
	 */
	public void setGroupID(String groupID) {
		this.groupID = groupID;
	}

	/**
	 * get applicationInfoList
	 *
	 * @return List<CheetahApplicationInfo> applicationInfoList
	 */
	public List<CheetahApplicationInfo> getApplicationInfoList() {
		// Returns the stored list object itself, so adding to or removing from it changes this
		// entry's children directly.
		return applicationInfoList;
	}

	/**
	 * set applicationInfoList
	 *
	 * @param applicationInfoList
	 */
	public void setApplicationInfoList(List<CheetahApplicationInfo> applicationInfoList) {
		this.applicationInfoList = applicationInfoList;
	}

	/**
	 * @return Package name
	 */
	public String getPackageName() {
		return packageName;
	}

	/**
	 * @param packageName
	 *            Package name
	 */
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	/**
	 * Gets file size
	 *
	 * @return The file size
	 */
	public final int getFileSize() {
		return fileSize;
	}

	/**
	 * Sets file size
	 *
	 * @param fileSize
	 *            The file size
	 */
	public final void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	public void setUpdateAllowed(boolean isUpdateAllowed) {
		mIsUpdateAllowed = isUpdateAllowed;
	}

	public boolean isUpdateAllowed() {
		return mIsUpdateAllowed;
	}
}
