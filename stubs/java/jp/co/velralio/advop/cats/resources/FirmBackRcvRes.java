// Stand-in for the printer's device API (CATS): answer to CatsClient.requestFirmBack() (DID_CHANGE_RESOURCE.FirmBackRcvRes), RESOURCE_OBJECT a HashMap.
package jp.co.velralio.advop.cats.resources;

import java.util.HashMap;

public class FirmBackRcvRes {

    /** 0: ファームバック開始 (成功) */
    public static final Integer FIRMBACK_START_OK = 0;
    public static final Integer FIRMBACK_BAN_FROM_CHEETAH = 1;
    public static final Integer FIRMBACK_BAN = 2;
    public static final Integer FIRMBACK_DATA_NONE_ERR = 3;
    public static final Integer FIRMBACK_NETWORK_ERR = 4;
    public static final Integer FIRMBACK_UPDATE_FORBIDDEN = 5;
    public static final Integer FIRMBACK_CUSTUM_FW_ERR = 6;

    private final int result;

    public FirmBackRcvRes(HashMap<String, Object> map) {
        result = ResourceValues.intValue(map, "result");
    }

    public int getResult() {
        return result;
    }
}
