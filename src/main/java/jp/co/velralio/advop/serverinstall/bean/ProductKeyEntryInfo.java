/*
 * Takes one product key entry from an SDK ProductKeyInfo and holds it in a serializable bean. The
 * constructor reads each string field once. It converts the raw result string into a
 * CheetahActivationReturnCode through CheetahActivationReturnCodeConvertMap, and rebuilds the
 * product ID list as local ProductIdInfo objects. No method changes the fields after construction,
 * but the list returned by getProductIdInfoList can still be changed by a caller.
 */
package jp.co.velralio.advop.serverinstall.bean;

import com.velralio.mdm.common.sdk.activation.bean.ProductKeyInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.advop.serverinstall.exception.CheetahActivationReturnCode;
import jp.co.velralio.advop.serverinstall.exception.CheetahActivationReturnCodeConvertMap;

/**
 * 功能：启动结果的产品密钥条目信息BEAN。
 */
public class ProductKeyEntryInfo  implements Serializable {

	/**
	 * Fixed identifier for Java serialization; changing it makes instances serialized under the
	 * old value unreadable.
	 */
	private static final long serialVersionUID = -4275982364857950487L;

	// 产品密钥信息
	private String productKey;

	// 结果代码
	private String productKeyResults;

	// 结果代码(CR主体type)
	private CheetahActivationReturnCode results;

	// 分组名
	private String groupName;

	// 分组ID
	private String groupID;

	// 许可证体积
	private String licenseVolume;

	// 许可证类型
	private String licenseType;

	// 许可证的剩余计数（许可证种类为按机器计数型以外的情况下，此字段项目为空值）
	private String licenseRemainCounts;

	// 许可证的有效期（许可证类型为期限型以外的情况下，此字段项目为空值）
	private String licenseExpirationTerm;

	// 产品ID信息列表
	private List<ProductIdInfo> ProductIdInfoList;

	/**
	 * 功能：构造器。
	 * @param productKeyInfo 产品密钥信息
	 */
	public ProductKeyEntryInfo(ProductKeyInfo productKeyInfo) {
		// productKeyInfo must be non-null; a null argument fails here with NullPointerException
		// before any field is set.
		this.productKey = productKeyInfo.getProductKey();
		// The raw result string is kept unchanged here and also converted into results below, so
		// callers can read either form.
		this.productKeyResults = productKeyInfo.getResults();
		this.groupName = productKeyInfo.getGroupName();
		this.groupID = productKeyInfo.getGroupID();
		this.licenseVolume = productKeyInfo.getLicenseVolume();
		this.licenseType = productKeyInfo.getLicenseType();
		this.licenseRemainCounts = productKeyInfo.getLicenseRemainCounts();
		this.licenseExpirationTerm = productKeyInfo.getExpirationTerm();
		// The list is created before the loop, so an empty source list gives an empty list, not
		// null.
		this.ProductIdInfoList = new ArrayList<ProductIdInfo>();

		// Converts the same raw result string stored in productKeyResults, so the two result
		// fields always describe the same source value.
		this.results = CheetahActivationReturnCodeConvertMap
				.getCheetahActivationReturnCodeFromEDCServerReturnCode(productKeyInfo.getResults());

		// The source list is fetched again on every pass and for every field, and its size is read
		// with no null check, so it must be non-null.
		for (int index = 0; index < productKeyInfo.getProductIdInfoList().size(); index++) {
			// Each new entry carries only product ID, title and author, added in the same order as
			// the source list.
			this.ProductIdInfoList.add(new ProductIdInfo(productKeyInfo.getProductIdInfoList().get(index).getProductId(),
					productKeyInfo.getProductIdInfoList().get(index).getTitle(),
					productKeyInfo.getProductIdInfoList().get(index).getAuthor()
					));
		}
	}

	/**
	 * 功能：返回产品密钥的有效期。
	 * @return 产品密钥的有效期
	 */
	public String getExpirationTerm() {
		// This is the only getter here that turns null into an empty string; the other getters
		// return null whenever the SDK value was null.
		return (this.licenseExpirationTerm == null) ? "" : this.licenseExpirationTerm;
	}

	/**
	 * 功能：返回产品密钥的分组ID。
	 * @return 产品密钥的分组ID
	 */
	public String getGroupID() {
		return this.groupID;
	}

	/**
	 * 功能：返回产品密钥的分组名。
	 * @return 产品密钥的分组名
	 */
	public String getGroupName() {
		return this.groupName;
	}

	/**
	 * 功能：返回产品密钥的许可证剩余计数。
	 * @return 产品密钥的许可证剩余计数
	 */
	public String getLicenseRemainCounts() {
		return this.licenseRemainCounts;
	}

	/**
	 * 功能：返回产品密钥的许可证类型。
	 * @return 产品密钥的许可证类型
	 */
	public String getLicenseType() {
		return this.licenseType;
	}

	/**
	 * 功能：返回产品密钥的许可证体积。
	 * @return 产品密钥的许可证体积
	 */
	public String getLicenseVolume() {
		return this.licenseVolume;
	}

	/**
	 * 功能：返回产品ID信息列表。
	 * @return 产品ID信息列表
	 */
	public List<ProductIdInfo> getProductIdInfoList() {
		// Returns the internal list itself, so anything a caller adds or removes is seen through
		// this object.
		return this.ProductIdInfoList;
	}

	/**
	 * 功能：返回产品密钥。
	 * @return 产品密钥
	 */
	public String getProductKey() {
		return this.productKey;
	}

	/**
	 * 功能：返回产品密钥的结果错误码。
	 * @return 产品密钥的结果错误码
	 */
	public String getProductKeyResults() {
		return this.productKeyResults;
	}

	/**
	 * 功能：返回优化后的结果错误码。
	 * @return 优化后的结果错误码
	 */
	public CheetahActivationReturnCode getResults() {
		return this.results;
	}

}
