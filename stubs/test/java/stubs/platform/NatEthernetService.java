// Stands for the printer's "ethernet" system service, of which the app calls only getNatState()
// (by reflection, in NatSettingService); a test registers it under the name "ethernet".
package stubs.platform;

public final class NatEthernetService {

    private final int natState;

    /** @param natState 1: NAT off, 2: NAT on, 0 or less: not known yet */
    public NatEthernetService(int natState) {
        this.natState = natState;
    }

    public int getNatState() {
        return natState;
    }
}
