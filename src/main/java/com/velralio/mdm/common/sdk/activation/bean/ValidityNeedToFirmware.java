package com.velralio.mdm.common.sdk.activation.bean;

import java.io.Serializable;

/**
 * Module ID and firmware version to be updated
 * 
 *
 */

public class ValidityNeedToFirmware implements Serializable {

    /**
     * Fixed so that serialized instances stay readable. Changing it breaks deserialization of
     * older data.
     */
    private static final long serialVersionUID = -6146022854772393072L;

    /** Module ID 1 to be updated */
    private String moduleId1;

    /** Firmware version 1 to be updated */
    private String versionFrom1;

    /** Module ID 2 to be updated */
    private String moduleId2;

    /** Firmware version 2 to be updated */
    private String versionFrom2;

    /** Module ID 3 to be updated */
    private String moduleId3;

    /** Firmware version 3 to be updated */
    private String versionFrom3;

    /**
     * Returns the  Module ID 1 to be updated.
     *
     * @return the  Module ID 1 to be updated.
     */
    public String getModuleId1() {
        // Three fixed slots, numbered 1 to 3. Each moduleId pairs with the versionFrom of the same
        // number, and unused slots stay null. A fourth module would need new fields.
        return moduleId1;
    }

    /**
     * Returns the  Module ID 2 to be updated.
     *
     * @return the  Module ID 2 to be updated.
     */
    public String getModuleId2() {
        return moduleId2;
    }

    /**
     * Returns the  Module ID 3 to be updated.
     *
     * @return the  Module ID 3 to be updated.
     */
    public String getModuleId3() {
        return moduleId3;
    }

    /**
     * Returns the  Firmware version 1 to be updated.
     *
     * @return the  Firmware version 1 to be updated.
     */
    public String getVersionFrom1() {
        // Pairs with moduleId1. The version is kept as text, and nothing here compares or parses
        // versions.
        return versionFrom1;
    }

    /**
     * Returns the  Firmware version 2 to be updated.
     *
     * @return the  Firmware version 2 to be updated.
     */
    public String getVersionFrom2() {
        return versionFrom2;
    }

    /**
     * Returns the  Firmware version 3 to be updated.
     *
     * @return the  Firmware version 3 to be updated.
     */
    public String getVersionFrom3() {
        return versionFrom3;
    }

    /**
     * Sets the Module ID 1 to be updated.
     *
     * @param moduleId1 the Module ID 1 to be updated.
     */
    public void setModuleId1(String moduleId1) {
        // Setting a module ID neither sets nor clears the version with the same number, so callers
        // must set both.
        this.moduleId1 = moduleId1;
    }

    /**
     * Sets the Module ID 2 to be updated.
     *
     * @param moduleId2 the Module ID 2 to be updated.
     */
    public void setModuleId2(String moduleId2) {
        this.moduleId2 = moduleId2;
    }

    /**
     * Sets the Module ID 3 to be updated.
     *
     * @param moduleId3 the Module ID 3 to be updated.
     */
    public void setModuleId3(String moduleId3) {
        this.moduleId3 = moduleId3;
    }

    /**
     * Sets the Firmware version 1 to be updated.
     *
     * @param versionFrom1 the firmware version 1 to be updated.
     */
    public void setVersionFrom1(String versionFrom1) {
        this.versionFrom1 = versionFrom1;
    }

    /**
     * Sets the Firmware version 2 to be updated.
     *
     * @param versionFrom2 the firmware version 2 to be updated.
     */
    public void setVersionFrom2(String versionFrom2) {
        this.versionFrom2 = versionFrom2;
    }

    /**
     * Sets the Firmware version 3 to be updated.
     *
     * @param versionFrom3 the firmware version 3 to be updated.
     */
    public void setVersionFrom3(String versionFrom3) {
        this.versionFrom3 = versionFrom3;
    }
}
