// Stand-in for the printer's device API (CATS): model information notice (DID_CHANGE_RESOURCE.CatsNvInfoA), RESOURCE_OBJECT a HashMap.
package jp.co.velralio.advop.cats.resources;

import java.util.HashMap;

public class CatsNvInfoA {

    private final int value;

    public CatsNvInfoA(HashMap<String, Object> map) {
        value = ResourceValues.intValue(map, "value");
    }

    public int getValue() {
        return value;
    }

    public static String getResourceName() {
        return "CatsNvInfoA";
    }

    @Override
    public String toString() {
        return "CatsNvInfoA{value=0x" + Integer.toHexString(value) + "}";
    }
}
