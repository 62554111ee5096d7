// Stand-in for the printer's device API (CATS): reads the values of a resource map (RESOURCE_OBJECT of a DID_CHANGE_RESOURCE broadcast).
package jp.co.velralio.advop.cats.resources;

import java.util.Map;

final class ResourceValues {

    private ResourceValues() {
    }

    /** 数値 (Number か数字の文字列)。無ければ -1 */
    static int intValue(Map<String, ?> map, String key) {
        Long value = longObject(map, key);
        return value == null ? -1 : value.intValue();
    }

    /** 数値。無ければ -1 */
    static long longValue(Map<String, ?> map, String key) {
        Long value = longObject(map, key);
        return value == null ? -1 : value.longValue();
    }

    /** 文字列。無ければ defaultValue */
    static String stringValue(Map<String, ?> map, String key, String defaultValue) {
        Object value = map == null ? null : map.get(key);
        return value == null ? defaultValue : value.toString();
    }

    private static Long longObject(Map<String, ?> map, String key) {
        Object value = map == null ? null : map.get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            return Long.valueOf(((String) value).trim());
        }
        return null;
    }
}
