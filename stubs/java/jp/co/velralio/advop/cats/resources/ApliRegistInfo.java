// Stand-in for the printer's device API (CATS): application registration notice (DID_CHANGE_RESOURCE.ApliRegistInfo), RESOURCE_OBJECT a HashMap {"apliRegistInfo": HashMap {"array": List of HashMap {"apliId", "regist"}}}.
package jp.co.velralio.advop.cats.resources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ApliRegistInfo {

    private final ApliRegistInfoArray apliRegistInfo;

    @SuppressWarnings("unchecked")
    public ApliRegistInfo(HashMap<String, Object> map) {
        Object value = map == null ? null : map.get("apliRegistInfo");
        apliRegistInfo = new ApliRegistInfoArray((HashMap<String, Object>) value);
    }

    public ApliRegistInfoArray getApliRegistInfo() {
        return apliRegistInfo;
    }

    /** ApliRegistInfoDetail の配列 */
    public static class ApliRegistInfoArray {

        private final List<Object> array = new ArrayList<Object>();

        @SuppressWarnings("unchecked")
        ApliRegistInfoArray(HashMap<String, Object> map) {
            Object value = map == null ? null : map.get("array");
            if (value instanceof List) {
                for (Object item : (List<Object>) value) {
                    array.add(new ApliRegistInfoDetail((HashMap<String, Object>) item));
                }
            }
        }

        public List<Object> getArray() {
            return array;
        }
    }
}
