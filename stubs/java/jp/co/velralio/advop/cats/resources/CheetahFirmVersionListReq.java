// Stand-in for the printer's device API (CATS): version list request (DID_CHANGE_RESOURCE.CheetahFirmVersionListReq), RESOURCE_OBJECT a HashMap.
package jp.co.velralio.advop.cats.resources;

import java.util.HashMap;

public class CheetahFirmVersionListReq {

    private final int request;

    public CheetahFirmVersionListReq(HashMap<String, Object> map) {
        request = ResourceValues.intValue(map, "request");
    }

    public int getRequest() {
        return request;
    }
}
