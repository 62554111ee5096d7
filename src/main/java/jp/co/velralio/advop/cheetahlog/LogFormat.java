/*
 * Holds one formatted log as a general property plus a list of sub-log properties; the constructor
 * fills both with empty objects, which later setter calls replace by reference.
 */
package jp.co.velralio.advop.cheetahlog;

import java.util.ArrayList;

public class LogFormat {

    public LogProperty logProperty;
    public ArrayList<SubLogProperty> subLogProperty;

    public void setLogProperty(LogProperty _logProperty) {
        logProperty = _logProperty;
    }

    public void setSubLogProperty(ArrayList<SubLogProperty> _subLogProperty) {
        subLogProperty = _subLogProperty;
    }

    public LogFormat() {
        setLogProperty(new LogProperty());
        setSubLogProperty(new ArrayList<SubLogProperty>());
    }
}
