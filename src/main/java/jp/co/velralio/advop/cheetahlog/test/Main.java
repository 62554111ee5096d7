/*
 * Manual check that writes two access logs through one client: a firmware-update-start
 * configuration log, then a firmware-update log.
 */
package jp.co.velralio.advop.cheetahlog.test;

import jp.co.velralio.advop.cheetahlog.AccessLog;
import jp.co.velralio.advop.cheetahlog.CheetahLogClient;
import jp.co.velralio.advop.cheetahlog.accesslog.FirmUpdateLog;
import jp.co.velralio.advop.cheetahlog.accesslog.FirmUpdateStartConfigLog;

public class Main {

    /**
     * 動作確認用
     * @param args プログラム引数
     */
    public static void main(String[] args) {
        CheetahLogClient client = new CheetahLogClient();
        AccessLog addLog = new FirmUpdateStartConfigLog();
        try {
            // Each write is wrapped on its own, so a failure on the first still lets the second
            // run.
            client.writeAccessLog(addLog);
        } catch (Exception e) {
            System.out.println("connection error.");
            e.printStackTrace();
        }

        addLog = new FirmUpdateLog();
        // Only the result is set, so the fair sub-log built from this entry holds a single item.
        addLog.setAccFairResult("success");
        try {
            client.writeAccessLog(addLog);
        } catch (Exception e) {
            System.out.println("connection error.");
            e.printStackTrace();
        }
    }
}
