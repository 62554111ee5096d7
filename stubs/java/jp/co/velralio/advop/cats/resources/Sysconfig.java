// Stand-in for the printer's device API (CATS): machine configuration, sent as the object itself (sticky DID_CHANGE_RESOURCE.Sysconfig) and returned by CatsClient.getSysconfig().
package jp.co.velralio.advop.cats.resources;

import java.io.Serializable;

public class Sysconfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Integer machineType;
    private final Integer machineDestination;
    private final Integer hddConnect;

    /**
     * @param machineType 0: MFP, 1: LP
     * @param machineDestination 0: DOM, 1: NA, 2: EU, 3: CN, 4: TW, 5: ASIA, 6: KR
     * @param hddConnect 1: 接続, 0: 未接続
     */
    public Sysconfig(Integer machineType, Integer machineDestination, Integer hddConnect) {
        this.machineType = machineType;
        this.machineDestination = machineDestination;
        this.hddConnect = hddConnect;
    }

    public Integer getMachineType() {
        return machineType;
    }

    public Integer getMachine_destination() {
        return machineDestination;
    }

    public Integer getHddConnect() {
        return hddConnect;
    }

    @Override
    public String toString() {
        return "Sysconfig{machineType=" + machineType + ", machine_destination=" + machineDestination
                + ", hddConnect=" + hddConnect + "}";
    }
}
