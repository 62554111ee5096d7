package com.velralio.mdm.common.sdk.activation.bean;

import com.velralio.mdm.common.sdk.activation.inner.SdkActivationUtility;

import java.io.Serializable;
import java.util.Date;

/**
 * Request info of device.
 *
 */
public class RequestParameter implements Serializable {

    /**
     * Serial Version UID.
     */
    private static final long serialVersionUID = 3126305938256067857L;

    /**
     * clientVersion:MDM client version.
     */
    private String clientVersion;

    /**
     * clientType:MDM client type.
     */
    private String clientType;

    /**
     * countryCode:Country code.
     */
    private String countryCode;

    /**
     * osInfoType:OS type.
     */
    private String osInfoType;

    /**
     * osInfoVersion： OS version.
     */
    private String osInfoVersion;

    /**
     * osInfoServicePackVersion：OS service pack version.
     */
    private String osInfoServicePackVersion;

    /**
     * osInfoLanguage: OS language.
     */
    private String osInfoLanguage;

    /**
     * osInfoTimeZone:OS time zone.
     */
    private String osInfoTimeZone;

    /**
     * osInfoInstallationDate:OS installation date.
     */
    private Date osInfoInstallationDate;

    /**
     * @return the clientType
     */
    public String getClientType() {
        return this.clientType;
    }

    /**
     * @return the clientVersion
     */
    public String getClientVersion() {
        return this.clientVersion;
    }

    /**
     * @return the countryCode
     */
    public String getCountryCode() {
        return this.countryCode;
    }

    /**
     * Get OS info.
     * 
     * @return OS info string
     */
    public String getOsInfo() {
        // Joins six OS fields in a fixed order: type, version, service pack, language, time zone,
        // installation date.
        StringBuffer buffer = new StringBuffer();
        // A null field leaves its slot empty, but the ", " separator after it is always written.
        if (osInfoType != null) {
            buffer.append(osInfoType);
        }
        buffer.append(", ");
        if (osInfoVersion != null) {
            buffer.append(osInfoVersion);
        }
        buffer.append(", ");
        if (osInfoServicePackVersion != null) {
            buffer.append(osInfoServicePackVersion);
        }
        buffer.append(", ");
        if (osInfoLanguage != null) {
            buffer.append(osInfoLanguage);
        }
        buffer.append(", ");
        if (osInfoTimeZone != null) {
            buffer.append(osInfoTimeZone);
        }
        // The result therefore always holds five separators, and each field is found by its
        // position. With only type "Windows" and version "10" set, the result is "Windows, 10, , ,
        // , ". Reordering these steps changes which value sits in which slot.
        buffer.append(", ");
        if (osInfoInstallationDate != null) {
            // The date is formatted by SdkActivationUtility.DateToStringCmpReq, not by
            // Date.toString.
            buffer.append(SdkActivationUtility.DateToStringCmpReq(osInfoInstallationDate));
        }
        return buffer.toString();
    }

    /**
     * @return the osInfoInstallationDate
     */
    public Date getOsInfoInstallationDate() {
        // Returns the stored Date itself. Changing it from outside also changes this request.
        return this.osInfoInstallationDate;
    }

    /**
     * @return the osInfoLanguage
     */
    public String getOsInfoLanguage() {
        return this.osInfoLanguage;
    }

    /**
     * @return the osInfoServicePackVersion
     */
    public String getOsInfoServicePackVersion() {
        return this.osInfoServicePackVersion;
    }

    /**
     * @return the osInfoTimeZone
     */
    public String getOsInfoTimeZone() {
        return this.osInfoTimeZone;
    }

    /**
     * @return the osInfoType
     */
    public String getOsInfoType() {
        return this.osInfoType;
    }

    /**
     * @return the osInfoVersion
     */
    public String getOsInfoVersion() {
        return this.osInfoVersion;
    }

    /**
     * @param clientType
     *            the clientType to set
     */
    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    /**
     * @param clientVersion
     *            the clientVersion to set
     */
    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    /**
     * @param countryCode
     *            the countryCode to set
     */
    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    /**
     * @param osInfoInstallationDate
     *            the osInfoInstallationDate to set
     */
    public void setOsInfoInstallationDate(Date osInfoInstallationDate) {
        // Keeps the reference passed in, not a copy.
        this.osInfoInstallationDate = osInfoInstallationDate;
    }

    /**
     * @param osInfoLanguage
     *            the osInfoLanguage to set
     */
    public void setOsInfoLanguage(String osInfoLanguage) {
        this.osInfoLanguage = osInfoLanguage;
    }

    /**
     * @param osInfoServicePackVersion
     *            the osInfoServicePackVersion to set
     */
    public void setOsInfoServicePackVersion(String osInfoServicePackVersion) {
        this.osInfoServicePackVersion = osInfoServicePackVersion;
    }

    /**
     * @param osInfoTimeZone
     *            the osInfoTimeZone to set
     */
    public void setOsInfoTimeZone(String osInfoTimeZone) {
        this.osInfoTimeZone = osInfoTimeZone;
    }

    /**
     * @param osInfoType
     *            the osInfoType to set
     */
    public void setOsInfoType(String osInfoType) {
        this.osInfoType = osInfoType;
    }

    /**
     * @param osInfoVersion
     *            the osInfoVersion to set
     */
    public void setOsInfoVersion(String osInfoVersion) {
        this.osInfoVersion = osInfoVersion;
    }

}
