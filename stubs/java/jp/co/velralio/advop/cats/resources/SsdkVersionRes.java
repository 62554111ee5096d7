// Stand-in for the printer's device API (CATS): answer to CatsClient.getSsdkVersion() (DID_CHANGE_RESOURCE.SsdkVersionRes), RESOURCE_OBJECT a HashMap.
package jp.co.velralio.advop.cats.resources;

import java.util.HashMap;

public class SsdkVersionRes {

    private final int result;
    private final String ssdkVersion;

    public SsdkVersionRes(HashMap<String, Object> map) {
        result = ResourceValues.intValue(map, "result");
        ssdkVersion = ResourceValues.stringValue(map, "ssdkVersion", null);
    }

    public int getResult() {
        return result;
    }

    public String getSsdkVersion() {
        return ssdkVersion;
    }
}
