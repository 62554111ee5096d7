/*
 * Decides which preinstalled packages to remove by matching rules from a system XML file against
 * the machine's configuration. getUninstallApplicationInfoList parses the XML into
 * UninstallApplicationInfo entries, each holding a package name and a list of UninstallCondition
 * tag maps. getUninstallPackageNameList tests each condition with matchCondition against a
 * MachineConfigInfo and collects the matching package names, then appends the two remote package
 * constants when isCamelUninstall agrees. The MachineConfigInfo flags can be filled from spdata, a
 * decimal integer of bit flags decoded by the getHas/getIs helpers, and readSpDataRecord and
 * writeSpDataRecord keep that string in a record file. All members are static, and the only shared
 * state is the two fixed file paths.
 */
package jp.co.velralio.advop.installer;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Utility class for initial application uninstallation.
 */
public class UtilInitUninstall {

    /** Application uninstall application information xml file path. */
    private static final String XML_FILE_PATH = "/system/etc/ricoh/installer/UninstallAppList.xml";

    /** record file path of the default application configuration. */
    private static final String SPDATA_RECORD_PATH = "/ricoh/installer/spdata.txt";

    /** The DESTINATION CODE of DOM. */
    public static final int DEST_DOM = 0;

    /** The DESTINATION CODE of NA. */
    public static final int DEST_NA = 1;

    /** The DESTINATION CODE of EUROPE. */
    public static final int DEST_EU = 2;

    /** The DESTINATION CODE of CHINA. */
    public static final int DEST_CH = 3;

    /** The DESTINATION CODE of TAIWAN. */
    public static final int DEST_TW = 4;

    /** The DESTINATION CODE of ASIA. */
    public static final int DEST_ASIA = 5;

    /** mfp. */
    public static final int TYPE_MFP = 0;

    /** lp. */
    public static final int TYPE_LP = 1;

    /** value of packageName camel remote support. */
    public static final String CAMEL_REMOTE_SUPPORT_PACKAGE_NAME = "jp.co.velralio.advop.remotesupport";

    /** value of packageName camel remote assist. */
    public static final String CAMEL_REMOTE_ASSIST_PACKAGE_NAME = "jp.co.optim.orurcmf";

    /** Smart application flag. */
    private static final int MASK_SMART_APP = 0x01;

    /** Wide flag. */
    private static final int MASK_WIDE = 0x02;

    /** Application & Support App Site Permit flag. */
    private static final int MASK_SUPPORT_APP_SITE = 0x04;

    /** OEM flag. */
    private static final int MASK_OEM = 0x08;

    /** Camel install flag. */
    private static final int MASK_CAMEL = 0x10;

    /** log tag name. */
    private static final String TAG = "Inst:UtlIntUninst";

    /** xml tag name. */
    private static final String TAG_PACKAGE_NAME = "packageName";

    /** xml tag name. */
    private static final String TAG_APPLICATION = "Application";

    /** xml tag name. */
    private static final String TAG_UNINSTALL_CONDITION = "uninstall-Condition";

    /** xml attribute name. */
    private static final String ATTRIBUTE_EXCEPT = "except";

    /** xml tag name. */
    private static final String TAG_DESTINATION = "destination";

    /** xml tag name. */
    private static final String TAG_PNP_NAME = "pnp_name";

    /** xml tag name. */
    private static final String TAG_SMART_APP = "smart_app";

    /** xml tag name. */
    private static final String TAG_WIDE = "wide";

    /** xml tag name. */
    private static final String TAG_OEM = "oem";

    /** xml tag name. */
    private static final String TAG_LP = "lp";

    /**
     * Machine configuration information.
     */
    public static class MachineConfigInfo {

        /** machine type. */
        private int type = TYPE_MFP;

        /** destination code. */
        private int destination = DEST_DOM;

        /** pnp name. */
        private String pnpName = "";

        /** smart application existence. */
        private boolean hasSmartApp = false;

        /** screen size. */
        private boolean isWide = false;

        /** Application & Support App Site Permit. */
        private boolean isSupportAppSite = true;

        /** OEM. */
        private boolean isOem = false;

        /** Camel pre-install. */
        private boolean isCamelPreInstall = false;

        /**
         * get type.
         * @return type
         */
        public int getType() {
            // Defaults to TYPE_MFP; matchCondition compares it with TYPE_LP or TYPE_MFP when a
            // condition carries only the lp tag.
            return type;
        }

        /**
         * set type.
         * @param type type
         */
        public void setType(int type) {
            this.type = type;
        }

        /**
         * get destination code.
         * @return destination
         */
        public int getDestination() {
            // Holds one of the DEST_* codes; matchCondition compares it with the parsed
            // destination text, and isCamelUninstall tests it for DEST_DOM.
            return destination;
        }

        /**
         * set destination code.
         * @param destination destination
         */
        public void setDestination(int destination) {
            this.destination = destination;
        }

        /**
         * get pnp name.
         * @return pnp name
         */
        public String getPnpName() {
            // Starts as an empty string; matchCondition calls equals directly on this value, so
            // the comparison with the XML text is exact and case-sensitive.
            return pnpName;
        }

        /**
         * set pnp name.
         * @param pnpName pnp name
         */
        public void setPnpName(String pnpName) {
            this.pnpName = pnpName;
        }

        /**
         * get smart application existence.
         * @return smart application existence
         */
        public boolean hasSmartApp() {
            return hasSmartApp;
        }

        /**
         * set smart application existence.
         * @param hasSmartApp smart application existence
         */
        public void setHasSmartApp(boolean hasSmartApp) {
            this.hasSmartApp = hasSmartApp;
        }

        /**
         * get isWide.
         * @return isWide
         */
        public boolean isWide() {
            return isWide;
        }

        /**
         * set isWide.
         * @param isWide isWide
         */
        public void setIsWide(boolean isWide ) {
            this.isWide = isWide;
        }

        /**
         * get Application & Support App Site Permit.
         * @return Application & Support App Site Permit
         */
        public boolean IsSupportAppSite() {
            // Defaults to true, the same value getIsSupportAppSite returns when spdata is null or
            // cannot be parsed.
            return isSupportAppSite;
        }

        /**
         * set Application & Support App Site Permit.
         * @param isSupportAppSite Application & Support App Site Permit
         */
        public void setSupportAppSite(boolean isSupportAppSite) {
            this.isSupportAppSite = isSupportAppSite;
        }

        /**
         * get oem.
         * @return oem
         */
        public boolean isOem() {
            return isOem;
        }

        /**
         * set oem.
         * @param isOem oem
         */
        public void setIsOem(boolean isOem) {
            this.isOem = isOem;
        }

        /**
         * get Camel pre-install.
         * @return Camel pre-install
         */
        public boolean isCamelPreInstall() {
            return isCamelPreInstall;
        }

        /**
         * set Camel pre-install.
         * @param isCamelPreInstall Camel pre-install
         */
        public void setIsCamelPreInstall(boolean isCamelPreInstall) {
            this.isCamelPreInstall = isCamelPreInstall;
        }
    }

    /**
     * The application uninstall application information.
     */
    public static class UninstallApplicationInfo {

        /** PackageName. */
        private String packageName;

        /** Uninstall condition list. */
        private List<UninstallCondition> uninstallConditionList;

        /**
         * get PackageName.
         * @return PackageName
         */
        public String getPackageName() {
            return packageName;
        }

        /**
         * set PackageName.
         * @param packageName PackageName
         */
        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        /**
         * get uninstall condition list.
         * @return uninstall condition list
         */
        public List<UninstallCondition> getUninstallConditionList() {
            // Returns the stored list itself; getUninstallPackageNameList iterates it directly,
            // and readUninstallApplicationXml always stores a list, possibly empty.
            return uninstallConditionList;
        }

        /**
         * set uninstall condition list.
         * @param uninstallConditionList uninstall condition list
         */
        public void setUninstallConditionList(List<UninstallCondition> uninstallConditionList) {
            this.uninstallConditionList = uninstallConditionList;
        }
    }

    /**
     * Uninstall condition.
     */
    public static class UninstallCondition {

        /**
         * True when the XML element's except attribute parses as true; getUninstallPackageNameList
         * then treats a match of this condition as a reason to keep the package rather than remove
         * it.
         */
        private boolean except;

        /**
         * Maps the tag names destination, pnp_name, smart_app, wide, lp and oem to their raw,
         * untrimmed text. A key is absent when its tag was not in the XML, and matchCondition uses
         * that absence to decide which fields to compare.
         */
        private HashMap<String, String> conditionMap;

        /**
         * get except flag.
         * @return except flag
         */
        public boolean isExcept() {
            return except;
        }

        /**
         * set except flag.
         * @param except except flag
         */
        public void setExcept(boolean except) {
            this.except = except;
        }

        /**
         * get Map of uninstall condition.
         * @return Map of uninstall condition
         */
        public HashMap<String, String> getConditionMap() {
            // Returned directly to matchCondition, which reads each tag with get;
            // readUninstallApplicationXml always sets a map here, possibly an empty one.
            return conditionMap;
        }

        /**
         * set Map of uninstall condition.
         * @param conditionMap of uninstall condition
         */
        public void setConditionMap(HashMap<String, String> conditionMap) {
            this.conditionMap = conditionMap;
        }
    }

    /**
     * Get UninstallApplicationInfoList. Get from xml.
     * @return list of UninstallApplicationInfo, or null if the xml is missing or cannot be read
     */
    public static List<UninstallApplicationInfo> getUninstallApplicationInfoList() {

        // The file is looked up at a fixed system path. When it does not exist, no parse is
        // attempted and the method returns null rather than an empty list.
        File file = new File(XML_FILE_PATH);
        List<UninstallApplicationInfo> uninstallApplicationInfolist = null;

        if (file.exists()) {

            // Parse and I/O failures are logged and swallowed, which also leaves the result null;
            // a file that parses but has no Application elements yields an empty list instead.
            try {
                uninstallApplicationInfolist = readUninstallApplicationXml(file);
            } catch (ParserConfigurationException e) {
                Log.e(TAG, "<ParserConfigurationException>", e);
            } catch (SAXException e) {
                Log.e(TAG, "<SAXException>", e);
            } catch (IOException e) {
                Log.e(TAG, "<IOException>", e);
            }
        }

        return uninstallApplicationInfolist;
    }

    /**
     * Machine configuration information to confirm the installation apk and the
     * condition of uninstall and Uninstall application information class. Get
     * PackageName.
     *
     * @param context APP control base information
     * @param uninstallApplicationInfolist Uninstall application information
     * @param machineConfigInfo Machine configuration information
     * @return Results of uninstalling application information judgment
     */
    public static ArrayList<String> getUninstallPackageNameList(Context context,
            List<UninstallApplicationInfo> uninstallApplicationInfolist,
            MachineConfigInfo machineConfigInfo) {

        // These four values are reset for each application at the top of the outer loop, so
        // nothing carries over from one package to the next.
        boolean isUninstallTarget = false;
        boolean isExceptInstallTarget = false;
        boolean isExceptCondition = false;
        int conditionCount = 0;
        ArrayList<String> uninstallPackageNameList = new ArrayList<String>();

        // Precondition: the list must not be null, and null is what
        // getUninstallApplicationInfoList returns when the XML is absent or unreadable.
        for (UninstallApplicationInfo uninstallApplicationInfo : uninstallApplicationInfolist) {

            isUninstallTarget = false;
            isExceptInstallTarget = false;
            isExceptCondition = false;
            conditionCount = 0;

            // A package is removed at once when any non-except condition matches. Otherwise it is
            // removed after its last condition only if it has at least one except condition and
            // none of them matched. Example: conditions [except destination=0] on a machine with
            // destination 1: the condition does not match, isExceptCondition is true and
            // isExceptInstallTarget false, so the package is added. An empty condition list never
            // adds the package.
            for (UninstallCondition uninstallCondition
                    : uninstallApplicationInfo.getUninstallConditionList()) {

                // Counting lets the except rule run only at the last condition; checking it
                // earlier could remove a package before a later except condition had its chance to
                // match.
                conditionCount ++;

                if (!uninstallCondition.isExcept()) {

                    if (matchCondition(uninstallCondition, machineConfigInfo)) {

                        isUninstallTarget = true;
                    }
                } else {

                    // In a mixed list, a matching non-except condition still removes the package
                    // even when an except condition also matches, because the break below fires as
                    // soon as isUninstallTarget is set.
                    isExceptCondition = true;
                    if (matchCondition(uninstallCondition, machineConfigInfo)) {

                        isExceptInstallTarget = true;
                    }
                }

                // Example with conditions [except A, except B] where only B matches: after A the
                // count is 1 of 2, so nothing is decided. After B isExceptInstallTarget is true,
                // so the package is kept.
                if (conditionCount == uninstallApplicationInfo
                        .getUninstallConditionList().size() && isExceptCondition
                        && !isExceptInstallTarget) {

                    isUninstallTarget = true;
                }

                if (isUninstallTarget) {

                    uninstallPackageNameList.add(uninstallApplicationInfo
                            .getPackageName());
                    // The break stops further conditions, so one application entry adds its name
                    // at most once; two XML entries with the same package name can still both add
                    // it.
                    break;
                }
            }
        }

        // Check Camel uninstall.
        if (isCamelUninstall(machineConfigInfo)) {

            // These two names are appended after all XML-driven names, without checking whether
            // the list already holds them.
            uninstallPackageNameList.add(CAMEL_REMOTE_SUPPORT_PACKAGE_NAME);

            uninstallPackageNameList.add(CAMEL_REMOTE_ASSIST_PACKAGE_NAME);
        }

        // The list is newly built here; it is empty when no condition matched and isCamelUninstall
        // returned false.
        return uninstallPackageNameList;
    }

    /**
     * Determine if Camel uninstall or not.
     * @param machineConfigInfo input machine config information
     * @return true : uninstall, false : not uninstall
     */
    private static boolean isCamelUninstall(MachineConfigInfo machineConfigInfo) {

        // Check destination.
        if (machineConfigInfo.getDestination() == DEST_DOM) {

            // Check pre-install.
            if (!machineConfigInfo.isCamelPreInstall()) {

                // True only for destination DEST_DOM with the pre-install flag clear; any other
                // destination, or DEST_DOM with the flag set, keeps those packages.
                return true;
            }
        }

        return false;
    }

    /**
     * Confirm matching the condition of uninstall and Machine configuration information.
     * @param uninstallCondition in application information
     * @param machineConfigInfo machine information
     * @return Does each parameter in the conditions match?
     */
    private static boolean matchCondition(UninstallCondition uninstallCondition,
            MachineConfigInfo machineConfigInfo) {

        // ret starts false and is set only inside the single branch selected below, so a condition
        // whose set of present tags fits no branch never matches.
        boolean ret = false;

        int patternFlagIndex = 0;
        // Each tag gets its own bit, spaced four bits apart (0x1, 0x10, 0x100, 0x1000, 0x10000,
        // 0x100000). The OR of the present tags is therefore a unique code for which tags the
        // condition carries, and that code can be compared with == against each combination.
        int DEST_FLAG        = 1 << 0;
        int PNP_FLAG         = 1 << 4;
        int SMART_FLAG       = 1 << 8;
        int WIDE_FLAG        = 1 << 12;
        int LP_FLAG          = 1 << 16;
        int OEM_FLAG         = 1 << 20;
        // PATTERN_MASK covers every bit that can be set, so masking patternFlagIndex leaves it
        // unchanged; it only limits the comparisons to these six bits.
        int PATTERN_MASK     = DEST_FLAG | PNP_FLAG | SMART_FLAG | WIDE_FLAG | LP_FLAG | OEM_FLAG;

        // A missing tag gives null from the map, meaning the tag is not part of this condition.
        // Such a value is never parsed or compared below, because each branch reads only the tags
        // whose bits it requires.
        String dest = uninstallCondition.getConditionMap().get(TAG_DESTINATION);
        String pnpName = uninstallCondition.getConditionMap().get(TAG_PNP_NAME);
        String smartApp = uninstallCondition.getConditionMap().get(TAG_SMART_APP);
        String wide = uninstallCondition.getConditionMap().get(TAG_WIDE);
        String lp = uninstallCondition.getConditionMap().get(TAG_LP);
        String oem = uninstallCondition.getConditionMap().get(TAG_OEM);

        // Logs the machine values and the XML values side by side for every condition tested, so
        // the log shows why each condition did or did not hit.
        ApkUpdateUtils.putInfoLog(
                "input dest: " + machineConfigInfo.getDestination()
                + " pnp: " + machineConfigInfo.getPnpName()
                + " smart: " + machineConfigInfo.hasSmartApp()
                + " wide: " + machineConfigInfo.isWide()
                + " Lp: " + machineConfigInfo.getType()
                + " oem: " + machineConfigInfo.isOem());

        ApkUpdateUtils.putInfoLog(
                "xml dest: " + dest
                + " pnp: " + pnpName
                + " smart: " + smartApp
                + " wide: " + wide
                + " Lp: " + lp
                + " oem: " + oem);

        // Dest
        if (dest != null) {

            // Only presence is recorded here; the values are compared later inside the branch that
            // fits the exact presence pattern.
            patternFlagIndex = patternFlagIndex | DEST_FLAG;
        }

        // pnp
        if (pnpName != null) {

            patternFlagIndex = patternFlagIndex | PNP_FLAG;
        }

        // smart
        if (smartApp != null) {

            patternFlagIndex = patternFlagIndex | SMART_FLAG;
        }

        // wide
        if (wide != null) {

            patternFlagIndex = patternFlagIndex | WIDE_FLAG;
        }

        // Lp
        if (lp != null) {

            patternFlagIndex = patternFlagIndex | LP_FLAG;
        }

        // oem
        if (oem != null) {

            patternFlagIndex = patternFlagIndex | OEM_FLAG;
        }

        // Branches are chosen by equality, not by bit tests. A condition with destination and wide
        // takes only the DEST_FLAG | WIDE_FLAG branch, never the destination-only branch. Example:
        // destination and pnp_name present give 0x1 | 0x10 = 0x11, which selects the dest/pnp
        // branch. An empty map gives 0 and selects no branch.
        if ((patternFlagIndex & PATTERN_MASK) == DEST_FLAG) {

            // The destination text is parsed as a decimal int and compared with the DEST_* code
            // held in MachineConfigInfo. Integer.parseInt accepts no surrounding whitespace, so
            // the XML value must be written without it.
            if (machineConfigInfo.getDestination() == Integer.parseInt(dest)) {

                ApkUpdateUtils.putInfoLog("hit dest");
                ret = true;
            }
        } else if ((patternFlagIndex & PATTERN_MASK) == PNP_FLAG) {

            // The comparison is exact and case-sensitive, including any whitespace kept from the
            // XML text.
            if (machineConfigInfo.getPnpName().equals(pnpName)) {

                ApkUpdateUtils.putInfoLog("hit pnp");
                ret = true;
            }
        } else if ((patternFlagIndex & PATTERN_MASK) == SMART_FLAG) {

            // Boolean.parseBoolean yields true only for "true" in any letter case. Any other text,
            // such as "1" or "yes", reads as false and so matches a machine without the flag.
            if (machineConfigInfo.hasSmartApp() == Boolean.parseBoolean(smartApp)) {

                ApkUpdateUtils.putInfoLog("hit smart");
                ret = true;
            }
        } else if ((patternFlagIndex & PATTERN_MASK) == WIDE_FLAG) {

            if (machineConfigInfo.isWide() == Boolean.parseBoolean(wide)) {

                ApkUpdateUtils.putInfoLog("hit wide");
                ret = true;
            }
        } else if ((patternFlagIndex & PATTERN_MASK) == LP_FLAG) {

            // The lp tag is a boolean mapped onto the type codes: "true" selects TYPE_LP (1) and
            // anything else selects TYPE_MFP (0). The result is then compared with getType().
            int type = 0;
            if (Boolean.parseBoolean(lp)) {

                type = TYPE_LP;
            } else {

                type = TYPE_MFP;
            }

            // Example: lp "true" on a machine of type TYPE_MFP compares 1 with 0, so there is no
            // hit. lp has a branch only on its own; any pattern that combines LP_FLAG with another
            // flag selects no branch and never matches.
            if (machineConfigInfo.getType() == type) {

                ApkUpdateUtils.putInfoLog("hit lp");
                ret = true;
            }
        } else if ((patternFlagIndex & PATTERN_MASK) == OEM_FLAG) {

            if (machineConfigInfo.isOem() == Boolean.parseBoolean(oem)) {

                ApkUpdateUtils.putInfoLog("hit oem");
                ret = true;
            }
        } else if ((patternFlagIndex & PATTERN_MASK) == (DEST_FLAG | PNP_FLAG)) {

            // From here each branch requires every listed tag to match (logical AND), and each tag
            // value is compared just as in the single-tag branches. Every two-tag combination of
            // destination, pnp, smart, wide and oem has its own branch.
            if (machineConfigInfo.getDestination() == Integer.parseInt(dest)
                    && machineConfigInfo.getPnpName().equals(pnpName)) {

                ApkUpdateUtils.putInfoLog("hit dest/pnp");
                ret = true;
            }
        } else if ((patternFlagIndex & PATTERN_MASK) == (DEST_FLAG | SMART_FLAG)) {

            if (machineConfigInfo.getDestination() == Integer.parseInt(dest)
                    && machineConfigInfo.hasSmartApp() == Boolean.parseBoolean(smartApp)) {

                ApkUpdateUtils.putInfoLog("hit dest/smart");
                ret = true;
            }
        } else if ((patternFlagIndex & PATTERN_MASK) == (DEST_FLAG | WIDE_FLAG)) {

            if (machineConfigInfo.getDestination() == Integer.parseInt(dest)
                    && machineConfigInfo.isWide() == Boolean.parseBoolean(wide)) {

                ApkUpdateUtils.putInfoLog("hit dest/wide");
                ret = true;
            }
        } else if ((patternFlagIndex & PATTERN_MASK) == (PNP_FLAG | SMART_FLAG)) {

            if (machineConfigInfo.getPnpName().equals(pnpName) && machineConfigInfo.hasSmartApp()
                    == Boolean.parseBoolean(smartApp)) {

                ApkUpdateUtils.putInfoLog("hit pnp/smart");
                ret = true;
            }
        } else if ((patternFlagIndex & PATTERN_MASK) == (PNP_FLAG | WIDE_FLAG)) {

            if (machineConfigInfo.getPnpName().equals(pnpName)
                    && machineConfigInfo.isWide() == Boolean.parseBoolean(wide)) {

                ApkUpdateUtils.putInfoLog("hit pnp/wide");
                ret = true;
            }
        } else if ((patternFlagIndex & PATTERN_MASK) == (SMART_FLAG | WIDE_FLAG)) {

            if (machineConfigInfo.hasSmartApp() == Boolean.parseBoolean(smartApp) && machineConfigInfo
                    .isWide() == Boolean.parseBoolean(wide)) {

                ApkUpdateUtils.putInfoLog("hit smart/wide");
                ret = true;
            }
        } else if ((patternFlagIndex & PATTERN_MASK) == (DEST_FLAG | OEM_FLAG)) {

            if (machineConfigInfo.getDestination() == Integer.parseInt(dest) && machineConfigInfo
                    .isOem() == Boolean.parseBoolean(oem)) {

                ApkUpdateUtils.putInfoLog("hit dest/oem");
                ret = true;
            }
        } else if ((patternFlagIndex & PATTERN_MASK) == (PNP_FLAG | OEM_FLAG)) {

            if (machineConfigInfo.getPnpName().equals(pnpName) && machineConfigInfo
                    .isOem() == Boolean.parseBoolean(oem)) {

                ApkUpdateUtils.putInfoLog("hit dest/oem");
                ret = true;
            }
        } else if ((patternFlagIndex & PATTERN_MASK) == (WIDE_FLAG | OEM_FLAG)) {

            if (machineConfigInfo.isWide() == Boolean.parseBoolean(wide) && machineConfigInfo.isOem()
                    == Boolean.parseBoolean(oem)) {

                ApkUpdateUtils.putInfoLog("hit dest/oem");
                ret = true;
            }
        } else if ((patternFlagIndex & PATTERN_MASK) == (SMART_FLAG | OEM_FLAG)) {

            if (machineConfigInfo.hasSmartApp() == Boolean.parseBoolean(smartApp)
                    && machineConfigInfo.isOem() == Boolean.parseBoolean(oem)) {

                ApkUpdateUtils.putInfoLog("hit dest/oem");
                ret = true;
            }
        } else if ((patternFlagIndex & PATTERN_MASK) == (DEST_FLAG | PNP_FLAG | SMART_FLAG)) {

            // The three-tag branches cover each choice of three from destination, pnp, smart, wide
            // and oem; none of them include lp.
            if (machineConfigInfo.getDestination() == Integer.parseInt(dest)
                    && machineConfigInfo.getPnpName().equals(pnpName)
                    && machineConfigInfo.hasSmartApp() == Boolean.parseBoolean(smartApp)) {

                ApkUpdateUtils.putInfoLog("hit dest/pnp/smart");
                ret = true;
            }
        } else if ((patternFlagIndex & PATTERN_MASK) == (DEST_FLAG | PNP_FLAG | WIDE_FLAG)) {

            if (machineConfigInfo.getDestination() == Integer.parseInt(dest)
                    && machineConfigInfo.getPnpName().equals(pnpName)
                    && machineConfigInfo.isWide() == Boolean.parseBoolean(wide)) {

                ApkUpdateUtils.putInfoLog("hit dest/pnp/wide");
                ret = true;
            }
        } else if ((patternFlagIndex & PATTERN_MASK) == (DEST_FLAG | SMART_FLAG | WIDE_FLAG)) {

            if (machineConfigInfo.getDestination() == Integer.parseInt(dest)
                    && machineConfigInfo.hasSmartApp() == Boolean.parseBoolean(smartApp)
                    && machineConfigInfo.isWide() == Boolean.parseBoolean(wide)) {

                ApkUpdateUtils.putInfoLog("hit dest/smart/wide");
                ret = true;
            }
        } else if ((patternFlagIndex & PATTERN_MASK) == (PNP_FLAG | SMART_FLAG | WIDE_FLAG)) {

            if (machineConfigInfo.getPnpName().equals(pnpName)
                    && machineConfigInfo.hasSmartApp() == Boolean.parseBoolean(smartApp)
                    && machineConfigInfo.isWide() == Boolean.parseBoolean(wide)) {

                ApkUpdateUtils.putInfoLog("hit pnp/sart/wide");
                ret = true;
            }
        } else if ((patternFlagIndex & PATTERN_MASK) == (DEST_FLAG | PNP_FLAG | OEM_FLAG)) {

            if (machineConfigInfo.getDestination() == Integer.parseInt(dest)
                    && machineConfigInfo.getPnpName().equals(pnpName)
                    && machineConfigInfo.isOem() == Boolean.parseBoolean(oem)) {

                ApkUpdateUtils.putInfoLog("hit dest/pnp/oem");
                ret = true;
            }
        } else if ((patternFlagIndex & PATTERN_MASK) == (DEST_FLAG | SMART_FLAG | OEM_FLAG)) {

            if (machineConfigInfo.getDestination() == Integer.parseInt(dest)
                    && machineConfigInfo.hasSmartApp() == Boolean.parseBoolean(smartApp)
                    && machineConfigInfo.isOem() == Boolean.parseBoolean(oem)) {

                ApkUpdateUtils.putInfoLog("hit dest/smart/oem");
                ret = true;
            }
        } else if ((patternFlagIndex & PATTERN_MASK) == (DEST_FLAG | WIDE_FLAG | OEM_FLAG)) {

            if (machineConfigInfo.getDestination() == Integer.parseInt(dest)
                    && machineConfigInfo.isWide() == Boolean.parseBoolean(wide)
                    && machineConfigInfo.isOem() == Boolean.parseBoolean(oem)) {

                ApkUpdateUtils.putInfoLog("hit dest/wide/oem");
                ret = true;
            }
        } else if ((patternFlagIndex & PATTERN_MASK) == (PNP_FLAG | SMART_FLAG | OEM_FLAG)) {

            if (machineConfigInfo.getPnpName().equals(pnpName)
                    && machineConfigInfo.hasSmartApp() == Boolean.parseBoolean(smartApp)
                    && machineConfigInfo.isOem() == Boolean.parseBoolean(oem)) {

                ApkUpdateUtils.putInfoLog("hit pnp/smart/oem");
                ret = true;
            }
        } else if ((patternFlagIndex & PATTERN_MASK) == (PNP_FLAG | WIDE_FLAG | OEM_FLAG)) {

            if (machineConfigInfo.getPnpName().equals(pnpName)
                    && machineConfigInfo.isWide() == Boolean.parseBoolean(wide)
                    && machineConfigInfo.isOem() == Boolean.parseBoolean(oem)) {

                ApkUpdateUtils.putInfoLog("hit pnp/wide/oem");
                ret = true;
            }
        } else if ((patternFlagIndex & PATTERN_MASK) == (SMART_FLAG | WIDE_FLAG | OEM_FLAG)) {

            if (machineConfigInfo.hasSmartApp() == Boolean.parseBoolean(smartApp)
                    && machineConfigInfo.isWide() == Boolean.parseBoolean(wide)
                    && machineConfigInfo.isOem() == Boolean.parseBoolean(oem)) {

                ApkUpdateUtils.putInfoLog("hit smart/wide/oem");
                ret = true;
            }
        } else if ((patternFlagIndex & PATTERN_MASK) == (DEST_FLAG | PNP_FLAG | SMART_FLAG | WIDE_FLAG)) {

            // The four-tag branches cover the five choices of four non-lp tags. && short-circuits,
            // so later tags are not parsed once an earlier comparison fails.
            if (machineConfigInfo.getDestination() == Integer.parseInt(dest)
                    && machineConfigInfo.getPnpName().equals(pnpName)
                    && machineConfigInfo.hasSmartApp() == Boolean.parseBoolean(smartApp)
                    && machineConfigInfo.isWide() == Boolean.parseBoolean(wide)) {

                ApkUpdateUtils.putInfoLog("hit dest/pnp/smart/wide");
                ret = true;
            }
        } else if ((patternFlagIndex & PATTERN_MASK) == (DEST_FLAG | PNP_FLAG | SMART_FLAG | OEM_FLAG)) {

            if (machineConfigInfo.getDestination() == Integer.parseInt(dest)
                    && machineConfigInfo.getPnpName().equals(pnpName)
                    && machineConfigInfo.hasSmartApp() == Boolean.parseBoolean(smartApp)
                    && machineConfigInfo.isOem() == Boolean.parseBoolean(oem)) {

                ApkUpdateUtils.putInfoLog("hit dest/pnp/smart/oem");
                ret = true;
            }
        } else if ((patternFlagIndex & PATTERN_MASK) == (DEST_FLAG | PNP_FLAG | WIDE_FLAG | OEM_FLAG)) {

            if (machineConfigInfo.getDestination() == Integer.parseInt(dest)
                    && machineConfigInfo.getPnpName().equals(pnpName)
                    && machineConfigInfo.isWide() == Boolean.parseBoolean(wide)
                    && machineConfigInfo.isOem() == Boolean.parseBoolean(oem)) {

                ApkUpdateUtils.putInfoLog("hit dest/pnp/wide/oem");
                ret = true;
            }
        } else if ((patternFlagIndex & PATTERN_MASK) == (DEST_FLAG | SMART_FLAG | WIDE_FLAG | OEM_FLAG)) {

            if (machineConfigInfo.getDestination() == Integer.parseInt(dest)
                    && machineConfigInfo.hasSmartApp() == Boolean.parseBoolean(smartApp)
                    && machineConfigInfo.isWide() == Boolean.parseBoolean(wide)
                    && machineConfigInfo.isOem() == Boolean.parseBoolean(oem)) {

                ApkUpdateUtils.putInfoLog("hit dest/smart/wide/oem");
                ret = true;
            }
        } else if ((patternFlagIndex & PATTERN_MASK) == (PNP_FLAG | SMART_FLAG | WIDE_FLAG | OEM_FLAG)) {

            if (machineConfigInfo.getPnpName().equals(pnpName)
                    && machineConfigInfo.hasSmartApp() == Boolean.parseBoolean(smartApp)
                    && machineConfigInfo.isWide() == Boolean.parseBoolean(wide)
                    && machineConfigInfo.isOem() == Boolean.parseBoolean(oem)) {

                ApkUpdateUtils.putInfoLog("hit pnp/smart/wide/oem");
                ret = true;
            }
        } else if ((patternFlagIndex & PATTERN_MASK)
                == (DEST_FLAG | PNP_FLAG | SMART_FLAG | WIDE_FLAG | OEM_FLAG)) {

            // dest, pnp, smart, wide and oem.
            if (machineConfigInfo.getDestination() == Integer.parseInt(dest)
                    && machineConfigInfo.getPnpName().equals(pnpName)
                    && machineConfigInfo.hasSmartApp() == Boolean.parseBoolean(smartApp)
                    && machineConfigInfo.isWide() == Boolean.parseBoolean(wide)
                    && machineConfigInfo.isOem() == Boolean.parseBoolean(oem)) {

                ApkUpdateUtils.putInfoLog("hit dest/pnp/smart/wide/oem");
                ret = true;
            }
        }

        // False both when the selected branch's values differ and when no branch fits the presence
        // pattern.
        return ret;
    }

    /**
     * Read the uninstall application information from the xml file.
     *
     * @param file xml file
     * @return The application uninstall application information
     * @exception ParserConfigurationException parse xml
     * @exception SAXException sax
     * @exception IOException io
     */
    private static List<UninstallApplicationInfo> readUninstallApplicationXml(
            File file) throws ParserConfigurationException, SAXException,
            IOException {

        // Read uninstall file.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // A default DocumentBuilderFactory is used, so the parser is not namespace-aware and
        // elements are matched by their full tag text.
        DocumentBuilder db = dbf.newDocumentBuilder();
        // Parse errors raise SAXException and read errors raise IOException; both propagate to
        // getUninstallApplicationInfoList, which logs them and returns null.
        Document doc = db.parse(file);
        Element root = doc.getDocumentElement();
        // getElementsByTagName searches all descendants of the root in document order, so
        // Application elements are found at any depth, not only as direct children.
        NodeList rootList = root.getElementsByTagName(TAG_APPLICATION);

        NodeList childNodeList;
        UninstallApplicationInfo uninstallApplicationInfo;
        String uninstallpackageName;
        Node node;
        List<UninstallCondition> uninstallConditionList;
        List<UninstallApplicationInfo> uninstallApplicationInfoList = new ArrayList<UninstallApplicationInfo>();

        // Application node.
        for (int i = 0; i < rootList.getLength(); i++) {

            childNodeList = rootList.item(i).getChildNodes();
            uninstallApplicationInfo = new UninstallApplicationInfo();
            // Fresh objects are made for each Application element. A missing packageName leaves
            // the name as an empty string rather than null, and the entry is still added.
            uninstallpackageName = "";
            uninstallConditionList = new ArrayList<UninstallCondition>();

            // Inside application node.
            for (int j = 0; j < childNodeList.getLength(); j++) {

                // Only direct children are inspected here; packageName or uninstall-Condition
                // elements nested deeper are ignored.
                node = childNodeList.item(j);

                if (node instanceof Element
                        && ((Element)node).getTagName().equals(
                                TAG_PACKAGE_NAME)) {

                    // When several packageName children exist, the last one wins. getTextContent
                    // returns the text untrimmed, so whitespace around the name becomes part of
                    // it.
                    uninstallpackageName = ((Element)node).getTextContent();
                }
                if (node instanceof Element && ((Element)node).getTagName().
                        equals(TAG_UNINSTALL_CONDITION)) {
                    // Inside TAG_UNINSTALL_CONDITION.

                    UninstallCondition uninstallCondition = new UninstallCondition();

                    String exceptFlag;
                    // An absent except attribute is treated as "false". A present one is parsed
                    // with Boolean.parseBoolean, so only "true" in any letter case makes this an
                    // except condition.
                    Attr attr = ((Element)node).getAttributeNode(ATTRIBUTE_EXCEPT);
                    if (attr == null) {
                        exceptFlag = Boolean.toString(false);
                    } else {
                        exceptFlag = attr.getNodeValue();
                    }
                    uninstallCondition.setExcept(Boolean.parseBoolean(exceptFlag));

                    // TAG_UNINSTALL_CONDITION.
                    NodeList conditionNodeList = ((Element)node).getChildNodes();

                    // A new map is made per condition element. getNodeName is also called on text
                    // and comment children, whose names ("#text", "#comment") match no tag and are
                    // skipped.
                    HashMap<String, String> conditionMap = new HashMap<String, String>();
                    for (int k = 0; k < conditionNodeList.getLength(); k++) {
                        String nodeName = conditionNodeList.item(k).getNodeName();
                        // A tag repeated inside one condition overwrites the earlier value, so the
                        // last occurrence is the one matched.
                        if (nodeName.equals(TAG_DESTINATION)) {
                            conditionMap.put(TAG_DESTINATION, conditionNodeList.item(k).getTextContent());
                        }
                        if (nodeName.equals(TAG_PNP_NAME)) {
                            conditionMap.put(TAG_PNP_NAME, conditionNodeList.item(k).getTextContent());
                        }
                        if (nodeName.equals(TAG_SMART_APP)) {
                            conditionMap.put(TAG_SMART_APP, conditionNodeList.item(k).getTextContent());
                        }
                        if (nodeName.equals(TAG_WIDE)) {
                            conditionMap.put(TAG_WIDE, conditionNodeList.item(k).getTextContent());
                        }
                        if (nodeName.equals(TAG_LP)) {
                            conditionMap.put(TAG_LP, conditionNodeList.item(k).getTextContent());
                        }
                        if (nodeName.equals(TAG_OEM)) {
                            conditionMap.put(TAG_OEM, conditionNodeList.item(k).getTextContent());
                        }
                    }
                    uninstallCondition.setConditionMap(conditionMap);
                    // Each uninstall-Condition element adds one entry, even one with no recognized
                    // child tags. Its empty map never matches, so as a non-except condition it
                    // never removes the package. As an except condition it counts toward the
                    // except rule without ever blocking removal.
                    uninstallConditionList.add(uninstallCondition);
                }
            }

            uninstallApplicationInfo.setPackageName(uninstallpackageName);
            uninstallApplicationInfo.setUninstallConditionList(uninstallConditionList);
            // Entries are appended in document order, and duplicate package names are kept as
            // separate entries.
            uninstallApplicationInfoList.add(uninstallApplicationInfo);

        }

        return uninstallApplicationInfoList;
    }

    /**
     * get hasSmartApp. Confirm smart app flag.
     * @param spdata default application configuration
     * @return smart app existence
     */
    public static boolean getHasSmartApp(String spdata) {

        // spdata is a decimal integer whose low bits are flags, and bit 0x01 (MASK_SMART_APP) set
        // makes this true. Example: "3" is binary 11, so this returns true, and so does getIsWide.
        boolean ret          = false;
        boolean isSmartApp   = false;

        // null returns the default false without logging. Text that Integer.parseInt rejects, such
        // as a value with whitespace or outside the int range, is logged and also returns false.
        // Negative numbers parse too: "-1" has every bit set and turns all these flags on.
        if (spdata != null) {

            try {
                int datanum = Integer.parseInt(spdata);

                if ((datanum & MASK_SMART_APP) == MASK_SMART_APP) {

                    isSmartApp = true;
                } else {

                    isSmartApp = false;
                }
            } catch (NumberFormatException e) {
                isSmartApp = false;
                Log.e(TAG, "spdata [" + spdata + "] is incorrect.", e);
            }
        }

        ret = isSmartApp;

        return ret;
    }

    /**
     * get isWide. Confirm wide flag.
     * @param spdata default application configuration
     * @return wide
     */
    public static boolean getIsWide(String spdata) {

        // Same decoding as getHasSmartApp but using bit 0x02: "2" or "3" give true and "1" gives
        // false.
        boolean ret          = false;
        boolean isWide   = false;

        if (spdata != null) {

            try {
                int datanum = Integer.parseInt(spdata);

                if ((datanum & MASK_WIDE) == MASK_WIDE) {

                    isWide = true;
                } else {

                    isWide = false;
                }
            } catch (NumberFormatException e) {
                isWide = false;
                Log.e(TAG, "spdata [" + spdata + "] is incorrect.", e);
            }
        }

        ret = isWide;

        return ret;
    }

    /**
     * Application & Support App Site Permit. Confirm flag.
     * @param spdata default application configuration
     * @return Application & Support App Site Permit
     */
    public static boolean getIsSupportAppSite(String spdata) {

        // Unlike the other decoders, this flag is inverted and defaults to true: bit 0x04 set
        // means not permitted. Example: "4" returns false, "3" returns true, and null or
        // unparsable text returns true.
        boolean ret                = true;
        boolean isSupportAppSite   = true;

        if (spdata != null) {

            try {
                int datanum = Integer.parseInt(spdata);

                // A set flag means not permitted.
                if ((datanum & MASK_SUPPORT_APP_SITE) == MASK_SUPPORT_APP_SITE) {

                    isSupportAppSite = false;
                } else {

                    isSupportAppSite = true;
                }
            } catch (NumberFormatException e) {
                isSupportAppSite = true;
                Log.e(TAG, "spdata [" + spdata + "] is incorrect.", e);
            }
        }

        ret = isSupportAppSite;

        return ret;
    }

    /**
     * get isOem. Confirm oem flag.
     * @param spdata default application configuration
     * @return oem
     */
    public static boolean getIsOem(String spdata) {

        // Uses bit 0x08: "8" or "12" give true and "4" gives false; null or unparsable text gives
        // false.
        boolean ret    = false;
        boolean isOem  = false;

        if (spdata != null) {

            try {
                int datanum = Integer.parseInt(spdata);

                if ((datanum & MASK_OEM) == MASK_OEM) {

                    isOem = true;
                } else {

                    isOem = false;
                }
            } catch (NumberFormatException e) {
                isOem = false;
                Log.e(TAG, "spdata [" + spdata + "] is incorrect.", e);
            }
        }

        ret = isOem;

        return ret;
    }

    /**
     * get isCamelPreInstall. Confirm Camel pre-install flag.
     * @param spdata default application configuration
     * @return Camel pre-install
     */
    public static boolean getIsCamelPreInstall(String spdata) {

        // Uses bit 0x10 (decimal 16): "16" gives true and "15" gives false. When the result is
        // stored with setIsCamelPreInstall, isCamelUninstall reads it to decide whether the two
        // remote packages are added.
        boolean ret    = false;
        boolean isCamelPreInstall = false;

        if (spdata != null) {

            try {
                int datanum = Integer.parseInt(spdata);

                if ((datanum & MASK_CAMEL) == MASK_CAMEL) {

                    isCamelPreInstall = true;
                } else {

                    isCamelPreInstall = false;
                }
            } catch (NumberFormatException e) {
                isCamelPreInstall = false;
                Log.e(TAG, "spdata [" + spdata + "] is incorrect.", e);
            }
        }

        ret = isCamelPreInstall;

        return ret;
    }

    /**
     * Read the record file of the default application configuration.
     * @return content of the record file, or empty string on failure
     */
    public static String readSpDataRecord() {

        // The record path is fixed. A missing file raises FileNotFoundException, which is an
        // IOException, so the method returns an empty string instead of failing.
        File spdataRecordFile = new File(SPDATA_RECORD_PATH);
        String spdataRecord = "";
        BufferedReader br= null;
        StringBuffer sb = new StringBuffer();

        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(
                    spdataRecordFile)));

            // Lines are joined with their line breaks removed, so a file holding "1" and "2" on
            // separate lines returns "12". A multi-line record therefore decodes as one
            // concatenated number.
            String str = br.readLine();
            while (str != null) {
                sb.append(str);
                str = br.readLine();
            }
            spdataRecord = sb.toString();
        } catch (IOException e) {

            spdataRecord = "";
        } finally {

            // br is null when the file could not be opened, so there is nothing to close. A close
            // failure is only logged and does not change the returned text.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    Log.e(TAG, "<IOException>", e);
                }
            }
        }
        return spdataRecord;

    }

    /**
     * Creation of the record file of the default application configuration.
     * @param spdata default application configuration
     * @return result of file creation
     */
    public static boolean writeSpDataRecord(String spdata) {

        // The file is created or overwritten in full at the fixed path. If the open fails, for
        // example because the parent directory is missing, an IOException is logged and the method
        // returns false.
        boolean result = false;
        File spdataRecordFile = new File(SPDATA_RECORD_PATH);
        BufferedWriter bw = null;

        try {
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(spdataRecordFile)));

            // The text goes into the writer's buffer and reaches the file only when close flushes
            // it in the finally block. That is why a close failure also sets result to false.
            bw.write(spdata);

            result = true;

        } catch (IOException e) {

            Log.e(TAG, "<IOException>", e);
            result = false;
        } finally {

            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    Log.e(TAG, "<IOException>", e);
                    result = false;
                }
            }
        }

        // True only when both the write and the close succeeded; readSpDataRecord can read the
        // same string back, minus any line breaks.
        return result;
    }
}
