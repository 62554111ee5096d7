/*
 * Describes one sub-log: a type string, such as the configuration or fair access constants, and
 * its items as a list of string maps; logItem stays null until setLogItem is called.
 */
package jp.co.velralio.advop.cheetahlog;

import java.util.ArrayList;
import java.util.HashMap;

public class SubLogProperty {

    public final static String TYPE_CNFG = "access.configuration";
    public final static String TYPE_FAIR = "access.fair";

    public String subLogType;
    public ArrayList<HashMap<String, String>> logItem;

    public SubLogProperty(String type) {
        subLogType = type;
    }

    public void setSubLogType(String _subLogType) {
        subLogType = _subLogType;
    }

    public void setLogItem(ArrayList<HashMap<String, String>> _logItem) {
        logItem = _logItem;
    }
}
