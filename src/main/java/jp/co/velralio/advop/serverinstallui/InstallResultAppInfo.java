/*
 * Mutable holder for one application's name, version, identifiers, package name, saved file and
 * waiting count, with a getter and setter per field and no validation. Setters store the given
 * values as they are, and getters return them unchanged.
 */
package jp.co.velralio.advop.serverinstallui;

import java.io.File;

public class InstallResultAppInfo {
	private String applicationName;
	private String version;
	private String productID;
	private String packageName;
	/**
	 * Exposed through setFilePath and getFilePath as a File object, not as a path string.
	 */
	private File file;

	private String piecemark;
	/**
	 * Stays 0 until set, while the String and File fields stay null until set.
	 */
	private int waitingCount;
	private String productKey;
	private String moduleID;

	/* Appli Name */
	public void setAppName(String applicationName){
		this.applicationName = applicationName;
	}
	public String getAppName(){
		return applicationName;
	}

	/* Version */
	public void setVersion(String version){
		this.version = version;
	}
	public String getVersion(){
		return version;
	}

	/* Product ID */
	public void setProductID(String productID){
		this.productID = productID;
	}
	public String getProductID(){
		return productID;
	}

	/* Package Name */
	public void setPackageName(String packageName){
		this.packageName = packageName;
	}
	public String getPackageName(){
		return packageName;
	}

	/* Save file path */
	public void setFilePath(File file){
		this.file = file;
	}
	public File getFilePath(){
		return file;
	}

	/* Piecemark */
	public void setPiecemark(String piecemark){
		this.piecemark = piecemark;
	}
	public String getPiecemark(){
		return piecemark;
	}

	/* Waiting Count */
	public void setWaitingCount(int waitingCount){
		this.waitingCount = waitingCount;
	}
	public int getWaitingCount(){
		return waitingCount;
	}

	public void setProductKey(String productKey){
		this.productKey = productKey;
	}
	public String getProductKey(){
		return productKey;
	}

	public void setModuleID(String moduleID){
		this.moduleID = moduleID;
	}
	public String getModuleID(){
		return moduleID;
	}

}
