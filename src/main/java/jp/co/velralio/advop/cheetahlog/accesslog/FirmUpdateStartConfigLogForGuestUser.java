/*
 * Builds the firmware-update-start configuration log for a guest user. It matches the non-guest
 * version except that client name, display name and entry id are neither set nor formatted. As a
 * result the configuration sub-log holds four items, and the general list holds only finish state
 * and original type.
 */
package jp.co.velralio.advop.cheetahlog.accesslog;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.velralio.advop.cheetahlog.AccessLog;
import jp.co.velralio.advop.cheetahlog.AccessLogFormat;
import jp.co.velralio.advop.cheetahlog.LogFormat;
import jp.co.velralio.advop.cheetahlog.LogProperty;
import jp.co.velralio.advop.cheetahlog.SubLogProperty;

public class FirmUpdateStartConfigLogForGuestUser extends AccessLog {

    //--------------------------------------------------------------------
    // 固定値
    //--------------------------------------------------------------------

    //serialVersionUID
    private static final long serialVersionUID = 1L;

    //--------------------------------------------------------------------
    // コンストラクタ
    //--------------------------------------------------------------------
    public FirmUpdateStartConfigLogForGuestUser() {
        // Same fixed configuration values as the non-guest version, without client name, display
        // name or entry id.
        this.setOriginalType("access.configuration");
        this.setAccCnfgCategory("Firmware Update Start");
        this.setAccCnfgName("Firmware Update Start");
        this.setAccCnfgResult("success");
        this.setAccCnfgValue("ON");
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

        // Four items in the order category, name, value, result, added without null checks; no
        // entry id follows, so a reader expecting five by position would get four.
        logItem.add(this.getAccCnfgCategory());
        logItem.add(this.getAccCnfgName());
        logItem.add(this.getAccCnfgValue());
        logItem.add(this.getAccCnfgResult());
        config.setLogItem(logItem);
        subLogProperty.add(config);
        //subLog
        LogProperty lp = new LogProperty();
        int subPropSize = subLogProperty.size();
        lp.setSubPropNum(subPropSize);
        //General Format
        ArrayList<HashMap<String, String>> log = new ArrayList<HashMap<String, String>>();
        // Only two general items here, against four in the non-guest version.
        log.add(this.getFinishState());
        log.add(this.getOriginalType());
        lp.setGeneralLogItem(log);
        af.setLogProperty(lp);
        af.setSubLogProperty(subLogProperty);
        return af;
    }

}
