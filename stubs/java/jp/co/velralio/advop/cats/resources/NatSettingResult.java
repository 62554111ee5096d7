// Stand-in for the printer's device API (CATS): result of CatsClient.doNatSetting().
package jp.co.velralio.advop.cats.resources;

public class NatSettingResult {

    private final int result;

    public NatSettingResult() {
        this(0);
    }

    /** @param result 1: 成功 */
    public NatSettingResult(int result) {
        this.result = result;
    }

    public int getResult() {
        return result;
    }
}
