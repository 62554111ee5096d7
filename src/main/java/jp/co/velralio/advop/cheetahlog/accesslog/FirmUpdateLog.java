/*
 * Builds the firmware-update access log entry from the fair-result fields kept on AccessLog.
 * getAccessLogFormat gathers the fields that are set into one fair sub-log and counts the sub-logs
 * into a LogProperty. It then adds finish state and original type as general items and returns
 * everything as an AccessLogFormat. Fields left unset are left out of the sub-log rather than
 * added as empty entries.
 */
package jp.co.velralio.advop.cheetahlog.accesslog;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.velralio.advop.cheetahlog.AccessLog;
import jp.co.velralio.advop.cheetahlog.AccessLogFormat;
import jp.co.velralio.advop.cheetahlog.LogFormat;
import jp.co.velralio.advop.cheetahlog.LogProperty;
import jp.co.velralio.advop.cheetahlog.SubLogProperty;

public class FirmUpdateLog extends AccessLog {

    //--------------------------------------------------------------------
    // 固定値
    //--------------------------------------------------------------------

    //serialVersionUID
    private static final long serialVersionUID = 1L;

    //--------------------------------------------------------------------
    // コンストラクタ
    //--------------------------------------------------------------------
    public FirmUpdateLog() {
        // Each instance starts with this original type, which later appears as the second general
        // item.
        this.setOriginalType("access.firmware-update");
    }

    public FirmUpdateLog(String _accFairResult, String _accFairUpdateMode, String _accFairUpdateErrCode,
            String _accFairUpdateModuleName, String _accFairNewPartsNumber, String _accFairPrePartsNumber,
            String _accFairNewVersion, String _accFairPreVersion) {
        // Runs the no-argument constructor first so the original type is set before the eight fair
        // fields.
        this();
        this.setAccFairResult(_accFairResult);
        this.setAccFairUpdateMode(_accFairUpdateMode);
        this.setAccFairUpdateErrCode(_accFairUpdateErrCode);
        this.setAccFairUpdateModuleName(_accFairUpdateModuleName);
        this.setAccFairNewPartsNumber(_accFairNewPartsNumber);
        this.setAccFairPrePartsNumber(_accFairPrePartsNumber);
        this.setAccFairNewVersion(_accFairNewVersion);
        this.setAccFairPreVersion(_accFairPreVersion);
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
        // Declared as LogFormat, so AccessLogFormat is a subclass of it; the properties it starts
        // with are replaced at the end by the two setter calls.
        LogFormat af = new AccessLogFormat();
        //subLog
        ArrayList<SubLogProperty> subLogProperty = new ArrayList<SubLogProperty>();
        SubLogProperty fair = new SubLogProperty(SubLogProperty.TYPE_FAIR);
        ArrayList<HashMap<String, String>> logItem = new ArrayList<HashMap<String, String>>();
        // Each field is added only when non-null, in a fixed order, so positions shift: with only
        // result and new version set, the list holds two maps, with result first.
        if (this.getAccFairResult() != null) {
            logItem.add(this.getAccFairResult());
        }
        if (this.getAccFairUpdateMode() != null) {
            logItem.add(this.getAccFairUpdateMode());
        }
        if (this.getAccFairUpdateErrCode() != null) {
            logItem.add(this.getAccFairUpdateErrCode());
        }
        if (this.getAccFairUpdateModuleName() != null) {
            logItem.add(this.getAccFairUpdateModuleName());
        }
        if (this.getAccFairNewPartsNumber() != null) {
            logItem.add(this.getAccFairNewPartsNumber());
        }
        if (this.getAccFairPrePartsNumber() != null) {
            logItem.add(this.getAccFairPrePartsNumber());
        }
        if (this.getAccFairNewVersion() != null) {
            logItem.add(this.getAccFairNewVersion());
        }
        if (this.getAccFairPreVersion() != null) {
            logItem.add(this.getAccFairPreVersion());
        }
        fair.setLogItem(logItem);
        subLogProperty.add(fair);
        //subLog
        LogProperty lp = new LogProperty();
        // Always 1 here, since exactly one sub-log is added above.
        int subPropSize = subLogProperty.size();
        lp.setSubPropNum(subPropSize);
        //General Format
        ArrayList<HashMap<String, String>> log = new ArrayList<HashMap<String, String>>();
        // Unlike the sub-log items, these two are added without a null check, so a null map can
        // end up in the list.
        log.add(this.getFinishState());
        log.add(this.getOriginalType());
        lp.setGeneralLogItem(log);
        af.setLogProperty(lp);
        af.setSubLogProperty(subLogProperty);
        return af;
    }
}
