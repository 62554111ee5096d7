package jp.co.velralio.advop.serverinstallui.bean;

/**
 * A component that an install or update depends on, as reported by the component judgement:
 * its title and the version it will be brought to.
 */
public class CheetahDependComponentInfo {

    /** Component title */
    private final String title;

    /** New version */
    private final String newVersion;

    public CheetahDependComponentInfo(String title, String newVersion) {
        this.title = title;
        this.newVersion = newVersion;
    }

    public String getTitle() {
        return title;
    }

    public String getNewVersion() {
        return newVersion;
    }
}
