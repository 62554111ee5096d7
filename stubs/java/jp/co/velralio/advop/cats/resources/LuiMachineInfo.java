// Stand-in for the printer's device API (CATS): Legacy UI package held by the machine, returned by CatsClient.getLuiMachineInfo().
package jp.co.velralio.advop.cats.resources;

public class LuiMachineInfo {

    private final String packageName;
    private final String partNo;
    private final String version;
    private final String fileName;
    private final String archiveType;
    private final Integer updateExec;

    /** @param updateExec 0: 更新しない */
    public LuiMachineInfo(String packageName, String partNo, String version, String fileName,
            String archiveType, Integer updateExec) {
        this.packageName = packageName;
        this.partNo = partNo;
        this.version = version;
        this.fileName = fileName;
        this.archiveType = archiveType;
        this.updateExec = updateExec;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getPartNo() {
        return partNo;
    }

    public String getVersion() {
        return version;
    }

    public String getFileName() {
        return fileName;
    }

    public String getArchiveType() {
        return archiveType;
    }

    public Integer getUpdateExec() {
        return updateExec;
    }
}
