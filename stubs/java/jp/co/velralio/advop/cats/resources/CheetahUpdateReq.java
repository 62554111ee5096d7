// Stand-in for the printer's device API (CATS): firmware package update request (DID_CHANGE_RESOURCE.CheetahUpdateReq), RESOURCE_OBJECT a HashMap.
package jp.co.velralio.advop.cats.resources;

import java.util.HashMap;

public class CheetahUpdateReq {

    private final int updateReq;
    private final String filePath;
    private final int firmwareNum;
    private final int mode;

    public CheetahUpdateReq(HashMap<String, Object> map) {
        updateReq = ResourceValues.intValue(map, "updateReq");
        filePath = ResourceValues.stringValue(map, "filePath", null);
        firmwareNum = ResourceValues.intValue(map, "firmwareNum");
        mode = ResourceValues.intValue(map, "mode");
    }

    public int getUpdateReq() {
        return updateReq;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getFirmwareNum() {
        return firmwareNum;
    }

    public int getMode() {
        return mode;
    }
}
