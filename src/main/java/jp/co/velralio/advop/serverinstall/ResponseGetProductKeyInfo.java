/*
 * Converts an activation SDK product-key response into a serializable result that holds one
 * ProductKeyEntryInfo per returned entry and one summary return code. The SDK constructor picks
 * that code from three places in turn: the response's exception, then its top-level result string,
 * then the per-entry results. The no-argument constructor gives an empty entry list and leaves the
 * code unset until setResults is called.
 */
package jp.co.velralio.advop.serverinstall;

import com.velralio.mdm.common.sdk.activation.bean.ProductKeyEntry;
import com.velralio.mdm.common.sdk.activation.bean.ResponseProductKeyInfo;
import com.velralio.mdm.common.sdk.activation.exception.SdkActivationException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.advop.serverinstall.bean.ProductKeyEntryInfo;
import jp.co.velralio.advop.serverinstall.exception.CheetahActivationReturnCode;
import jp.co.velralio.advop.serverinstall.exception.CheetahActivationReturnCodeConvertMap;

public class ResponseGetProductKeyInfo implements Serializable {
	
	private static final long serialVersionUID = -6270887923792352395L;
	private CheetahActivationReturnCode results;
	/**
	 * Raw top-level result string, set only when it matched M09 (case ignored); in every other
	 * branch it stays null.
	 */
	private String getProductKeyInfoResults;
	private List<ProductKeyEntryInfo> productKeyEntryInfoList;	
	
	public ResponseGetProductKeyInfo() {
		this.productKeyEntryInfoList = new ArrayList<ProductKeyEntryInfo>();
	}	
	public ResponseGetProductKeyInfo(ResponseProductKeyInfo responseProductKeyInfo) {
		SdkActivationException sdkActivationException = responseProductKeyInfo.getException();
		if (sdkActivationException == null) {
			// Without M09 the entry list is never built, so getProductKeyEntryInfoList returns
			// null after this branch, just as after the exception branch.
			if("M09".equalsIgnoreCase(responseProductKeyInfo.getResults())) {
				ProductKeyEntryInfo productKeyEntryInfo;

				this.productKeyEntryInfoList = new ArrayList<ProductKeyEntryInfo>();
				this.getProductKeyInfoResults = responseProductKeyInfo.getResults();
				// Starting at success means the first entry whose result is not EDCServerSuccess
				// is the one that counts. For example, entry results [EDCServerSuccess, A, B] give
				// A, and an empty entry list leaves EDCServerSuccess.
				CheetahActivationReturnCode code = CheetahActivationReturnCode.EDCServerSuccess;
				// responseCode =  M09の場合、productKeyEntryごとのresultCodeが1つでもM09以外が返る場合は、代表でそのコードを返す
				for(int i = 0;i < responseProductKeyInfo.getProductKeyEntryList().size(); i++) {
					productKeyEntryInfo = new ProductKeyEntryInfo(((ProductKeyEntry) responseProductKeyInfo.getProductKeyEntryList()
							.get(i)).getProductKeyInfo());
					this.productKeyEntryInfoList.add(productKeyEntryInfo);
					switch(code){
						case EDCServerSuccess:
							code = productKeyEntryInfo.getResults();
							break;
						// 他のコードが返ってきている場合は、クライアントに返すコードを変更しない
						default:
					}
				}
				this.results = code;
			}else{
				this.results = CheetahActivationReturnCode.CheetahInternalError;
			}
		}else {
			// The SDK exception's error cause is translated through the shared convert map, and no
			// entry data is kept.
			this.results = CheetahActivationReturnCodeConvertMap
					.getCheetahActivationReturnCodeFromSdkActivationReturnCode(sdkActivationException.getErrorCause());
		}
		
	}
	
	public String getGetProductKeyInfoResults() {
		return getProductKeyInfoResults;
	}
	public List<ProductKeyEntryInfo> getProductKeyEntryInfoList() {
		return productKeyEntryInfoList;
	}
	public CheetahActivationReturnCode getResults() {
		return results;
	}
	public void setResults(CheetahActivationReturnCode results) {
		this.results = results;
	}
}
