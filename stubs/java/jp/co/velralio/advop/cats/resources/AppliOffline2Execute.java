// Stand-in for the printer's device API (CATS): result of CatsClient.doAplioffline2().
package jp.co.velralio.advop.cats.resources;

public class AppliOffline2Execute {

    private final int result;

    /** @param result 0: 受付, 負数: 拒否 */
    public AppliOffline2Execute(int result) {
        this.result = result;
    }

    public int getResult() {
        return result;
    }
}
