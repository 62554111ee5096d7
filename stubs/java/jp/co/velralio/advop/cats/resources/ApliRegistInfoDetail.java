// Stand-in for the printer's device API (CATS): one entry of ApliRegistInfo's array.
package jp.co.velralio.advop.cats.resources;

import java.util.HashMap;

public class ApliRegistInfoDetail {

    private final int apliId;
    private final int regist;

    public ApliRegistInfoDetail(HashMap<String, Object> map) {
        apliId = ResourceValues.intValue(map, "apliId");
        regist = ResourceValues.intValue(map, "regist");
    }

    public int getApliId() {
        return apliId;
    }

    public int getRegist() {
        return regist;
    }
}
