/*
 * Builds the configuration access log that records the start of a firmware update. The constructor
 * fills every field with fixed values. getAccessLogFormat copies them into one configuration
 * sub-log with five items and a general list with four, wrapped in an AccessLogFormat.
 */
package jp.co.velralio.advop.cheetahlog.accesslog;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.velralio.advop.cheetahlog.AccessLog;
import jp.co.velralio.advop.cheetahlog.AccessLogFormat;
import jp.co.velralio.advop.cheetahlog.LogFormat;
import jp.co.velralio.advop.cheetahlog.LogProperty;
import jp.co.velralio.advop.cheetahlog.SubLogProperty;

public class FirmUpdateStartConfigLog extends AccessLog {

    //--------------------------------------------------------------------
    // 固定値
    //--------------------------------------------------------------------

    //serialVersionUID
    private static final long serialVersionUID = 1L;

    //--------------------------------------------------------------------
    // コンストラクタ
    //--------------------------------------------------------------------
    public FirmUpdateStartConfigLog() {
        // The display name is set to an empty string here, while the guest-user variant leaves
        // client name and display name unset.
        this.setOriginalType("access.configuration");
        this.setClientName("name:");
        this.setDisplayName("");
        this.setAccCnfgCategory("Firmware Update Start");
        this.setAccCnfgName("Firmware Update Start");
        this.setAccCnfgResult("success");
        this.setAccCnfgValue("ON");
        // Formats zero as eight hex digits, so the entry id is 00000000.
        this.setAccCnfgEntryId(String.format("%08x", Long.valueOf(0)));
    }

    //--------------------------------------------------------------------
    // publicメソッド
    //--------------------------------------------------------------------
    /**
     * フォーマット済みのログ取得
     *
     * @return LogFormat フォーマット済みのログ
     */
    @Override
    public LogFormat getAccessLogFormat() {
        LogFormat af = new AccessLogFormat();
        //subLog
        ArrayList<SubLogProperty> subLogProperty = new ArrayList<SubLogProperty>();
        SubLogProperty config = new SubLogProperty(SubLogProperty.TYPE_CNFG);
        ArrayList<HashMap<String, String>> logItem = new ArrayList<HashMap<String, String>>();

        // All five items are added without null checks, in the order category, name, value,
        // result, entry id; a consumer reading by position depends on this order.
        logItem.add(this.getAccCnfgCategory());
        logItem.add(this.getAccCnfgName());
        logItem.add(this.getAccCnfgValue());
        logItem.add(this.getAccCnfgResult());
        logItem.add(this.getAccCnfgEntryId());
        config.setLogItem(logItem);
        subLogProperty.add(config);

        //subLog
        LogProperty lp = new LogProperty();
        int subPropSize = subLogProperty.size();
        lp.setSubPropNum(subPropSize);
        //General Format
        ArrayList<HashMap<String, String>> log = new ArrayList<HashMap<String, String>>();
        // Finish state is not set by this class's constructor; it is followed by original type,
        // client name and display name.
        log.add(this.getFinishState());
        log.add(this.getOriginalType());
        log.add(this.getClientName());
        log.add(this.getDisplayName());
        lp.setGeneralLogItem(log);
        af.setLogProperty(lp);
        af.setSubLogProperty(subLogProperty);
        return af;
    }

}
