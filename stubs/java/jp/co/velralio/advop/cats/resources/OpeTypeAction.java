// Stand-in for the printer's device API (CATS): operation-type settings, returned by CatsClient.getOpeTypeAction().
package jp.co.velralio.advop.cats.resources;

public class OpeTypeAction {

    private final int setting;

    /** @param setting ビット 0x8: Legacy UI のダウンロード不可 */
    public OpeTypeAction(int setting) {
        this.setting = setting;
    }

    public int getSetting() {
        return setting;
    }

    @Override
    public String toString() {
        return "OpeTypeAction{setting=0x" + Integer.toHexString(setting) + "}";
    }
}
