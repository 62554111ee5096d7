// Stand-in for the printer's device API (CATS): result of CatsClient.doApliofflineParamComplete().
package jp.co.velralio.advop.cats.resources;

public class AppliOfflineParamCompleteExecute {

    private final int result;

    /** @param result 1: 受付, 0: 拒否 */
    public AppliOfflineParamCompleteExecute(int result) {
        this.result = result;
    }

    public int getResult() {
        return result;
    }
}
