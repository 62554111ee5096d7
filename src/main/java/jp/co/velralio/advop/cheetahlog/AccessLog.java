/*
 * Holds one access-log record as a set of named items, each stored as a two-entry map that pairs
 * the item's own name with its value. Every setter builds a fresh HashMap whose "logName" entry is
 * the field name and whose "logValue" entry is the argument. The matching getter hands back that
 * map, or null if the setter was never called. The constructor presets finishState to "completed",
 * so that is the only item present on a new instance. Being abstract, the class leaves
 * getAccessLogFormat, inherited from Log, to subclasses.
 */
package jp.co.velralio.advop.cheetahlog;

import java.util.HashMap;

/**
 * Serializable through Log; every item field is declared as HashMap, which is itself serializable,
 * with String keys and values.
 */
public abstract class AccessLog extends Log {

	/**
	 * Changing this value makes instances serialized under the old one fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	protected int subPropNum;
	protected String subLogTypeCnfg;
	protected String subLogTypeFair;

	/**
	 * Unlike every other item, this map exists from construction on, holding "completed" until
	 * setFinishState replaces it.
	 */
	protected HashMap<String, String> finishState;

	/**
	 * Null until setOriginalType runs; readers get null, not an empty map, for an item never set.
	 */
	protected HashMap<String, String> originalType;

	protected HashMap<String, String> clientName;

	protected HashMap<String, String> displayName;

	protected HashMap<String, String> operation;

	protected HashMap<String, String> hostAddress;

	protected HashMap<String, String> bindId;

	protected HashMap<String, String> specialMention;

	protected HashMap<String, String> machineCooperationNum;

	protected HashMap<String, String> machineCooperationLogId;

	protected HashMap<String, String> accFairResult;

	protected HashMap<String, String> accFairUpdateMode;

	protected HashMap<String, String> accFairUpdateErrCode;

	protected HashMap<String, String> accFairUpdateModuleName;

	protected HashMap<String, String> accFairNewPartsNumber;

	protected HashMap<String, String> accFairPrePartsNumber;

	protected HashMap<String, String> accFairNewVersion;

	protected HashMap<String, String> accFairPreVersion;

	protected HashMap<String, String> accFairKeyOpeKind;

	protected HashMap<String, String> accFairKeyKind;

	protected HashMap<String, String> accFairErrFileName;

	protected HashMap<String, String> accFairKeyErrCode;

	protected HashMap<String, String> accFairBackupMeans;

	protected HashMap<String, String> accFairAutomatic;

	protected HashMap<String, String> accFairConvEncSetting;

	protected HashMap<String, String> accFairConvCondition;

	protected HashMap<String, String> accFairConvIntPertPro;

	protected HashMap<String, String> accFairConvIntPertNum;

	protected HashMap<String, String> accFairConvIntConvPert;

	protected HashMap<String, String> accFairConvIntSecPro;

	protected HashMap<String, String> accFairConvIntSecNum;

	protected HashMap<String, String> accCnfgResult;

	protected HashMap<String, String> accCnfgEntryId;

	protected HashMap<String, String> accCnfgCategory;

	protected HashMap<String, String> accCnfgName;

	protected HashMap<String, String> accCnfgValue;

	protected HashMap<String, String> accCnfgLogNum;

	protected HashMap<String, String> accCnfgNameNow;

	protected HashMap<String, String> accCnfgItembindAllnum;

	protected HashMap<String, String> accCnfgItembindNow;

	public AccessLog() {
		// Runs before any subclass constructor body, so a subclass that calls setFinishState
		// itself overrides this preset.
		setFinishState("completed");
	}

	/**
	 * Returns the stored map itself, not a copy, so a put on the result changes this record's item
	 * directly.
	 */
	public HashMap<String, String> getFinishState() {
		return finishState;
	}

	/**
	 * Replaces the whole map instead of updating it: after setFinishState("x"), a map fetched
	 * earlier by getFinishState still maps logValue to "completed".
	 */
	public void setFinishState(String finishState) {
		this.finishState = new HashMap<String, String>();
		this.finishState.put("logName", "finishState");
		this.finishState.put("logValue", finishState);
	}

	public HashMap<String, String> getOriginalType() {
		return originalType;
	}

	/**
	 * A null argument is stored as the logValue entry, since HashMap allows null values; the map
	 * still has both keys, and only a never-called setter leaves the field null.
	 */
	public void setOriginalType(String originalType) {
		this.originalType = new HashMap<String, String>();
		this.originalType.put("logName", "originalType");
		this.originalType.put("logValue", originalType);
	}

	/**
	 * Callers holding the returned map see later puts made through it, but not later setClientName
	 * calls, which swap in a new map.
	 */
	public HashMap<String, String> getClientName() {
		return clientName;
	}

	/**
	 * Example: setClientName("abc") leaves clientName as {logName=clientName, logValue=abc}; the
	 * logName entry repeats the field's own name whatever the argument.
	 */
	public void setClientName(String clientName) {
		this.clientName = new HashMap<String, String>();
		this.clientName.put("logName", "clientName");
		this.clientName.put("logValue", clientName);
	}
    public HashMap<String, String> getDisplayName() {
        return displayName;
    }

    /**
     * Two calls with the same value build two maps; the second replaces the first, and they are
     * equal under HashMap.equals though not the same object.
     */
    public void setDisplayName(String displayName) {
        this.displayName = new HashMap<String, String>();
        this.displayName.put("logName", "displayName");
        this.displayName.put("logValue", displayName);
    }

	public HashMap<String, String> getOperation() {
		return operation;
	}

	/**
	 * The keys "logName" and "logValue" are literals here and in every setter; they equal
	 * Log.LOG_ITEM_NAME_KEY and LOG_ITEM_VALUE_KEY, so a change to those constants needs every
	 * setter edited to match.
	 */
	public void setOperation(String operation) {
		this.operation = new HashMap<String, String>();
		this.operation.put("logName", "operation");
		this.operation.put("logValue", operation);
	}

	public HashMap<String, String> getHostAddress() {
		return hostAddress;
	}

	/**
	 * The address is stored as the given text, unparsed and unchecked.
	 */
	public void setHostAddress(String hostAddress) {
		this.hostAddress = new HashMap<String, String>();
		this.hostAddress.put("logName", "hostAddress");
		this.hostAddress.put("logValue", hostAddress);
	}

	public HashMap<String, String> getBindId() {
		return bindId;
	}

	/**
	 * The id keeps its exact text; no trimming or case change happens, so " a1" and "a1" are
	 * different values.
	 */
	public void setBindId(String bindId) {
		this.bindId = new HashMap<String, String>();
		this.bindId.put("logName", "bindId");
		this.bindId.put("logValue", bindId);
	}

	public HashMap<String, String> getSpecialMention() {
		return specialMention;
	}

	public void setSpecialMention(String specialMention) {
		this.specialMention = new HashMap<String, String>();
		this.specialMention.put("logName", "specialMention");
		this.specialMention.put("logValue", specialMention);
	}

	public HashMap<String, String> getMachineCooperationNum() {
		return machineCooperationNum;
	}

	/**
	 * Kept as a String and never parsed, so "3" and "03" stay distinct values.
	 */
	public void setMachineCooperationNum(String machineCooperationNum) {
		this.machineCooperationNum = new HashMap<String, String>();
		this.machineCooperationNum.put("logName", "machineCooperationNum");
		this.machineCooperationNum.put("logValue", machineCooperationNum);
	}

	public HashMap<String, String> getMachineCooperationLogId() {
		return machineCooperationLogId;
	}

	/**
	 * Set independently of machineCooperationNum; nothing here checks that the two agree.
	 */
	public void setMachineCooperationLogId(String machineCooperationLogId) {
		this.machineCooperationLogId = new HashMap<String, String>();
		this.machineCooperationLogId.put("logName", "machineCooperationLogId");
		this.machineCooperationLogId.put("logValue", machineCooperationLogId);
	}

	/**
	 * Start of the accFair* items; each stays null until its own setter runs, and setting one
	 * leaves the rest of the group as they were.
	 */
	public HashMap<String, String> getAccFairResult() {
		return accFairResult;
	}

	public void setAccFairResult(String accFairResult) {
		this.accFairResult = new HashMap<String, String>();
		this.accFairResult.put("logName", "accFairResult");
		this.accFairResult.put("logValue", accFairResult);
	}

	public HashMap<String, String> getAccFairUpdateMode() {
		return accFairUpdateMode;
	}

	/**
	 * Not checked against any fixed set of values; any string, or null, is stored.
	 */
	public void setAccFairUpdateMode(String accFairUpdateMode) {
		this.accFairUpdateMode = new HashMap<String, String>();
		this.accFairUpdateMode.put("logName", "accFairUpdateMode");
		this.accFairUpdateMode.put("logValue", accFairUpdateMode);
	}

	public HashMap<String, String> getAccFairUpdateErrCode() {
		return accFairUpdateErrCode;
	}

	/**
	 * Separate from accFairKeyErrCode further down; each code has its own map.
	 */
	public void setAccFairUpdateErrCode(String accFairUpdateErrCode) {
		this.accFairUpdateErrCode = new HashMap<String, String>();
		this.accFairUpdateErrCode.put("logName", "accFairUpdateErrCode");
		this.accFairUpdateErrCode.put("logValue", accFairUpdateErrCode);
	}

	public HashMap<String, String> getAccFairUpdateModuleName() {
		return accFairUpdateModuleName;
	}

	public void setAccFairUpdateModuleName(String accFairUpdateModuleName) {
		this.accFairUpdateModuleName = new HashMap<String, String>();
		this.accFairUpdateModuleName.put("logName", "accFairUpdateModuleName");
		this.accFairUpdateModuleName.put("logValue", accFairUpdateModuleName);
	}

	public HashMap<String, String> getAccFairNewPartsNumber() {
		return accFairNewPartsNumber;
	}

	/**
	 * Paired by name with accFairPrePartsNumber, but the two are independent maps and no check
	 * relates their values.
	 */
	public void setAccFairNewPartsNumber(String accFairNewPartsNumber) {
		this.accFairNewPartsNumber = new HashMap<String, String>();
		this.accFairNewPartsNumber.put("logName", "accFairNewPartsNumber");
		this.accFairNewPartsNumber.put("logValue", accFairNewPartsNumber);
	}

	public HashMap<String, String> getAccFairPrePartsNumber() {
		return accFairPrePartsNumber;
	}

	public void setAccFairPrePartsNumber(String accFairPrePartsNumber) {
		this.accFairPrePartsNumber = new HashMap<String, String>();
		this.accFairPrePartsNumber.put("logName", "accFairPrePartsNumber");
		this.accFairPrePartsNumber.put("logValue", accFairPrePartsNumber);
	}

	public HashMap<String, String> getAccFairNewVersion() {
		return accFairNewVersion;
	}

	/**
	 * Stored as text with no version comparison, so accFairNewVersion and accFairPreVersion may
	 * hold equal strings.
	 */
	public void setAccFairNewVersion(String accFairNewVersion) {
		this.accFairNewVersion = new HashMap<String, String>();
		this.accFairNewVersion.put("logName", "accFairNewVersion");
		this.accFairNewVersion.put("logValue", accFairNewVersion);
	}

	public HashMap<String, String> getAccFairPreVersion() {
		return accFairPreVersion;
	}

	public void setAccFairPreVersion(String accFairPreVersion) {
		this.accFairPreVersion = new HashMap<String, String>();
		this.accFairPreVersion.put("logName", "accFairPreVersion");
		this.accFairPreVersion.put("logValue", accFairPreVersion);
	}

	public HashMap<String, String> getAccFairKeyOpeKind() {
		return accFairKeyOpeKind;
	}

	public void setAccFairKeyOpeKind(String accFairKeyOpeKind) {
		this.accFairKeyOpeKind = new HashMap<String, String>();
		this.accFairKeyOpeKind.put("logName", "accFairKeyOpeKind");
		this.accFairKeyOpeKind.put("logValue", accFairKeyOpeKind);
	}

	public HashMap<String, String> getAccFairKeyKind() {
		return accFairKeyKind;
	}

	/**
	 * Distinct from accFairKeyOpeKind just above; each keeps its own map.
	 */
	public void setAccFairKeyKind(String accFairKeyKind) {
		this.accFairKeyKind = new HashMap<String, String>();
		this.accFairKeyKind.put("logName", "accFairKeyKind");
		this.accFairKeyKind.put("logValue", accFairKeyKind);
	}

	public HashMap<String, String> getAccFairErrFileName() {
		return accFairErrFileName;
	}

	/**
	 * The file name is held as plain text; no path handling or file access happens here.
	 */
	public void setAccFairErrFileName(String accFairErrFileName) {
		this.accFairErrFileName = new HashMap<String, String>();
		this.accFairErrFileName.put("logName", "accFairErrFileName");
		this.accFairErrFileName.put("logValue", accFairErrFileName);
	}

	public HashMap<String, String> getAccFairKeyErrCode() {
		return accFairKeyErrCode;
	}

	public void setAccFairKeyErrCode(String accFairKeyErrCode) {
		this.accFairKeyErrCode = new HashMap<String, String>();
		this.accFairKeyErrCode.put("logName", "accFairKeyErrCode");
		this.accFairKeyErrCode.put("logValue", accFairKeyErrCode);
	}

	public HashMap<String, String> getAccFairBackupMeans() {
		return accFairBackupMeans;
	}

	public void setAccFairBackupMeans(String accFairBackupMeans) {
		this.accFairBackupMeans = new HashMap<String, String>();
		this.accFairBackupMeans.put("logName", "accFairBackupMeans");
		this.accFairBackupMeans.put("logValue", accFairBackupMeans);
	}

	public HashMap<String, String> getAccFairAutomatic() {
		return accFairAutomatic;
	}

	/**
	 * Stays a String item like the rest; nothing converts it to a boolean or number.
	 */
	public void setAccFairAutomatic(String accFairAutomatic) {
		this.accFairAutomatic = new HashMap<String, String>();
		this.accFairAutomatic.put("logName", "accFairAutomatic");
		this.accFairAutomatic.put("logValue", accFairAutomatic);
	}

	public HashMap<String, String> getAccFairConvEncSetting() {
		return accFairConvEncSetting;
	}

	public void setAccFairConvEncSetting(String accFairConvEncSetting) {
		this.accFairConvEncSetting = new HashMap<String, String>();
		this.accFairConvEncSetting.put("logName", "accFairConvEncSetting");
		this.accFairConvEncSetting.put("logValue", accFairConvEncSetting);
	}

	/**
	 * Returns whatever map the last setAccFairConvCondition call built, or null if none did.
	 */
	public HashMap<String, String> getAccFairConvCondition() {
		return accFairConvCondition;
	}

	public void setAccFairConvCondition(String accFairConvCondition) {
		this.accFairConvCondition = new HashMap<String, String>();
		this.accFairConvCondition.put("logName", "accFairConvCondition");
		this.accFairConvCondition.put("logValue", accFairConvCondition);
	}

	/**
	 * The accFairConvInt* items from here to setAccFairConvIntSecNum are five separate maps, all
	 * holding their values as text.
	 */
	public HashMap<String, String> getAccFairConvIntPertPro() {
		return accFairConvIntPertPro;
	}

	public void setAccFairConvIntPertPro(String accFairConvIntPertPro) {
		this.accFairConvIntPertPro = new HashMap<String, String>();
		this.accFairConvIntPertPro.put("logName", "accFairConvIntPertPro");
		this.accFairConvIntPertPro.put("logValue", accFairConvIntPertPro);
	}

	public HashMap<String, String> getAccFairConvIntPertNum() {
		return accFairConvIntPertNum;
	}

	public void setAccFairConvIntPertNum(String accFairConvIntPertNum) {
		this.accFairConvIntPertNum = new HashMap<String, String>();
		this.accFairConvIntPertNum.put("logName", "accFairConvIntPertNum");
		this.accFairConvIntPertNum.put("logValue", accFairConvIntPertNum);
	}

	public HashMap<String, String> getAccFairConvIntConvPert() {
		return accFairConvIntConvPert;
	}

	public void setAccFairConvIntConvPert(String accFairConvIntConvPert) {
		this.accFairConvIntConvPert = new HashMap<String, String>();
		this.accFairConvIntConvPert.put("logName", "accFairConvIntConvPert");
		this.accFairConvIntConvPert.put("logValue", accFairConvIntConvPert);
	}

	public HashMap<String, String> getAccFairConvIntSecPro() {
		return accFairConvIntSecPro;
	}

	public void setAccFairConvIntSecPro(String accFairConvIntSecPro) {
		this.accFairConvIntSecPro = new HashMap<String, String>();
		this.accFairConvIntSecPro.put("logName", "accFairConvIntSecPro");
		this.accFairConvIntSecPro.put("logValue", accFairConvIntSecPro);
	}

	public HashMap<String, String> getAccFairConvIntSecNum() {
		return accFairConvIntSecNum;
	}

	public void setAccFairConvIntSecNum(String accFairConvIntSecNum) {
		this.accFairConvIntSecNum = new HashMap<String, String>();
		this.accFairConvIntSecNum.put("logName", "accFairConvIntSecNum");
		this.accFairConvIntSecNum.put("logValue", accFairConvIntSecNum);
	}

	/**
	 * Start of the accCnfg* items, built in the same two-key form as the accFair* group.
	 */
	public HashMap<String, String> getAccCnfgResult() {
		return accCnfgResult;
	}

	public void setAccCnfgResult(String accCnfgResult) {
		this.accCnfgResult = new HashMap<String, String>();
		this.accCnfgResult.put("logName", "accCnfgResult");
		this.accCnfgResult.put("logValue", accCnfgResult);
	}

	public HashMap<String, String> getAccCnfgEntryId() {
		return accCnfgEntryId;
	}

	public void setAccCnfgEntryId(String accCnfgEntryId) {
		this.accCnfgEntryId = new HashMap<String, String>();
		this.accCnfgEntryId.put("logName", "accCnfgEntryId");
		this.accCnfgEntryId.put("logValue", accCnfgEntryId);
	}

	public HashMap<String, String> getAccCnfgCategory() {
		return accCnfgCategory;
	}

	/**
	 * Category text is stored unmodified; no lookup against known categories happens here.
	 */
	public void setAccCnfgCategory(String accCnfgCategory) {
		this.accCnfgCategory = new HashMap<String, String>();
		this.accCnfgCategory.put("logName", "accCnfgCategory");
		this.accCnfgCategory.put("logValue", accCnfgCategory);
	}

	public HashMap<String, String> getAccCnfgName() {
		return accCnfgName;
	}

	/**
	 * Repeated calls keep only the last value; earlier names are not collected, so a record holds
	 * one accCnfgName at a time.
	 */
	public void setAccCnfgName(String accCnfgName) {
		this.accCnfgName = new HashMap<String, String>();
		this.accCnfgName.put("logName", "accCnfgName");
		this.accCnfgName.put("logValue", accCnfgName);
	}

	public HashMap<String, String> getAccCnfgValue() {
		return accCnfgValue;
	}

	/**
	 * Stored apart from accCnfgName; pairing a name with its value is left to whatever reads both
	 * maps.
	 */
	public void setAccCnfgValue(String accCnfgValue) {
		this.accCnfgValue = new HashMap<String, String>();
		this.accCnfgValue.put("logName", "accCnfgValue");
		this.accCnfgValue.put("logValue", accCnfgValue);
	}

	public HashMap<String, String> getAccCnfgLogNum() {
		return accCnfgLogNum;
	}

	/**
	 * Example: setAccCnfgLogNum("12") yields logValue "12", a String, not an int.
	 */
	public void setAccCnfgLogNum(String accCnfgLogNum) {
		this.accCnfgLogNum = new HashMap<String, String>();
		this.accCnfgLogNum.put("logName", "accCnfgLogNum");
		this.accCnfgLogNum.put("logValue", accCnfgLogNum);
	}

	public HashMap<String, String> getAccCnfgNameNow() {
		return accCnfgNameNow;
	}

	/**
	 * Independent of accCnfgName; setting either leaves the other map untouched.
	 */
	public void setAccCnfgNameNow(String accCnfgNameNow) {
		this.accCnfgNameNow = new HashMap<String, String>();
		this.accCnfgNameNow.put("logName", "accCnfgNameNow");
		this.accCnfgNameNow.put("logValue", accCnfgNameNow);
	}

	public HashMap<String, String> getAccCnfgItembindAllnum() {
		return accCnfgItembindAllnum;
	}

	/**
	 * Example: setAccCnfgItembindAllnum("5") then setAccCnfgItembindNow("2") gives two maps with
	 * logValue "5" and "2"; neither call reads the other.
	 */
	public void setAccCnfgItembindAllnum(String accCnfgItembindAllnum) {
		this.accCnfgItembindAllnum = new HashMap<String, String>();
		this.accCnfgItembindAllnum.put("logName", "accCnfgItembindAllnum");
		this.accCnfgItembindAllnum.put("logValue", accCnfgItembindAllnum);
	}

	public HashMap<String, String> getAccCnfgItembindNow() {
		return accCnfgItembindNow;
	}

	/**
	 * Like every setter it overwrites only its own field, so the order in which setters run does
	 * not change the result.
	 */
	public void setAccCnfgItembindNow(String accCnfgItembindNow) {
		this.accCnfgItembindNow = new HashMap<String, String>();
		this.accCnfgItembindNow.put("logName", "accCnfgItembindNow");
		this.accCnfgItembindNow.put("logValue", accCnfgItembindNow);
	}
}
