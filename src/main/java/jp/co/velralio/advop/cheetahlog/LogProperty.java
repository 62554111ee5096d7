/*
 * Carries the general items of one formatted log, as a list of string maps, together with the
 * number of sub-log properties that go with it.
 */
package jp.co.velralio.advop.cheetahlog;

import java.util.ArrayList;
import java.util.HashMap;

public class LogProperty {

    public int subPropNum;
    public ArrayList<HashMap<String, String>> generalLogItem;

    public void setSubPropNum(int _subPropNum) {
        subPropNum = _subPropNum;
    }

    public void setGeneralLogItem(ArrayList<HashMap<String, String>> _generalLogItem) {
        generalLogItem = _generalLogItem;
    }
}
