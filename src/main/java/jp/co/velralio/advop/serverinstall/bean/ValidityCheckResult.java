/*
 * Wraps one SDK ResponseComponentInfo. The constructor stores its response code and converts that
 * code into a CheetahActivationReturnCode. It then turns every ValidityResultEntry in the response
 * into a ValidityCheckResultEntry, which does the conversion for each entry.
 */
package jp.co.velralio.advop.serverinstall.bean;

import com.velralio.mdm.common.sdk.activation.bean.ResponseComponentInfo;
import com.velralio.mdm.common.sdk.activation.bean.ValidityResultEntry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.advop.serverinstall.exception.CheetahActivationReturnCode;
import jp.co.velralio.advop.serverinstall.exception.CheetahActivationReturnCodeConvertMap;

/**
 * 功能：用来存放启动结果的SOAP参数信息BEAN。
 */
public class ValidityCheckResult  implements Serializable {

	private static final long serialVersionUID = 6548025613879794869L;

	// 启动结果错误代码
	private String responseCode;

	// 结果代码(CR主体type)
	private CheetahActivationReturnCode results;

	// 启动结果的安装模块有效性检查结果信息
	private List<ValidityCheckResultEntry> validityCheckResultEntryList;

	/**
	 * 功能：构造器。
	 * @param responseComponentInfo SOAP信息
	 */
	public ValidityCheckResult(ResponseComponentInfo responseComponentInfo) {

		// responseComponentInfo must be non-null, or this line throws NullPointerException.
		this.responseCode = responseComponentInfo.getResponseCode();

		this.results = CheetahActivationReturnCodeConvertMap
				.getCheetahActivationReturnCodeFromEDCServerReturnCode(this.responseCode);

		this.validityCheckResultEntryList = new ArrayList<ValidityCheckResultEntry>();

		// The source list must be non-null; an empty list yields an empty entry list. Each element
		// is cast to ValidityResultEntry, so an element of another type throws ClassCastException.
		for (int index = 0; index < responseComponentInfo.getValidityResultEntryList().size(); index++) {
			this.validityCheckResultEntryList.add(new ValidityCheckResultEntry(
					(ValidityResultEntry) responseComponentInfo.getValidityResultEntryList().get(index)));
		}
	}

	/**
	 * 功能：返回启动结果错误代码。
	 * @return 启动结果错误代码
	 */
	public String getResponseCode() {
		return this.responseCode;
	}

	/**
	 * 功能：返回优化后的结果错误码。
	 * @return 优化后的结果错误码
	 */
	public CheetahActivationReturnCode getResults() {
		return this.results;
	}

	/**
	 * 功能：返回启动结果的安装模块有效性检查结果信息。
	 * @return 启动结果的安装模块有效性检查结果信息
	 */
	public List<ValidityCheckResultEntry> getValidityCheckResultEntryList() {
		// Returns the internal list, not a copy, so changes made by the caller show through this
		// object.
		return this.validityCheckResultEntryList;
	}

}
