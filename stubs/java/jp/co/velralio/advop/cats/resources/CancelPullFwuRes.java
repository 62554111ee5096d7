// Stand-in for the printer's device API (CATS): answer to CatsClient.cancelPullFwUpdateReq() (DID_CHANGE_RESOURCE.CancelPullFwuRes), RESOURCE_OBJECT a HashMap.
package jp.co.velralio.advop.cats.resources;

import java.util.HashMap;

public class CancelPullFwuRes {

    private final int result;
    private final int reason;

    public CancelPullFwuRes(HashMap<String, Object> map) {
        result = ResourceValues.intValue(map, "result");
        reason = ResourceValues.intValue(map, "reason");
    }

    public int getResult() {
        return result;
    }

    public int getReason() {
        return reason;
    }
}
