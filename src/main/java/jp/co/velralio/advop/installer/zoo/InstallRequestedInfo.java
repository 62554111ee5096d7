/*
 * Holds what an install or update request asked for and is created only through its two factories.
 * The install factory fills every field. The update factory sets just the type, the product IDs
 * and the entry ID, so the getters for group, term and app type fall back to an empty string or
 * MONO. The product ID list is copied both when stored and when read, so callers cannot change the
 * held list.
 */
package jp.co.velralio.advop.installer.zoo;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.advop.serverinstallui.ApplicationInfoApplicationType;

/**
 * インストール要求内容を保持するクラス。
 */
public class InstallRequestedInfo {
	public static final int INSTALL_TYPE_INSTALL = 0;
	public static final int INSTALL_TYPE_UPDATE = 1;
	
	private int installType;
	private static final String STRING_EMPTY = "";
	
	private List<String> productId;
	private String productKey;
	private String appType;
	private String licenseExpirationTerm;
	private long entryId;
	private String groupId;

	private InstallRequestedInfo() {
		
	}
	
	public static InstallRequestedInfo createInstallRequestedInfo(
			List<String> productId, 
			String productKey, 
			ApplicationInfoApplicationType appType,
			String licenseExpirationTerm, 
			long entryId, 
			String groupId) 
	{
		InstallRequestedInfo obj = new InstallRequestedInfo();
		obj.installType = INSTALL_TYPE_INSTALL;
		obj.productId = new ArrayList<String>(productId);
		obj.productKey = productKey;
		// Stored as text; getAppType maps it back to the enum.
		obj.appType = appType.toString();
		obj.licenseExpirationTerm = licenseExpirationTerm;
		obj.entryId = entryId;
		obj.groupId = groupId;
		
		return obj;
	}
	
	public static InstallRequestedInfo createUpdateRequestedInfo(
			List<String> productId, 
			AuthenticationManager.LoginUser owner, 
			long entryId) 
	{
		InstallRequestedInfo obj = new InstallRequestedInfo();
		obj.installType = INSTALL_TYPE_UPDATE;
		obj.productId = new ArrayList<String>(productId);
		obj.entryId = entryId;
		
		return obj;
	}
	
	public int getInstallType() {
		return installType;
	}
	
	public String getProductKey() {
		return productKey;
	}

	public List<String> getProductId() {
		return new ArrayList<String>(productId);
	}

	/**
	 * Any other text, including the null left by updates, maps to MONO.
	 */
	public ApplicationInfoApplicationType getAppType(){
		return ApplicationInfoApplicationType.HYBRID.toString().equals(appType) ? 
				ApplicationInfoApplicationType.HYBRID : ApplicationInfoApplicationType.MONO; 
	}
	
	public long getEntryId() {
		return entryId;
	}
	
	public String getGroupId() {
		// Updates leave the group unset, so this returns an empty string instead of null.
		return groupId == null ? STRING_EMPTY: groupId;
	}
	
	public String getExpirationTerm() {
		return licenseExpirationTerm == null ? STRING_EMPTY: licenseExpirationTerm;
	}
	
}
