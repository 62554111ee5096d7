// Stand-in for the printer's device API (CATS): NAT setting notice, sent as the object itself (DID_CHANGE_RESOURCE.NatSetting).
package jp.co.velralio.advop.cats.resources;

import java.io.Serializable;

public class NatSetting implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int doSetting;

    /** @param doSetting 0: 設定を反映する */
    public NatSetting(int doSetting) {
        this.doSetting = doSetting;
    }

    public int getDoSetting() {
        return doSetting;
    }
}
