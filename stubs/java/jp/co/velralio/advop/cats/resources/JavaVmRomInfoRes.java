// Stand-in for the printer's device API (CATS): answer to CatsClient.requestJavaVmRomInfo() (DID_CHANGE_RESOURCE.JavaVmRomInfoRes), RESOURCE_OBJECT a HashMap.
package jp.co.velralio.advop.cats.resources;

import java.util.HashMap;

public class JavaVmRomInfoRes {

    private final String version;
    private final String modId;
    private final String dispString;

    public JavaVmRomInfoRes(HashMap<String, Object> map) {
        version = ResourceValues.stringValue(map, "version", null);
        modId = ResourceValues.stringValue(map, "modId", null);
        dispString = ResourceValues.stringValue(map, "dispString", null);
    }

    public String getVersion() {
        return version;
    }

    public String getModId() {
        return modId;
    }

    public String getDispString() {
        return dispString;
    }

    @Override
    public String toString() {
        return "JavaVmRomInfoRes{version=" + version + ", modId=" + modId + ", dispString=" + dispString + "}";
    }
}
