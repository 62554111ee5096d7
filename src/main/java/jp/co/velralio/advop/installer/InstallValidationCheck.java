/*
 * Decides whether a firmware package or an application may be installed on this machine by
 * comparing its target machine model (type, generation, destination) with the machine's own model,
 * which is kept in a master XML file. getMachineModelInfo reads the master model lazily and caches
 * it in mMachineModelInfo until updateMasterFile or setMachineModelInfo replaces it. When the
 * master file is missing, it is first restored from a recovery copy. Target models come from a
 * plain XML file, an entry inside a zip archive, or an application's manifest meta-data, and then
 * go through shared per-field checks. When the target or master model cannot be obtained at all,
 * the checks return true. A single shared instance is used, and the validity checks and cache
 * access are synchronized on it.
 */
package jp.co.velralio.advop.installer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jp.co.velralio.advop.serverinstallui.util.FileIOUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class InstallValidationCheck {

    /**
     * Cached master-file model. Null means it has not been loaded yet, so the next
     * getMachineModelInfo call reads the file again.
     */
    private MachineModelInfo mMachineModelInfo = null;
    
    /**
     * Master file location. fetchMachineModelInfoFromMasterFile reads it and updateMasterFile
     * rewrites it.
     */
    public static final String MACHINE_MODEL_INFO_PATH =
            "/ricoh/installer/MachineModelInfo.xml";

    /**
     * recoveryMasterFile copies this file over the master path when the master file is missing.
     */
    private static final String MACHINE_MODEL_INFO_RECOVERY_PATH =
            "/system/etc/ricoh/installer/" + "MachineModelInfoRecovery.xml";

    /**
     * Manifest meta-data key whose string value lists the allowed machine types, in the syntax
     * that isValidMachineType parses.
     */
    private static final String META_DATA_KEY_TARGET_MACHINE_TYPE =
            "jp.co.velralio.installer.metaData.targetMachineType";

    /**
     * Manifest meta-data key for target generations. It is read as an int first and otherwise as a
     * string, such as a list or a range.
     */
    private static final String META_DATA_KEY_TARGET_MACHINE_GENERATION =
            "jp.co.velralio.installer.metaData.targetMachineGeneration";

    /**
     * Passing -1 for any argument of updateMasterFile keeps the current value. A negative type
     * converts to an empty string, a generation of zero or less is ignored, and -1 matches no
     * destination case.
     */
    public static final int VALUE_NO_NEED_MASTER_FILE_UPDATE = -1;
    /**
     * convertDestination maps this code to unknown, a master destination that isValidDestination
     * accepts against any non-null target.
     */
    public static final int DESTINATION_UNKNOWN = 99;

    /**
     * Type names written to and compared against the machine-type element. convertMachineType maps
     * codes 1 to 3 to these.
     */
    private static final String MACHINE_TYPE_STR_OFFICE = "Office";
    private static final String MACHINE_TYPE_STR_WF = "WF";
    private static final String MACHINE_TYPE_STR_PP = "PP";

    private static final int MACHINE_TYPE_OFFICE = 1;
    private static final int MACHINE_TYPE_WF = 2;
    private static final int MACHINE_TYPE_PP = 3;

    /**
     * Destination strings stored in the master file: China maps to cn and every other known region
     * maps to gen.
     */
    private static final String DESTINATION_STR_CH = "cn";
    private static final String DESTINATION_STR_GEN = "gen";
    private static final String DESTINATION_STR_UNKNOWN = "unknown";

    /**
     * Numeric destination codes taken by convertDestination. The DOM code is also compared with
     * mCurrentControllerDestination.
     */
    private static final int DESTINATION_DOM = 0;
    private static final int DESTINATION_NA = 1;
    private static final int DESTINATION_EU = 2;
    private static final int DESTINATION_CHINA = 3;
    private static final int DESTINATION_TAIWAN = 4;
    private static final int DESTINATION_ASIA = 5;
    private static final int DESTINATION_KOREA = 6;

    /**
     * A well-formed range item such as 3-5 splits into exactly two parts, lower bound first.
     */
    private static final int NUMBER_RANGE_LIST_SIZE = 2;
    private static final int NUMBER_RANGE_LIST_LOWER_INDEX = 0;
    private static final int NUMBER_RANGE_LIST_UPPER_INDEX = 1;

    /**
     * Destination code of the controller, set through setCurrentControllerDestnation. It stays 0,
     * the DOM code, until set, so the DOM-style error message is chosen by default.
     */
    private int mCurrentControllerDestination;

    private static final String TAG = "Inst:ValidChk";

    /**
     * Eager singleton. getMachineModelInfo also reaches the cache through it, and that is the same
     * object as this.
     */
    private static final InstallValidationCheck INSTANCE = new InstallValidationCheck();
    public static InstallValidationCheck getInstance() {
        return INSTANCE;
    }

    private InstallValidationCheck() {
    }

    /**
     * Validates a firmware whose model is a plain XML file. A null or non-existent path is let
     * through as valid. Example: a path to an absent file logs an error and returns true without
     * reading the master file.
     */
    public synchronized boolean isValidFirmware(String targetMachineModelInfoPath) {

        if (targetMachineModelInfoPath == null || (!new File(targetMachineModelInfoPath).exists())) {
            Log.e(TAG, "isValidFirmware: targetPath is null");
            return true;
        }

        MachineModelInfo targetInfo = getTargetMachineModelInfo(targetMachineModelInfoPath);
        return isValidFirmware(targetInfo);

    }

    /**
     * Validates firmware packaged as a zip, reading the model from the first entry whose name
     * contains machineModelInfoName. A missing archive, an unmatched entry or a parse failure
     * yields null and therefore true.
     */
    public synchronized boolean isValidFirmware(String targetPath, String machineModelInfoName) {

        MachineModelInfo targetInfo = getTargetMachineModelInfo(targetPath,machineModelInfoName);

        if (targetInfo == null) {
            Log.w(TAG, "archive file not found: " + machineModelInfoName);
            return true;
        }

        return isValidFirmware(targetInfo);
    }

    /**
     * Shared firmware check: type, generation and destination must all pass. They are evaluated in
     * that order with short-circuiting, so a failed type check skips the later checks and their
     * logging. No target or no master model means true.
     */
    private boolean isValidFirmware(MachineModelInfo targetInfo) {
        boolean ret = true;

        if (targetInfo == null) {
            Log.e(TAG, "targetInfo is null");
            return true;
        }

        MachineModelInfo currentInfo = getMachineModelInfo();
        if (currentInfo == null) {
            Log.e(TAG, "master file and recovery file not found");
            return true;
        }

        ret = ret && isValidMachineType(currentInfo.type, targetInfo.type);
        ret = ret && isValidGeneration(currentInfo.generation, targetInfo.generation);
        ret = ret && isValidDestination(currentInfo.destination, targetInfo.destination);

        Log.i(TAG, "isValidFw current: " + currentInfo + " target: " + targetInfo + " ret:"
                + ret);

        return ret;
    }

    /**
     * Applications are checked on type and generation only, because their meta-data carries no
     * destination. A null package, no master model or no meta-data bundle all return true.
     */
    public synchronized boolean isValidApplication(PackageInfo packageInfo) {
        boolean ret = true;

        if (packageInfo == null) {
            Log.e(TAG, "isValidApplication: packageInfo is null");
            return true;
        }

        MachineModelInfo currentInfo = getMachineModelInfo();
        if (currentInfo == null) {
            Log.e(TAG, "master file not found");
            return true;
        }

        MachineModelInfo targetInfo = getTargetMachineModelInfo(packageInfo);
        if (targetInfo == null) {
            Log.i(TAG, "target info not found");
            return true;
        }

        ret = ret && isValidMachineType(currentInfo.type, targetInfo.type);
        ret = ret && isValidGeneration(currentInfo.generation, targetInfo.generation);

        Log.i(TAG, "isValidApp current: " + currentInfo + " target: " + targetInfo + " ret:"
                + ret);

        return ret;
    }

    /**
     * Rewrites the master file, keeping the current field for any argument that converts to
     * nothing. Example: (-1, 0, 3) keeps type and generation and sets destination to cn. It needs
     * an existing master model, which getMachineModelInfo may first restore from the recovery
     * copy.
     */
    synchronized void updateMasterFile(int machineType, int generation, int destination) {

        Log.i(TAG, "update master type:" + machineType + " gen:" + generation + " des:" + destination);

        MachineModelInfo currentInfo = getMachineModelInfo();
        if (currentInfo == null) {
            Log.e(TAG, "updateMasterFile failed: file not found");
            return;
        }

        String machineTypeStr = convertMachineType(machineType);
        String destinationStr = convertDestination(destination);

        // An empty conversion means no change is requested. An unlisted non-negative type code
        // such as 7 is stored as the text 7.
        machineTypeStr = TextUtils.isEmpty(machineTypeStr) ? currentInfo.type : machineTypeStr;
        String generationStr = (generation <= 0) ? currentInfo.generation : String
                .valueOf(generation);
        destinationStr = TextUtils.isEmpty(destinationStr) ? currentInfo.destination : destinationStr;

        MachineModelInfo info =
                new MachineModelInfo(machineTypeStr, generationStr, destinationStr);
        // createMachineModelXml logs and swallows write errors, so the cache below is replaced
        // whether or not the file was written.
        createMachineModelXml(MACHINE_MODEL_INFO_PATH,
                info);
        mMachineModelInfo = info;
    }

    /**
     * Reads the master file directly instead of the cache, so it sees the file even after
     * setMachineModelInfo. Returns true when the file cannot be restored or read, or when the
     * destination is cn or gen. Unknown or any other value yields false.
     */
    synchronized boolean isDestinationDefined() {
        boolean ret = true;
        MachineModelInfo info = fetchMachineModelInfoFromMasterFile();

        if (info == null) {
            Log.e(TAG, "isDestinationDefined true: master file not found");
            return true;
        }

        String destination = info.destination;

        if (!DESTINATION_STR_CH.equals(destination)
                && !DESTINATION_STR_GEN.equals(destination)) {
            ret = false;
        }

        return ret;
    }

    /**
     * Builds a target model from manifest meta-data with a null destination, and returns null when
     * there is no meta-data bundle. A missing type or generation key leaves that field null, which
     * the checks treat as no restriction.
     */
    private MachineModelInfo getTargetMachineModelInfo(PackageInfo packageInfo) {
        MachineModelInfo info = null;

        Bundle metaData = packageInfo.applicationInfo.metaData;
        if (metaData != null) {
            String type = metaData.getString(META_DATA_KEY_TARGET_MACHINE_TYPE);
            // getInt yields the -1 default when the key is absent or holds a non-integer, so
            // textual values such as 3-5 fall through to getString.
            int generationInt = metaData.getInt(META_DATA_KEY_TARGET_MACHINE_GENERATION, -1);
            String generation;
            if(generationInt == -1) {
                generation = metaData.getString(META_DATA_KEY_TARGET_MACHINE_GENERATION);
            } else {
                generation = String.valueOf(generationInt);
            }
            Log.d(TAG, "getTargetMachineModelInfo: type=" + type + ", generation=" + generation);
            info =
                    new MachineModelInfo(type, generation, null);
        }

        return info;
    }

    /**
     * Parses a standalone model XML file. Returns null if the file is absent or reading or parsing
     * fails; errors are only logged.
     */
    private MachineModelInfo getTargetMachineModelInfo(String targetPath) {
        File packageInfo = new File(targetPath);
        MachineModelInfo info = null;

        if (packageInfo.exists()) {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(packageInfo));
                info = parseMachineModelXML(br);
            } catch (FileNotFoundException e) {
                Log.e(TAG, "parseXML FileNotFound: " + e.getMessage());
            } catch (XmlPullParserException e) {
                Log.e(TAG, "parseXML XmlPullParserException: " + e.getMessage());
            } catch (IOException e) {
                Log.e(TAG, "parseXML IOException: " + e.getMessage());
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        return info;
    }

    /**
     * Scans the archive entries in order and parses only the first whose name contains entryName
     * anywhere, so a directory prefix in the entry name still matches. Returns null when nothing
     * matches or the archive cannot be opened or parsed.
     */
    private MachineModelInfo getTargetMachineModelInfo(String fullFileName, String entryName) {
        
        BufferedReader br = null;
        MachineModelInfo info = null;
        ZipFile fwObj = null;

        try {
            fwObj = new ZipFile(fullFileName);
            Enumeration<? extends ZipEntry> expFwEntries = fwObj.entries();
            while (expFwEntries.hasMoreElements()) {
                ZipEntry expFwEntry = expFwEntries.nextElement();
                String fileName = expFwEntry.getName();

                if (fileName.indexOf(entryName) >= 0) {
                    // Entry bytes are decoded as UTF-8 before parsing.
                    br = new BufferedReader(new InputStreamReader(fwObj.getInputStream(expFwEntry),
                            "UTF-8"));
                    info = parseMachineModelXML(br);
                    break;
                }
            }

        } catch (FileNotFoundException e) {
            Log.e(TAG, "parseXML FileNotFound: " + e.getMessage());
        } catch (XmlPullParserException e) {
            Log.e(TAG, "parseXML XmlPullParserException: " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "parseXML IOException: " + e.getMessage());
        } finally {
            // The reader and the archive are closed in separate try blocks, so a failure closing
            // one does not skip the other.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
            if (fwObj != null) {
                try {
                    fwObj.close();
                } catch (IOException e) {
                }
            }
        }

        return info;
    }

    /**
     * The target is a bar-separated list of type names, optionally prefixed with ! to turn it into
     * a deny list. Examples with current PP: Office|WF gives false, !Office gives true, !PP|WF
     * gives false. A null target allows everything, a null current fails, and names must match
     * exactly.
     */
    private boolean isValidMachineType(String current, String target) {
        boolean ret = true;

        if (target == null) {
            Log.d(TAG, "isValidClassification: targetInfo is null");
            return true;
        }

        if (current == null) {
            Log.e(TAG, "isValidClassification: required param is null");
            return false;
        }

        boolean isPositiveList = true;
        if (target.startsWith("!")) {
            isPositiveList = false;
            target = target.substring(1);
        }

        // split takes a regular expression, so the bar is escaped.
        List<String> targetList = Arrays.asList(target.split("\\|"));

        Log.d(TAG, "isValidClassification: targets=" + targetList + ", isPositiveList="
                + isPositiveList + ", ret="
                + (isPositiveList ? targetList.contains(current) :
                    !targetList.contains(current)));

        if (isPositiveList) {
            ret = targetList.contains(current);
        } else {
            if (targetList.contains(current)) {
                ret = false;
            } else {
                ret = true;
            }
        }

        return ret;
    }

    /**
     * The target is a comma-separated list whose items are a single generation, an inclusive range
     * a-b, or an open range a- meaning a or later; the first matching item wins. Example with
     * current 4: 1,3-5 matches at 3-5, while 5- does not match. A null target is allowed and a
     * null current fails.
     */
    private boolean isValidGeneration(String current, String target) {

        String targetInfo = target;
        String systemInfo = current;
        int systemGeneration, targetGeneration;

        boolean ret = false;

        if (targetInfo == null) {
            Log.d(TAG, "isValidGeneration targetInfo is null");
            return true;
        }

        if (systemInfo == null) {
            Log.e(TAG, "isValidDestination: required param is null");
            return false;
        }

        try {
            // A non-numeric current value, or any non-numeric item reached before a match, throws
            // NumberFormatException, which is caught below as false. Items after the match are
            // never parsed.
            systemGeneration = Integer.parseInt(systemInfo.trim());
            Log.d(TAG, "isValidGeneration systemGeneration=" + systemGeneration);
            List<String> targetList = Arrays.asList(targetInfo.split(","));
            for (String generation : targetList) {
                if (generation.contains("-")) {
                    // split drops trailing empty strings, so 5- yields one part and reaches the
                    // open-range branch. -5 yields an empty first part, and parsing that part
                    // fails.
                    List<String> numRangeList = Arrays.asList(generation.split("\\-"));

                    if (numRangeList.size() == NUMBER_RANGE_LIST_SIZE) {
                        int low;
                        int upper;
                        low =
                                Integer.parseInt(numRangeList.get(NUMBER_RANGE_LIST_LOWER_INDEX)
                                        .trim());
                        upper =
                                Integer.parseInt(numRangeList.get(NUMBER_RANGE_LIST_UPPER_INDEX)
                                        .trim());
                        Log.d(TAG, "isValidGeneration (low,upper)=" + low + "," + upper);
                        if ((low <= systemGeneration) && (systemGeneration <= upper)) {
                            ret = true;
                            break;
                        }
                    } else if (numRangeList.size() == 1) {
                        // "N-" means generation N or later
                        int targetGen =
                                Integer.parseInt(numRangeList.get(NUMBER_RANGE_LIST_LOWER_INDEX)
                                        .trim());
                        if (systemGeneration >= targetGen) {
                            ret = true;
                            break;
                        }
                    } else {
                        // Three or more parts, as in 1-2-3, reject the whole list at once even if
                        // a later item would match.
                        Log.e(TAG, "isValidGeneration range err.");
                        return false;
                    }
                } else {
                    targetGeneration = Integer.parseInt(generation.trim());
                    Log.d(TAG, "isValidGeneration targetGeneration =" + targetGeneration);
                    if (targetGeneration == systemGeneration) {
                        ret = true;
                        break;
                    }
                }
            }

            if (!ret) {
                Log.d(TAG, "isValidGeneration: false");
            }

        } catch (NumberFormatException e) {
            Log.e(TAG, "isValidGeneration:" + e.getMessage());
            ret = false;
        }

        return ret;
    }

    /**
     * Accepts when the master destination is unknown, or when it equals the target exactly. A null
     * target or a null current yields false. Application checks never reach this method.
     */
    private boolean isValidDestination(String current, String target) {
        boolean ret = false;

        if (target == null) {
            Log.d(TAG, "isValidDestination: requredParam is null");
        } else if (current == null) {
            Log.e(TAG, "isValidDestination: currentInfo is null");
        } else if (DESTINATION_STR_UNKNOWN.equals(current)) {
            Log.i(TAG, "unknown destination");
            ret = true;
        } else {
            Log.d(TAG, "isValidDestination ret=" + current.equals(target));
            ret = current.equals(target);
        }

        return ret;
    }

   /**
    * Builds a DOM with a machine-model root holding machine-type, generation and destination text
    * children, in that order. These are the same tags parseMachineModelXML reads. The result is
    * written to path, replacing the file contents. Any exception is logged and swallowed, so
    * callers cannot tell whether the file was written.
    */
   public void createMachineModelXml(String path, MachineModelInfo info) {
        try {

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.newDocument();

            Element machineNode = document.createElement(XML_TAG_ROOT);

            Element classificationNode = document.createElement(XML_TAG_MACHINE_TYPE);
            classificationNode.appendChild(document.createTextNode(info.type));

            Element generationNode = document.createElement(XML_TAG_GENERATION);
            generationNode.appendChild(document.createTextNode(info.generation));

            Element destinationNode = document.createElement(XML_TAG_DESTINATION);
            destinationNode.appendChild(document.createTextNode(info.destination));

            machineNode.appendChild(classificationNode);
            machineNode.appendChild(generationNode);
            machineNode.appendChild(destinationNode);

            File xmlFile = new File(path);
            // The file is created first if absent; its parent directory must already exist for
            // that to succeed.
            if (!xmlFile.exists()) {
                xmlFile.createNewFile();
            }
            TransformerFactory transFactory = TransformerFactory.newInstance();
            Transformer transformer = transFactory.newTransformer();
            DOMSource source = new DOMSource(machineNode);
            javax.xml.transform.stream.StreamResult result = new StreamResult(xmlFile);
            transformer.transform(source, result);
        } catch (Exception e) {
            Log.e(TAG,"createMachineModelXml:" + e.getMessage());
        }
    }

    private static final String XML_TAG_ROOT = "machine-model";
    private static final String XML_TAG_DESTINATION = "destination";
    private static final String XML_TAG_GENERATION = "generation";
    private static final String XML_TAG_MACHINE_TYPE = "machine-type";
    private static final String CHAR_CODE = "UTF-8";

   /**
    * Walks the whole document and keeps the text of the last machine-type, generation and
    * destination elements found at any depth. An absent element leaves its field null. A model
    * object is returned unless parsing throws.
    */
   private MachineModelInfo parseMachineModelXML(Reader reader) throws XmlPullParserException,
            IOException {
        XmlPullParser xmlPullParser = Xml.newPullParser();
        xmlPullParser.setInput(reader);
        int eventType = xmlPullParser.getEventType();
        String machineType = null;
        String generation = null;
        String destination = null;

        // The event is read at the top of the loop and advanced at the bottom, so an END_DOCUMENT
        // reached by next ends the loop on the following check.
        while (eventType != XmlPullParser.END_DOCUMENT) {
            eventType = xmlPullParser.getEventType();
            String name = xmlPullParser.getName();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (XML_TAG_MACHINE_TYPE.equals(name)) {
                        // nextText leaves the parser on the element's end tag, and the next call
                        // below moves past it.
                        machineType = xmlPullParser.nextText();
                    } else if (XML_TAG_GENERATION.equals(name)) {
                        generation = xmlPullParser.nextText();
                    } else if (XML_TAG_DESTINATION.equals(name)) {
                        destination = xmlPullParser.nextText();
                    }
                    break;
                default:
                    break;
            }
            xmlPullParser.next();
        }
        MachineModelInfo info = new MachineModelInfo(machineType, generation, destination);
        Log.d(TAG, "parseMachineModelXML: " + info);
        return info;
    }

    /**
     * Maps type codes 1 to 3 to their names. Negative codes give an empty string, which
     * updateMasterFile treats as keep current. Any other code, including 0, becomes its decimal
     * text.
     */
    public String convertMachineType(int machineType) {
        String machineTypeStr = "";
        if (machineType < 0) {
            // return empty
        } else if (machineType == MACHINE_TYPE_OFFICE) {
            machineTypeStr = MACHINE_TYPE_STR_OFFICE;
        } else if (machineType == MACHINE_TYPE_WF) {
            machineTypeStr = MACHINE_TYPE_STR_WF;
        } else if (machineType == MACHINE_TYPE_PP) {
            machineTypeStr = MACHINE_TYPE_STR_PP;
        } else {
            machineTypeStr = String.valueOf(machineType);
        }
        return machineTypeStr;
    }

    /**
     * China maps to cn, the six other regional codes to gen, and 99 to unknown. Any other code
     * leaves the empty string, which updateMasterFile reads as keep current.
     */
    public String convertDestination(int destination) {
        String destinationStr = "";
        switch (destination) {
            case DESTINATION_CHINA:
                destinationStr = DESTINATION_STR_CH;
                break;
            case DESTINATION_DOM:
            case DESTINATION_NA:
            case DESTINATION_EU:
            case DESTINATION_TAIWAN:
            case DESTINATION_ASIA:
            case DESTINATION_KOREA:
                destinationStr = DESTINATION_STR_GEN;
                break;
            case DESTINATION_UNKNOWN:
                destinationStr = DESTINATION_STR_UNKNOWN;
                break;
        }
        return destinationStr;
    }

    /**
     * Builds the text shown after a failed firmware check. The DOM layout is used when the
     * controller destination is the DOM code, and the general layout otherwise. The target is read
     * from targetPath as a plain XML file.
     */
    public String getFirmValidationErrorMessage(Context context, String targetPath) {
        MachineModelInfo currentInfo = getMachineModelInfo();
        MachineModelInfo targetInfo = getTargetMachineModelInfo(targetPath);

        if (mCurrentControllerDestination == DESTINATION_DOM) {
            return buildFirmValidationErrorMessageForDom(context, targetInfo, currentInfo);
        }

        return buildFirmValidationErrorMessageForOther(context, targetInfo, currentInfo);
    }

    /**
     * With either model missing, only the headline and a blank line are returned. Otherwise a
     * labelled line for the master model follows, then one for the target model.
     */
    private String buildFirmValidationErrorMessageForDom(Context context, MachineModelInfo targetInfo,
            MachineModelInfo currentInfo) {

        Resources resources = context.getResources();

        StringBuilder message = new StringBuilder();
        message.append(resources.getString(R.string.invalid_firmware_dom));
        message.append("\n\n");

        if ((currentInfo == null) || (targetInfo == null)) {
            return message.toString();
        }

        message.append(resources.getString(R.string.correct_firmware_message));
        message.append("\n");
        message.append(resources.getString(R.string.correct_firmware_dom,
                currentInfo.type, currentInfo.generation, currentInfo.destination));
        message.append("\n");
        message.append(resources.getString(R.string.invalid_firmware_message));
        message.append("\n");
        message.append(resources.getString(R.string.installed_firmware_dom,
                targetInfo.type, targetInfo.generation, targetInfo.destination));

        return message.toString();
    }

    /**
     * Same structure as the DOM variant, but both models use one shared format string and are
     * separated by a blank line.
     */
    private String buildFirmValidationErrorMessageForOther(Context context, MachineModelInfo targetInfo,
            MachineModelInfo currentInfo) {
        Resources resources = context.getResources();
        StringBuilder message = new StringBuilder();

        message.append(resources.getString(R.string.invalid_firmware));
        message.append("\n\n");

        if ((currentInfo == null) || (targetInfo == null)) {
            return message.toString();
        }

        message.append(resources.getString(R.string.correct_firmware));
        message.append("\n");
        message.append(resources.getString(R.string.firmware_type,
                currentInfo.type,
                currentInfo.generation,
                currentInfo.destination));
        message.append("\n\n");

        message.append(resources.getString(R.string.installed_firmware));
        message.append("\n");
        message.append(resources.getString(R.string.firmware_type,
                targetInfo.type,
                targetInfo.generation,
                targetInfo.destination));
        return message.toString();
    }

    /**
     * Only chooses the error-message layout; the validity checks do not read it.
     */
    public void setCurrentControllerDestnation(int destination) {
        mCurrentControllerDestination = destination;
    }

    /**
     * Immutable model triple, and any field may be null when the source lacked it. On the target
     * side, a null type or generation means no restriction.
     */
    static class MachineModelInfo {
        final String type;
        final String generation;
        final String destination;

        MachineModelInfo(String type, String generation, String destination) {
            this.type = type;
            this.generation = generation;
            this.destination = destination;
        }

        @Override
        public String toString() {
            return "classification[" + type + "]" + "generation["
                    + generation + "]" + "destination[" + destination + "]";
        }
    }

    /**
     * Reads the master file, first restoring it from the recovery copy when it does not exist.
     * Returns null if the restore fails or the file cannot be read or parsed. It is neither
     * synchronized nor cached; getMachineModelInfo adds both.
     */
    public MachineModelInfo fetchMachineModelInfoFromMasterFile() {
        File file = new File(MACHINE_MODEL_INFO_PATH);
        MachineModelInfo info = null;

        // Check exist fileMachineModelInfo.xml
        if (!file.exists()) {
            if(!recoveryMasterFile()) {
                Log.e(TAG, "recovery master file failed");
                return info;
            }
        }

        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(file));
            info = parseMachineModelXML(br);
        } catch (XmlPullParserException e) {
            Log.e(TAG, "parseXML error: " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "parseXML IOerror: " + e.getMessage());
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "BufferedReader close failed", e);
            }
        }

        if(info != null) {
            Log.i(TAG, "MasterFileInfo:" + info.toString());
        }
        return info;
    }

    /**
     * Creates the master file's parent directory, found by cutting the path at its last slash,
     * then copies the recovery file over the master path. Returns false only when an IOException
     * is raised.
     */
    public boolean recoveryMasterFile() {
        Log.i(TAG, "recovery master file");
        boolean copySuccess = false;
        try {
            String directory = MACHINE_MODEL_INFO_PATH.substring(0, MACHINE_MODEL_INFO_PATH.lastIndexOf("/"));
            new FileIOUtil();
            FileIOUtil.makeDirectory(directory);
            FileIOUtil.copyTransfer(MACHINE_MODEL_INFO_RECOVERY_PATH, MACHINE_MODEL_INFO_PATH);
            copySuccess = true;
        } catch (IOException e) {
            Log.e(TAG, "copyTransfer failed " + e.getMessage());
        }

        return copySuccess;
    }

    /**
     * Lazy cache over the master file. A null result leaves the cache empty, so each later call
     * retries the read, including the recovery copy.
     */
    public synchronized MachineModelInfo getMachineModelInfo() {
        if (mMachineModelInfo == null) {
            mMachineModelInfo = InstallValidationCheck.getInstance().fetchMachineModelInfoFromMasterFile();
        }
        return mMachineModelInfo;
    }

    /**
     * Replaces the cache without touching the file; isDestinationDefined still reads the file
     * itself.
     */
    public synchronized void setMachineModelInfo(MachineModelInfo mi) {
        mMachineModelInfo = mi;
    }
}
