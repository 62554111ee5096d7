// Stand-in for the printer's device API (CATS): answer to CatsClient.pullFwUpdateReq() (DID_CHANGE_RESOURCE.PullFwuRcvRes), RESOURCE_OBJECT a HashMap.
package jp.co.velralio.advop.cats.resources;

import java.util.HashMap;

public class PullFwuRcvRes {

    private final int result;

    public PullFwuRcvRes(HashMap<String, Object> map) {
        result = ResourceValues.intValue(map, "result");
    }

    public int getResult() {
        return result;
    }
}
