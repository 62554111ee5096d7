// Stand-in for the printer's device API (CATS): answer to CatsClient.hybridAppMngReq() (DID_CHANGE_RESOURCE.HybridAppMngResult), RESOURCE_OBJECT a HashMap.
package jp.co.velralio.advop.cats.resources;

import java.util.HashMap;

public class HybridAppMngResult {

    private final int result;
    /** "G01": 再起動が必要 */
    private final String errorCode;

    public HybridAppMngResult(HashMap<String, Object> map) {
        result = ResourceValues.intValue(map, "result");
        errorCode = ResourceValues.stringValue(map, "errorCode", "");
    }

    public int getResult() {
        return result;
    }

    public String getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "HybridAppMngResult{result=" + result + ", errorCode=" + errorCode + "}";
    }
}
