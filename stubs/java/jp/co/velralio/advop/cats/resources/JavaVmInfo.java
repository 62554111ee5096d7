// Stand-in for the printer's device API (CATS): Java VM setting, returned by CatsClient.getJavaVmInfo().
package jp.co.velralio.advop.cats.resources;

public class JavaVmInfo {

    private final int settingInfo;

    /** @param settingInfo 1: 有効 */
    public JavaVmInfo(int settingInfo) {
        this.settingInfo = settingInfo;
    }

    public int getSettingInfo() {
        return settingInfo;
    }
}
