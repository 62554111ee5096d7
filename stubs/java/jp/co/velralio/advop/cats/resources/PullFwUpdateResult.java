// Stand-in for the printer's device API (CATS): firmware update outcome (DID_CHANGE_RESOURCE.PullFwUpdateResult), RESOURCE_OBJECT a HashMap.
package jp.co.velralio.advop.cats.resources;

import java.util.HashMap;

public class PullFwUpdateResult {

    private final int result;
    private final int reason;

    public PullFwUpdateResult(HashMap<String, Object> map) {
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
