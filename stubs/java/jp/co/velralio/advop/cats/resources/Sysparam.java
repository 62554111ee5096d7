// Stand-in for the printer's device API (CATS): system parameters, sent as the object itself (sticky DID_CHANGE_RESOURCE.Sysparam) and returned by CatsClient.getSysparam().
package jp.co.velralio.advop.cats.resources;

import java.io.Serializable;

public class Sysparam implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String pnpModel;

    public Sysparam(String pnpModel) {
        this.pnpModel = pnpModel;
    }

    public String getPnpModel() {
        return pnpModel;
    }
}
