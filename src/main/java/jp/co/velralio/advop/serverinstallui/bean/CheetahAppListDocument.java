/*
 * Builds an XML listing of installed applications plus one firmware entry and writes it to the
 * given file path, all from the constructor. The constructor recreates the target file and calls
 * the builder, retrying up to four times with a two-second pause after each failed attempt. The
 * builder reads application records through CheetahApplicationInfoDocument and turns each record
 * into an entry element with addElement. It then appends a firmware entry with part number and
 * version from RemoteInstallService and serializes the tree with a default Transformer.
 */
package jp.co.velralio.advop.serverinstallui.bean;

import android.content.Context;
import android.util.Log;

import com.velralio.mdm.common.sdk.activation.ISdkActivationLogger;
import com.velralio.mdm.common.sdk.activation.bean.inner.SdkActivationLoggerNull;

import java.io.File;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jp.co.velralio.advop.installer.RemoteInstallService;
import jp.co.velralio.advop.serverinstallui.ApplicationInfoActivateState;
import jp.co.velralio.advop.serverinstallui.util.MetaDataUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * Cheetah application list XML document
 *
 */
public class CheetahAppListDocument {
    private static final String TAG = "Inst:Srv:AppListDoc";
    private final String STRING_EMPTY = "";
    // TAG define
    private final String TAG_ROOT = "ROOT";
    private final String TAG_ENTRY = "entry";
    private final String TAG_TITLE = "title";
    private final String TAG_SUMMARY = "summary";
    private final String TAG_UID = "uid";
    private final String TAG_COMP_RRODUCT_ID = "productId";
    private final String TAG_COMP_VERSION = "version";
    private final String TAG_COMP_ACTIVATED = "activated";
    private final String TAG_COMP_VALIDATED = "validated";
    private final String TAG_COMP_LICENSETYPE = "licenseType";
    private final String TAG_CHEETAH = "cheetahApplication";
    private final String TAG_COMP_MODULE_ID = "moduleId";
    private final String TAG_COMP_PART_NO = "partNo";
    private final String TAG_COMP_AUTHOR = "author";
    private final String TAG_COMP_CATEGORY = "category";
    private final String TAG_LIMIT_UNINSTALL = "limitUninstall";
    private final String TAG_AUTHOR_NAME = "name";

    private final String CATEGORY_FIRMWARE = "FIRMWARE";
    private final String AUTHOR_NAME_RICOH = "ACME";

    /**
     * Never null after construction, because a null argument is replaced by an
     * SdkActivationLoggerNull instance; it is only handed on to the application record reader.
     */
    private ISdkActivationLogger logger = null;
    /**
     * Used to look up the per-package uninstall limit while entries are built.
     */
    private Context mContext;


    /**
     * Constructor
     * 
     * @param logger
     *            logger (a null logger is used when null)
     * @param path
     *            file path
     * @param context
     *            context
     */
    public CheetahAppListDocument(ISdkActivationLogger logger, String path, Context context) {

        if (logger == null) {
            this.logger = new SdkActivationLoggerNull(null);
        } else {
            this.logger = logger;
        }

        Log.i(TAG, "<init> path:" + path);

        filePath = path;
        // The context must be set before the build loop, because createCheetahAppListDocument
        // reads it for each entry.
        mContext = context;
        //create the app list xml
        final int RETRY_MAX = 4;
        final long SLEEP_MSEC = 2000;
        boolean isSucceed = false;
        // Each attempt recreates the file from scratch, so a partly written file left by a failed
        // attempt is deleted at the start of the next one.
        for( int retry = 0; retry < RETRY_MAX; retry++ ) {
            try {
                File apkFile = new File(path);
                // For a path with no parent, getParent returns null and new File(null) throws
                // NullPointerException; this is caught and counted as a failed attempt.
                File apkFileParentDir = new File(apkFile.getParent());

                if (!apkFileParentDir.exists()) {
                    boolean ret = apkFileParentDir.mkdirs();
                    Log.i(TAG, "apkFileParentDir makedirs:" + ret);
                }

                // The results of delete and createNewFile are not checked, so a failure there only
                // surfaces later, when the file is written.
                if (apkFile.exists()) {
                    boolean ret = apkFile.delete();
                    Log.i(TAG, "apkFile delet:" + ret);
                }

                apkFile.createNewFile();

                Log.i(TAG, "create new xml");

                createCheetahAppListDocument(apkFile);

                isSucceed = true;
            } catch (Exception e) {
                Log.e(TAG, "<<Exception>>", e);
            } finally {
                // The break sits in finally so a successful attempt skips the sleep. Every failed
                // attempt, including the last, sleeps SLEEP_MSEC, so four failures take about 4 ×
                // 2000 = 8000 ms.
                Log.i(TAG, "retry:" + retry);
            	//リトライ終わり
            	if( isSucceed ) {
            		//終了
            		break;
            	}

                //スリープ
                try {
                    Thread.sleep(SLEEP_MSEC);
                } catch (InterruptedException e) {
                    // the interrupt is kept and the retries end
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        // Failure is only logged, and the constructor returns normally whether or not the file was
        // written.
        Log.i(TAG, "createCheetahAppListDocument:" + isSucceed);
    }

    /**
     *
     * @param file
     *            file path to create xml
     */
    private void createCheetahAppListDocument(File file) throws Exception {

        // Any exception is logged and rethrown so the constructor's loop treats the attempt as
        // failed and retries.
        try {

            DocumentBuilderFactory dbfactory = DocumentBuilderFactory
                    .newInstance();
            DocumentBuilder builder = dbfactory.newDocumentBuilder();
            Document doc = builder.newDocument(); // Creating an empty DOM Document object

            Element eleRoot = doc.createElement(TAG_ROOT);
            doc.appendChild(eleRoot);

            CheetahApplicationInfoDocument installList = new CheetahApplicationInfoDocument(logger);

            HashMap<String, CheetahApplicationInfo> mInstalledList = installList.readCheetahApplicationInfo();

            CheetahApplicationInfo[] cheetahApplicationList;

            cheetahApplicationList = new CheetahApplicationInfo[mInstalledList.size()];

            // Entries are emitted in the map's iteration order, which HashMap does not define, so
            // entry order may differ between runs.
            mInstalledList.values().toArray(cheetahApplicationList);

            for (int i = 0; i < cheetahApplicationList.length; i++) {

                Element eleEntry = doc.createElement(TAG_ENTRY);

                addElement(doc, eleEntry, TAG_TITLE,
                        cheetahApplicationList[i].getApplicationName());
                addElement(doc, eleEntry, TAG_SUMMARY, STRING_EMPTY);
                addElement(doc, eleEntry, TAG_COMP_RRODUCT_ID,
                        cheetahApplicationList[i].getProductID());
                addElement(doc, eleEntry, TAG_COMP_VERSION,
                        cheetahApplicationList[i].getVersion());
                addElement(doc, eleEntry, TAG_UID, cheetahApplicationList[i].getLicenseUID());
                //validatedはfalse固定にする
                addElement(doc, eleEntry, TAG_COMP_VALIDATED, "false");
                //認証状態はactivatedに設定する
                ApplicationInfoActivateState state = cheetahApplicationList[i].getActivationState();
                final String Activated = "true";
                final String NotActivated = "false";
                // Only the ACTIVATED state maps to "true"; every other state, including null,
                // gives "false".
                String s_state = (state == ApplicationInfoActivateState.ACTIVATED) ? Activated : NotActivated;
                addElement(doc, eleEntry, TAG_COMP_ACTIVATED, s_state);
                // licenseType stays an empty element for applications that do not need activation.
                String licenseType = "";
                if (cheetahApplicationList[i].isNeedActivate()) {
                    if (Activated.equals(s_state)) {
                        licenseType = "ClientLockLicense";
                    } else {
                        licenseType = "UnknownLicense";
                    }
                }
                addElement(doc, eleEntry, TAG_COMP_LICENSETYPE, licenseType);
                // The entry is attached to the root before its last two children are added. Its
                // child order is unaffected, because appendChild always adds at the end.
                eleRoot.appendChild(eleEntry);

                addElement(doc, eleEntry, TAG_CHEETAH, "true");

                // The result is written as the text "true" or "false".
                boolean isLimitUninstall = MetaDataUtils.isLimitedUnistall(mContext, cheetahApplicationList[i].getPackageName());
                addElement(doc, eleEntry, TAG_LIMIT_UNINSTALL, String.valueOf(isLimitUninstall));
            }

            //システム情報を追加
            Element eleEntry = doc.createElement(TAG_ENTRY);

            // The firmware entry uses FIRMWARE_MODULEID for both title and moduleId. Unlike
            // application entries, it has category, partNo and a nested author element instead of
            // productId, uid and activation fields.
            addElement(doc, eleEntry, TAG_TITLE, FIRMWARE_MODULEID);
            addElement(doc, eleEntry, TAG_SUMMARY, STRING_EMPTY);
            addElement(doc, eleEntry, TAG_COMP_CATEGORY, CATEGORY_FIRMWARE);
            addElement(doc, eleEntry, TAG_COMP_MODULE_ID, FIRMWARE_MODULEID);

            addElement(doc, eleEntry, TAG_COMP_PART_NO,
                    RemoteInstallService.getSystemPartNumber());

            addElement(doc, eleEntry, TAG_COMP_VERSION,
                    RemoteInstallService.getSystemVersion());

            Element eleAuthor = doc.createElement(TAG_COMP_AUTHOR);
            // The author element wraps a single name child rather than holding text itself.
            addElement(doc, eleAuthor, TAG_AUTHOR_NAME, AUTHOR_NAME_RICOH);
            eleEntry.appendChild(eleAuthor);

            eleRoot.appendChild(eleEntry);

            addElement(doc, eleEntry, TAG_CHEETAH, "true");

            // Writing happens only after the whole tree is built, so an exception earlier leaves
            // the freshly created file empty.
            writeCheetahAppListInfoDocument(doc, file);
        } catch (Exception e) {
            Log.e(TAG, "<<Exception>>", e);
            throw e;
        }
    }

    /**
     * XML output
     *
     * @param doc
     *            xml document
     * @param File
     *            file to write the xml to
     */
    private void writeCheetahAppListInfoDocument(Document doc, File File) throws Exception {
        // A default Transformer copies the DOM into the file unchanged; no output properties such
        // as indentation or encoding are set here.
        TransformerFactory tff = TransformerFactory.newInstance();
        Transformer former = tff.newTransformer();
        former.transform(new DOMSource(doc), new StreamResult(File));
    }

    /**
     * Add a child element holding the given text value
     */
    private void addElement(Document document, Element eleParent,
                            String nodeName, String nodeVale) {
        // Each call appends a new child, so repeated calls with the same name add sibling elements
        // rather than replacing one.
        Element eleApocapric = document.createElement(nodeName);
        eleParent.appendChild(eleApocapric);

        addElementValue(document, eleApocapric, nodeVale);
    }

    private void addElementValue(Document document, Element eleParent,
                                 String nodeVale) {
        // The value is stored as raw text; the Transformer escapes characters such as < and & when
        // it writes the file.
        Text textContents = document.createTextNode(nodeVale);
        eleParent.appendChild(textContents);
    }
    /** File path */
    private String filePath = null;

    /**
     * module id of The firmware.
     */
    public static final String FIRMWARE_MODULEID = "M2a_System";
}
