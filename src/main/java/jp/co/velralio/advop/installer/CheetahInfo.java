/*
 * Holds one headerless CSV record: module name, module ID, piece mark, version and state, in
 * columns 0 to 4. The package name has no column, so reading a record leaves it null until
 * setPackageName is called. The remaining members are plain getters and setters.
 */
package jp.co.velralio.advop.installer;

import jp.sf.orangesignal.csv.annotation.CsvColumn;
import jp.sf.orangesignal.csv.annotation.CsvEntity;

@CsvEntity(header = false)
public class CheetahInfo {

	@CsvColumn(position = 0)
	private String moduleName;
	@CsvColumn(position = 1)
	private String moduleID;
	@CsvColumn(position = 2)
	private String pieceMark;
	@CsvColumn(position = 3)
	private String version;
	@CsvColumn(position = 4)
	private String state;
	private String packageName;

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}
	public String getModuleName() {
		return this.moduleName;
	}
	public void setModuleID(String moduleID) {
		this.moduleID = moduleID;
	}
	public String getModuleID() {
		return this.moduleID;
	}
	public void setPieceMark(String mark) {
		this.pieceMark = mark;
	}
	public String getPieceMark() {
		return this.pieceMark;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getVersion() {
		return this.version;
	}
	public void setState(String state) {
		this.state = state;
	}
	public String getState() {
		return this.state;
	}
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	public String getPackageName() {
		return this.packageName;
	}
}
