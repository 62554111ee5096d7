// Stand-in for the printer's device API (CATS): answer to CatsClient.checkPullFwUpdateReq() (DID_CHANGE_RESOURCE.CheckPullFwuResult), RESOURCE_OBJECT a HashMap.
package jp.co.velralio.advop.cats.resources;

import java.util.HashMap;

public class CheckPullFwuResult {

    private final String startDate;
    private final String endDate;
    private final String nextDate;

    public CheckPullFwuResult(HashMap<String, Object> map) {
        startDate = ResourceValues.stringValue(map, "startDate", null);
        endDate = ResourceValues.stringValue(map, "endDate", null);
        nextDate = ResourceValues.stringValue(map, "nextDate", null);
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getNextDate() {
        return nextDate;
    }
}
