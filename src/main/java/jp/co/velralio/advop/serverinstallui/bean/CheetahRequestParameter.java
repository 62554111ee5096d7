/*
 * Builds the client description sent with a request: a country code plus client type, client
 * version, OS name, version, patch level, language, time zone and a timestamp. The country code is
 * resolved at construction, from the app-site package's shared preferences when a Context is given
 * and the user has agreed, otherwise from the machine destination read through CatsClient. Two
 * nested enums map area codes and destination digits to country-code strings. The static
 * destination field is shared by every instance and is overwritten on each CATS read.
 * getClientInfo copies the resolved values into a ClientInfo.
 */
package jp.co.velralio.advop.serverinstallui.bean;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Date;
import java.util.TimeZone;

import jp.co.velralio.advop.cats.CatsClient;
import jp.co.velralio.advop.serverinstall.bean.ClientInfo;

/**
 * Provides an operation for RequestParameter for Cheetah.
 *
 */
public class CheetahRequestParameter {
    private static final String TAG = "CheetahRequestParameter:";
    /**
     * Stays null if resolution returns early after an IOException; set only by the setCountryCode
     * methods.
     */
    private String countryCode = null;

    private String clientType;
    private String clientVersion;
    private String osInfoType;
    private String osInfoVersion;
    private String osInfoServicePackVersion;
    private String osInfoLanguage;
    private String osInfoTimeZone;
    private Date osInfoInstallationDate;
    /**
     * Static and shared by all instances, so each CATS read in any instance replaces the value. It
     * starts as "1", the same fallback getDestinationFromFlair uses.
     */
    private static String destination = "1";

    /**
     * Resolves the country only from the CATS destination. OS fields come from JVM system
     * properties and are null for any property that is not set. The installation date is the time
     * of construction.
     */
    public CheetahRequestParameter() throws IOException {
        setCountryCode();
        clientType = CLIENT_TYPE_CHT;
        clientVersion = CLIENT_VERSION;
        osInfoType = System.getProperty(PROPERTY_NAME_OS_NAME);
        osInfoVersion = System.getProperty(PROPERTY_NAME_OS_VERSION);
        osInfoServicePackVersion = System.getProperty(PROPERTY_NAME_SUN_OS_PATCH_LEVEL);
        osInfoLanguage = System.getProperty(PROPERTY_NAME_USER_LANGUAGE);
        osInfoTimeZone = TimeZone.getDefault().getID();
        osInfoInstallationDate = new Date();
    }

    /**
     * Same as the no-argument constructor, except the country code may come from the app-site
     * preferences reachable through context.
     */
    public CheetahRequestParameter(Context context) throws IOException {
        setCountryCode(context);
        clientType = CLIENT_TYPE_CHT;
        clientVersion = CLIENT_VERSION;
        osInfoType = System.getProperty(PROPERTY_NAME_OS_NAME);
        osInfoVersion = System.getProperty(PROPERTY_NAME_OS_VERSION);
        osInfoServicePackVersion = System.getProperty(PROPERTY_NAME_SUN_OS_PATCH_LEVEL);
        osInfoLanguage = System.getProperty(PROPERTY_NAME_USER_LANGUAGE);
        osInfoTimeZone = TimeZone.getDefault().getID();
        osInfoInstallationDate = new Date();
    }

    /**
     * Also writes the static destination. On IOException, countryCode is left unchanged (null for
     * a new instance).
     */
    private void setCountryCode() {
        try {
            destination = getDestinationFromFlair();
        } catch (IOException ee) {
            Log.e(TAG, "<IOException>", ee);
            return;
        }

        countryCode = DestinationToCountryCode.getCountryCode(destination);
    }

    /**
     * Order of precedence: a null context, or an app-site package that cannot be found, falls back
     * to the CATS destination. A found package with agreement true and a non-null region code uses
     * the area table. Any other case also falls back to CATS.
     */
    private void setCountryCode(Context context) {

        if (context == null) {
            String destination;
            try {
                destination = getDestinationFromFlair();
            } catch (IOException ee) {
                Log.e(TAG, "<IOException>", ee);
                return;
            }
            countryCode = DestinationToCountryCode.getCountryCode(destination);
        } else {
            // Obtain a context of the App Setting Portal app.
            Context ctx = null;
            try {
                ctx = context.createPackageContext(PACKAGE_NAME_APPSITE, 0);
            } catch (PackageManager.NameNotFoundException e) {
                String destination;
                try {
                    destination = getDestinationFromFlair();
                } catch (IOException ee) {
                    Log.e(TAG, "<IOException>", ee);
                    return;
                }
                countryCode = DestinationToCountryCode.getCountryCode(destination);
                return;
            }

            // Reads the app-site package's preference file through that package's context rather
            // than this app's own.
            SharedPreferences pref = ctx.getSharedPreferences(
                    PREF_NAME_APPSITE, Context.MODE_MULTI_PROCESS);

            // A missing key counts as not agreed, so the CATS path is taken.
            boolean agreement = pref.getBoolean(PREF_AGREEMENT_APP, false);
            if (agreement) {

                // An absent key yields "", which matches no area entry and so maps to OTHER_CHT
                // rather than falling back to CATS.
                String areaCode = pref.getString(PREF_REGION_CODE_APP, "");

                if (areaCode != null) {

                    // For example, "EU" gives EUROPE_CHT, while "AP" triggers a further CATS read
                    // inside the enum method.
                    countryCode = AreaCodeToCountryCode.getCountryCode(areaCode);
                } else {
                    String destination;
                    try {
                        destination = getDestinationFromFlair();
                    } catch (IOException ee) {
                        Log.e(TAG, "<IOException>", ee);
                        return;
                    }
                    countryCode = DestinationToCountryCode.getCountryCode(destination);
                }

            } else {
                String destination;
                try {
                    destination = getDestinationFromFlair();
                } catch (IOException ee) {
                    Log.e(TAG, "<IOException>", ee);
                    return;
                }
                countryCode = DestinationToCountryCode.getCountryCode(destination);
            }
        }
    }

    /**
     * Obtains the "destination" stored in CATS, i.e. the area of the machine.
     *
     * <PRE>
     *     0: DOMESTIC
     *     1: NORTH_AMERICAN
     *     2: EUROPE
     *     3: CHINA
     *     4: TAIWAN
     *     5: ASIA
     *     6: SOUTH_KOREA
     * </PRE>
     *
     * @return destination
     * @throws IOException
     */
    private static String getDestinationFromFlair() throws IOException {
        // One-element array so the anonymous thread can hand back its value. "1" maps to
        // AMERICA_CHT through the destination table.
        final String[] result = {"1"};
        // The read runs on a separate thread, but the caller blocks on join, so to callers it
        // behaves as a synchronous call.
        Thread th = new Thread() {
            @Override
            public void run() {
                CatsClient mCatsClient = new CatsClient();
                try {
                    // For example, a machine destination of 3 becomes "3", which the destination
                    // table maps to CHINA2_CHT.
                    result[0] = String.valueOf(mCatsClient.getSysconfig().getMachine_destination());
                } catch (IOException e) {
                    // A CATS failure is swallowed here and yields "1", so the IOException this
                    // method declares comes only from interruption of the wait.
                    result[0] = "1";
                    e.printStackTrace();
                }
                // A side effect on the shared static field that happens on every successful or
                // failed read.
                destination = result[0];
            }
        };
        th.start();
        try {
            // If the wait is interrupted, the interrupt flag is kept and an IOException is thrown.
            th.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            // InterruptedIOException extends IOException, so the callers' IOException handlers log
            // it and return without setting a code.
            throw new InterruptedIOException("Interrupted while reading destination");
        }
        // join establishes happens-before, so the value written by the worker is visible here.
        return result[0];
    }

    public String getCountryCode() {

        return countryCode;
    }

    /**
     * A null context re-resolves through CATS on every call. With a context, it re-resolves only
     * when the stored code is an empty string. Otherwise it returns the code computed at
     * construction.
     */
    public String getCountryCode(Context context) {

        if (context == null) {
            Log.w(TAG, "getCountryCode : context is null");
            setCountryCode(context);
        } else if (countryCode.isEmpty()) {
            setCountryCode(context);
        }
        return countryCode;
    }

    public String getClientType() {
        return clientType;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public String getOsInfoType() {
        return osInfoType;
    }

    public String getOsInfoVersion() {
        return osInfoVersion;
    }

    public String getOsInfoServicePackVersion() {
        return osInfoServicePackVersion;
    }

    public String getOsInfoLanguage() {
        return osInfoLanguage;
    }

    public String getOsInfoTimeZone() {
        return osInfoTimeZone;
    }

    public Date getOsInfoInstallationDate() {
        return osInfoInstallationDate;
    }

    /**
     * Returns a new ClientInfo on each call, filled from the fields as they stand now.
     */
    public ClientInfo getClientInfo() {
        ClientInfo result = new ClientInfo();
        result.setCountryCode(countryCode);
        result.setClientType(clientType);
        result.setClientVersion(clientVersion);
        result.setOsInfoType(osInfoType);
        result.setOsInfoVersion(osInfoVersion);
        result.setOsInfoServicePackVersion(osInfoServicePackVersion);
        result.setOsInfoLanguage(osInfoLanguage);
        result.setOsInfoTimeZone(osInfoTimeZone);
        result.setOsInfoInstallationDate(osInfoInstallationDate);

        return result;
    }

    /**Table of country codes
     *
     */
    enum AreaCodeToCountryCode {
        /**
         * The area strings are the region codes stored by the app-site app. Each maps to one fixed
         * code, with AP refined later.
         */
        AREA_JP("JP", COUNTRY_CODE_JAPAN), AREA_NA("NA", COUNTRY_CODE_AMERICA),
        AREA_EU("EU", COUNTRY_CODE_EUROPE), AREA_AP("AP", COUNTRY_CODE_ASIA),
        AREA_CN("CN", COUNTRY_CODE_CHINA),
        AREA_KR("KR", COUNTRY_CODE_KOREA);

        private final String area;
        private final String countryCode;

        /**
         * Returned when no area matches, including for an empty string.
         */
        private static final String COUNTRY_CODE_DEFAULT = "OTHER_CHT";

        private AreaCodeToCountryCode(String area, String iso) {
            this.area = area;
            this.countryCode = iso;
        }

        String getArea() {
            return area;
        }

        String getCountryCode() {
            return countryCode;
        }

        /**
         * @param area Area code(Value retrieved from APP site)
         * @return Country code
         */
        public static String getCountryCode(String area) {
            // Linear scan; the first matching entry wins. area must be non-null because equals is
            // called on it.
            String ret = COUNTRY_CODE_DEFAULT;
            for (AreaCodeToCountryCode data : AreaCodeToCountryCode.values()) {
                if (area.equals(data.getArea())) {
                    ret = data.getCountryCode();
                    break;
                }
            }

            // The Asia area is refined by the destination stored in CATS.
            if (area.equals(AreaCodeToCountryCode.AREA_AP.getArea())) {
                try {
                    // Writes the shared static field, so it also changes what other instances see
                    // in destination.
                    destination = getDestinationFromFlair();
                } catch (IOException ee) {
                    Log.e(TAG, "<IOException>", ee);
                    return ret;
                }
                if (destination.equals(DestinationToCountryCode.CHINA.getDestination())) {
                    ret = COUNTRY_CODE_CHINA_COMPAT;
                } else if (destination.equals(DestinationToCountryCode.TAIWAN.getDestination())) {
                    ret = COUNTRY_CODE_TAIWAN;
                } else {
                    ret = COUNTRY_CODE_ASIA;
                }
            }

            return ret;
        }
    }

    /** Table of country codes
     *
     */
    enum DestinationToCountryCode {
        /**
         * The keys are the destination digits returned by CATS as strings; "0" through "6" match
         * the list in the getDestinationFromFlair javadoc.
         */
        DOMESTIC("0", COUNTRY_CODE_JAPAN),
        NORTH_AMERICAN("1", COUNTRY_CODE_AMERICA),
        EUROPE("2", COUNTRY_CODE_EUROPE),
        CHINA("3", COUNTRY_CODE_CHINA),
        TAIWAN("4", COUNTRY_CODE_TAIWAN),
        ASIA("5", COUNTRY_CODE_ASIA),
        SOUTH_KOREA("6", COUNTRY_CODE_KOREA);

        private final String destination;
        private final String countryCode;
        private static final String COUNTRY_CODE_DEFAULT = "OTHER_CHT";

        private DestinationToCountryCode(String destination, String countryCode) {
            this.destination = destination;
            this.countryCode = countryCode;
        }

        String getDestination() {
            return destination;
        }

        String getCountryCode() {
            return countryCode;
        }

        /**
         * @param destination Area code to be stored in CATS
         * @return Country code
         */
        public static String getCountryCode(String destination) {
            // For example, "5" gives ASIA_CHT, while "7" or "" falls through to OTHER_CHT. A null
            // argument is not accepted, because equals is called on it.
            String ret = COUNTRY_CODE_DEFAULT;

            for (DestinationToCountryCode data : DestinationToCountryCode.values()) {
                if (destination.equals(data.getDestination())) {
                    ret = data.getCountryCode();
                    break;
                }
            }

            return ret;
        }
    }

    /** Constant packet information(Country codes) */
    public static final String COUNTRY_CODE_AMERICA = "AMERICA_CHT";
    public static final String COUNTRY_CODE_EUROPE = "EUROPE_CHT";
    public static final String COUNTRY_CODE_JAPAN = "JAPAN_CHT";
    /**
     * Produced only by the AP area path with destination "3". The destination table maps "3" to
     * COUNTRY_CODE_CHINA instead.
     */
    public static final String COUNTRY_CODE_CHINA_COMPAT = "CHINA_CHT";
    public static final String COUNTRY_CODE_CHINA = "CHINA2_CHT";
    public static final String COUNTRY_CODE_TAIWAN = "TAIWAN_CHT";
    public static final String COUNTRY_CODE_ASIA = "ASIA_CHT";
    public static final String COUNTRY_CODE_KOREA = "KOREA_CHT";
    /**
     * The package whose preference file supplies the agreement flag and the region code.
     */
    private static final String PACKAGE_NAME_APPSITE = "jp.co.velralio.isdk.appsite";

    /**Constants, request packet information (Besides country codes)
     *
     */
    private static final String CLIENT_TYPE_CHT = "CHT";
    private static final String CLIENT_VERSION = "1.0";
    private static final String PROPERTY_NAME_OS_NAME = "os.name";
    private static final String PROPERTY_NAME_OS_VERSION = "os.version";
    /**
     * Read as-is, so osInfoServicePackVersion is null wherever this property is absent.
     */
    private static final String PROPERTY_NAME_SUN_OS_PATCH_LEVEL = "sun.os.patch.level";
    private static final String PROPERTY_NAME_USER_LANGUAGE = "user.language";

    // App setting Portal App to be obtained constant (Shared preferences)
    private static final String PREF_NAME_APPSITE = "jp.co.velralio.isdk.appsite_preferences";
    private static final String PREF_AGREEMENT_APP = "agreed";
    /**
     * Holds an area string such as "JP" or "AP" that AreaCodeToCountryCode looks up.
     */
    private static final String PREF_REGION_CODE_APP = "region_code_app";

    private static final String COUNTRY_CODE_AO_CHT = "AO_CHT";

}
