// Stand-in for the printer's device API (CATS): SP command request (DID_CHANGE_RESOURCE.SpCommandReq), RESOURCE_OBJECT a HashMap.
package jp.co.velralio.advop.cats.resources;

import java.util.HashMap;

public class SpCommandReq {

    private final int kind;
    private final int reqId;
    private final int spNo;
    private final int spSubNo;
    private final String spData;

    public SpCommandReq(HashMap<String, Object> map) {
        kind = ResourceValues.intValue(map, "kind");
        reqId = ResourceValues.intValue(map, "reqId");
        spNo = ResourceValues.intValue(map, "spNo");
        spSubNo = ResourceValues.intValue(map, "spSubNo");
        spData = ResourceValues.stringValue(map, "spData", null);
    }

    public int getKind() {
        return kind;
    }

    public int getReqId() {
        return reqId;
    }

    public int getSpNo() {
        return spNo;
    }

    public int getSpSubNo() {
        return spSubNo;
    }

    public String getSpData() {
        return spData;
    }
}
