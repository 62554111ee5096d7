/*
 * Keeps one XML file of application records in step with add, modify and remove requests. Each
 * public operation takes one shared lock, parses the whole file into a DOM, edits it and writes it
 * back in full. Each record is an APP_INFO element directly under the root. A parent record
 * carries PARENT=true, and its child records share its PRODUCT_ID without that flag; that shared
 * ID is how reads rebuild each parent with its child list. Every write also deletes the
 * installed-app list held by ApplicationInfoList. Add and modify also copy the app's .dalp file
 * into a per-package directory and make sure an update flag file exists, while removal deletes
 * that directory.
 */
package jp.co.velralio.advop.serverinstallui.bean;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.velralio.mdm.common.sdk.activation.ISdkActivationLogger;
import com.velralio.mdm.common.sdk.activation.bean.inner.SdkActivationLoggerNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jp.co.velralio.advop.langinstaller.LanguagePack;
import jp.co.velralio.advop.serverinstallui.ApplicationInfoActivateState;
import jp.co.velralio.advop.serverinstallui.ApplicationInfoApplicationType;
import jp.co.velralio.advop.serverinstallui.ApplicationInfoList;
import jp.co.velralio.advop.serverinstallui.util.DALPInfoUtil;
import jp.co.velralio.advop.serverinstallui.util.FileIOUtil;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class CheetahApplicationInfoDocument {

    /**
     * Base directory for saved .dalp files. copyDalpFile and removeCheetahApplicationInfo append
     * the package name directly to it, so the trailing slash is what separates the two parts of
     * the path.
     */
    private static final String DALP_FILE_SAVE_DIR = "/data/ricoh/extension/";
    /**
     * The one XML file that every operation reads and rewrites. It is an instance field, but it
     * names the same path for every instance, which matches the static document and static lock
     * shared by all instances.
     */
    private final String APPLICATION_INFO_XML_FILE_PATH = "/data/ricoh/installer/cheetah/AppInfo.xml";

    /**
     * Text written for the IS_NEED_ACTIVATE and UPDATE_ALLOWED flags. On reading, only the exact
     * text false turns a flag off, so a missing or empty element reads back as true.
     */
    private static final String STRING_TRUE = "true";
    private static final String STRING_FALSE = "false";
    /**
     * Fallback for tags with no readable value in getNodeValue, and for a piecemark or version
     * that cannot be derived from the version name.
     */
    private final String STRING_EMPTY = "";

    /**
     * Shared by all instances. It is filled at most once, by the first constructor call that finds
     * it null; if that parse fails it stays null, so a later constructor tries again.
     */
    private static Document mDocument = null;
    /**
     * The single static lock guarding every open, edit and write of the XML file across all
     * instances, so two operations cannot interleave their read-modify-write steps.
     */
    private static final Object mLock = new Object();

    private static final String TAG = "Inst:Srv:AppInfoDoc";

    // ルートタグ
    private final String TAG_APP_INFO_ROOT = "APP_INFO_ROOT";
    // ノードタグ
    private final String TAG_APP_INFO = "APP_INFO";
    // データタグ
    private final String TAG_APP_NAME = "NAME";
    private final String TAG_VERSION = "VERSION";
    private final String TAG_PIECEMARK = "PIECEMARK";
    private final String TAG_TERM = "TERM";
    private final String TAG_LICENSE_UID = "LICENSE_UID";
    private final String TAG_ACTIVATION_STATE = "ACTIVATION_STATE";
    private final String TAG_IS_NEED_ACTIVATE = "IS_NEED_ACTIVATE";
    private final String TAG_APP_TYPE = "APP_TYPE";
    private final String TAG_LICENSE_TYPE = "LICENSE_TYPE";
    private final String TAG_EXPIRATION_DATE = "EXPIRATION_DATE";
    private final String TAG_EXPIRATION_TERM = "EXPIRATION_TERM";
    private final String TAG_GROUP_ID = "GROUP_ID";
    private final String TAG_IS_DALP_FILE_SAVE = "DALP_FILE_SAVE";
    private final String TAG_DALP_FILE_PATH = "DALP_FILE_PATH";
    // 属性タグ
    private final String ATTRIBUTE_PRODUCT_ID = "PRODUCT_ID";
    /**
     * Marks a parent record. Only parents are written with it, with the value true; children are
     * written without it, and readers treat a missing or non-true value as a child.
     */
    private final String ATTRIBUTE_PARENT = "PARENT";
    // その他
    private final String TAG_PACKAGE_NAME = "PACKAGE_NAME";
    private final String TAG_MODULE_ID = "MODULE_ID";
    private final String TAG_TOOL = "TOOL";
    private static final String TAG_UPDATE_ALLOWED = "UPDATE_ALLOWED";
    
    private static final String APPLICATION_UPDATE_FLAG_FILE = "updatedApp";

    /**
     * Set in the constructor, where a null argument is replaced by a SdkActivationLoggerNull
     * instance, so this field is never null after construction.
     */
    private ISdkActivationLogger logger = null;

    /**
     * Picks the logger, then, under the shared lock, parses the XML file into the static document
     * if no earlier instance has done so. Opening the file creates an empty one holding only the
     * root element when none exists. A parse failure is printed and swallowed, so it does not
     * propagate out of the constructor.
     */
    public CheetahApplicationInfoDocument(ISdkActivationLogger logger) {
        if (null == logger) {
            this.logger = new SdkActivationLoggerNull(null);
        } else {
            this.logger = logger;
        }
        synchronized (mLock) {
            if (mDocument == null) {
                try {
                    mDocument = openCheetahApplicationInfoDocument(APPLICATION_INFO_XML_FILE_PATH);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 期待されるアプリ情報をXMLファイルへ保存します。
     * @param cheetahApplicationInfo
     *            保存対象のアプリ情報
     */
    public void addCheetahApplicationInfo(CheetahApplicationInfo cheetahApplicationInfo) throws Exception {
        // The whole sequence runs under the shared lock: copy the .dalp file, ensure the update
        // flag file exists, then open, edit and rewrite the XML, so no other operation sees a
        // half-updated file.
        synchronized (mLock) {
            // Saves .dalp file.
            CheetahApplicationInfoDocument.copyDalpFile(cheetahApplicationInfo);

            // If file "/data/overlay/updateApp" does not exist, creates it.
            boolean result = createUpdateFlagFile();
            // A missing flag file is only logged; the XML update goes ahead regardless.
            if (!result) {
                Log.w(TAG, "Failed to create /data/overlay/updateApp");
            }
            
            // 対象となるドキュメントを取得する。
            Document doc = openCheetahApplicationInfoDocument(APPLICATION_INFO_XML_FILE_PATH);
            // Records with the same package name are dropped first, so the add replaces them. The
            // helper throws when nothing matches, which here just means a fresh install, so that
            // exception is swallowed. A record with the same product ID but another package name
            // is not removed here, so the add below would then throw.
            try {
                String pkgName = cheetahApplicationInfo.getPackageName();
                Log.d(TAG, "addCheetahApplicationInfo():remove " + pkgName);
                removeCheetahApplicationInfoDocumentFromPackageName(doc, pkgName);
            } catch (Exception e) {
                Log.d(TAG, "need not to remove application info");
            }
            // ドキュメントに追加の処理を行う。 
            addCheetahApplicationDocument(doc, cheetahApplicationInfo);
            // ドキュメントの書き込み処理を行う。
            writeCheetahApplicationInfoDocument(doc);
        }
    }
    
    /**
     * If file "/data/overlay/updateApp" does not exist, creates new file.
     *
     * @return True when file is created, false if it fails.
     */
    private boolean createUpdateFlagFile() {
        // Starts true so that a flag file that already exists counts as success.
        boolean result = true;
        File updateFlagFile = new File(LanguagePack.APPLICATION_UPDATE_FLAG_FILE);
        if (!updateFlagFile.exists()) {
            try {
                // createNewFile returns false if the file appeared after the exists check, and
                // that false is passed back to the caller.
                result = updateFlagFile.createNewFile();
            } catch (IOException e) {
                Log.w(TAG, "CreateNewFile failed", e);
                return false;
            }
            // The second argument false grants read and write to every user, not only the owner.
            updateFlagFile.setReadable(true, false);
            updateFlagFile.setWritable(true, false);
        }
        return result;
    }
    
    /**
     * 期待されるアプリ情報をXMLファイルへ保存します。
     * @param cheetahApplicationInfo
     *            保存対象のアプリ情報
     */
    public void modifyCheetahApplicationInfo(CheetahApplicationInfo cheetahApplicationInfo)
        throws Exception {

        // Same order as addCheetahApplicationInfo, but no records are removed first. The edit
        // throws when the product ID is not already in the file, and nothing is written then; the
        // .dalp copy and the flag file, made before that check, stay in place.
        synchronized (mLock) {
            // Saves .dalp file.
            CheetahApplicationInfoDocument.copyDalpFile(cheetahApplicationInfo);

            // If file "/data/overlay/updateApp" does not exist, creates it.
            boolean result = createUpdateFlagFile();
            if (!result) {
                Log.w(TAG, "Failed to create /data/overlay/updateApp");
            }
            
            // 対象となるドキュメントを取得する。
            Document doc = openCheetahApplicationInfoDocument(APPLICATION_INFO_XML_FILE_PATH);
            // ドキュメントに更新の処理を行う。 
            modifyCheetahApplicationDocument(doc, cheetahApplicationInfo);
            // ドキュメントの書き込み処理を行う。
            writeCheetahApplicationInfoDocument(doc);
        }
    }

    /**
     * XMLからアプリを削除します
     * @param productID
     *            削除対象のアプリの製品ID
     * @param packageName
     *            削除対象のアプリのパッケージ名
     */
    public void removeCheetahApplicationInfo(String productID, String packageName) throws Exception {

        // The records are removed and the file is written before the package's .dalp directory is
        // deleted. If no record has the product ID, the exception propagates and the directory is
        // left untouched.
        synchronized (mLock) {
            // 対象となるドキュメントを取得する。
            Document doc = openCheetahApplicationInfoDocument(APPLICATION_INFO_XML_FILE_PATH);
            // ドキュメントに削除の処理を行う。
            removeCheetahApplicationInfoDocument(doc, productID);
            // ドキュメントの書き込み処理を行う。
            writeCheetahApplicationInfoDocument(doc);
            
            // DALPフォルダの削除を行う。
            String dirName = DALP_FILE_SAVE_DIR + packageName;
            // deleteFile logs and swallows its own errors, so a missing or undeletable directory
            // does not fail the removal.
            File delDir = new File(dirName);
            CheetahApplicationInfoDocument.deleteFile(delDir);
        }
    }
  
    /**
     * Delete the AppInfo.xml file
     */
    public boolean deleteCheetahApplicationInfoFile(){
    	// Under the lock, deletes the XML file and then the installed-app list. An absent XML file
    	// counts as success and leaves the list alone. The return value reflects only the XML
    	// deletion; a failure to delete the list is only logged.
    	synchronized (mLock) {
    	File file = new File(APPLICATION_INFO_XML_FILE_PATH);
		boolean delete = false;
		if(file.exists()) {
			delete = file.delete();
			boolean isSuccess = new ApplicationInfoList().deleteApplicationInfoList();
			if (!isSuccess) {
				Log.e(TAG, "Failed to delete InstalledAppList.json");
			}
		}else {
			delete = true;
		}
		return delete;
    	}
    }

    /**
     * packageNameからXMLのアプリを削除します
     */
    public void removeCheetahApplicationInfoFromPackageName(String pkgName) throws Exception {

        // Throws, and writes nothing, when no record carries the package name.
        synchronized (mLock) {
            // 対象となるドキュメントを取得する。
            Document doc = openCheetahApplicationInfoDocument(APPLICATION_INFO_XML_FILE_PATH);
            // ドキュメントに削除の処理を行う。
            removeCheetahApplicationInfoDocumentFromPackageName(doc, pkgName);
            // ドキュメントの書き込み処理を行う。
            writeCheetahApplicationInfoDocument(doc);
        }
    }

    /**
     * XMLファイルに保存された情報を取得します
     * @return 取得された情報のリスト
     */
    public HashMap<String, CheetahApplicationInfo> readCheetahApplicationInfo() throws Exception {

        // Parses the file afresh on every call, so the result reflects the latest write. The map
        // is keyed by the product ID of each parent record; child records appear only inside their
        // parent's list.
        synchronized (mLock) {
            // 対象となるドキュメントを取得する。
            Document doc = openCheetahApplicationInfoDocument(APPLICATION_INFO_XML_FILE_PATH);
            // HashMapを取得する。
            HashMap<String, CheetahApplicationInfo> cheetahApplicationInfoHashMap = getCheetahApplicationInfoMap(doc);
            return cheetahApplicationInfoHashMap;

        }
    }
    /**
     * XMLファイルに保存された情報から指定した製品IDの情報を取得する。
     * @param targetProductID 対象製品ID
     * @return CheetahApplicationInfo 該当する場合は、アプリ情報が返却され、該当しない場合は、null
     */
    public CheetahApplicationInfo getCheetahApplicationInfo(String targetProductID) throws Exception {
        // Reads the whole file for a single lookup. Returns null when the ID belongs to no parent
        // record, since child records are never keys of the map.
        HashMap<String, CheetahApplicationInfo> cheetahApplicationInfoHashMap = readCheetahApplicationInfo();
        return cheetahApplicationInfoHashMap.get(targetProductID);
    }

    /**
     * Any read failure gives an empty list instead of an exception. An unknown product ID reaches
     * getGroupInfo as null and also gives an empty list.
     */
    public List<CheetahApplicationInfo> getGroupInfoFromProductID(String targetProductID) {
        List<CheetahApplicationInfo> groupCheetahAppInfoList;
        try {
            CheetahApplicationInfo cheetahApplicationInfo = getCheetahApplicationInfo(targetProductID);

            groupCheetahAppInfoList = getGroupInfo(cheetahApplicationInfo);
        } catch (Exception e) {
            groupCheetahAppInfoList = new ArrayList<CheetahApplicationInfo>();
        }
        return groupCheetahAppInfoList;
    }

    /**
     * XMLファイルに保存された情報から指定したアプリ情報と同グループの情報を取得する。
     * @param cheetahApplicationInfo 対象アプリ情報
     * @return グループ情報のリスト。グループIDが空の場合は対象アプリ情報のみ、対象アプリ情報がnullの場合は空のリスト
     */
    public List<CheetahApplicationInfo> getGroupInfo(CheetahApplicationInfo cheetahApplicationInfo) {
        List<CheetahApplicationInfo> groupCheetahAppInfoList = new ArrayList<CheetahApplicationInfo>();
        if (cheetahApplicationInfo == null) {
            return groupCheetahAppInfoList;
        }
        String groupID = cheetahApplicationInfo.getGroupID();

        // With no group ID, the app forms a group of one, and the file is not read.
        if (TextUtils.isEmpty(groupID)) {
            groupCheetahAppInfoList.add(cheetahApplicationInfo);
            return groupCheetahAppInfoList;
        }

        // readCheetahApplicationInfo takes the same lock again inside this block, which Java
        // allows because monitors are reentrant.
        synchronized (mLock) {
            Map<String, CheetahApplicationInfo> cheetahApplicationInfoHashMap;
            try {
                cheetahApplicationInfoHashMap = readCheetahApplicationInfo();

                for (String productID : cheetahApplicationInfoHashMap.keySet()) {
                    // Group IDs are compared without regard to case. A stored null group ID never
                    // matches, because equalsIgnoreCase returns false for null. Matching parents
                    // are added in hash map order, and that includes the stored copy of the given
                    // app when its ID is in the file. An exception during the read ends the search
                    // and returns whatever was collected so far.
                    if (groupID.equalsIgnoreCase(cheetahApplicationInfoHashMap.get(productID).getGroupID())) {
                        groupCheetahAppInfoList.add(cheetahApplicationInfoHashMap.get(productID));
                    }
                }
            } catch (Exception e) {
            }

        }
        return groupCheetahAppInfoList;
    }

    //
    // 以下、ドキュメント関係の処理
    //

    /**
     * XMLファイルからドキュメントを生成する。
     */
    private Document openCheetahApplicationInfoDocument(String path) throws Exception {
        Document doc = null;
        try {
            File file = new File(path);
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // XMLファイルが存在しない場合は、新規作成する。
            if (!file.exists()) {
                Log.i(TAG, "create new xml");
                createCheetahApplicationInfoDocument();
            }
            // 読み込んで返す。
            doc = builder.parse(file);
        } catch (IOException e) {
            // Both branches log and rethrow, so callers see the original exception type.
            Log.e(TAG, "<<IOException>>", e);
            throw e;
        } catch (Exception e) {
            Log.e(TAG, "<<Exception>>", e);
            throw e;
        }
        return doc;
    }

    /**
     * XMLファイルを新規作成する（空のデータを作成する）。
     */
    private void createCheetahApplicationInfoDocument() throws Exception {
        Document doc = null;
        try {
            // ドキュメントの作成処理。
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // The new document holds only the APP_INFO_ROOT element, which every later search and
            // add uses as the parent node.
            doc = builder.newDocument();
            Element root = doc.createElement(TAG_APP_INFO_ROOT);
            // 新規ドキュメントを作成する。
            doc.appendChild(root);
            // XMLファイルに書き込む。（空のXMLを作成する）
            writeCheetahApplicationInfoDocument(doc);
        } catch (Exception e) {
            Log.e(TAG, "<<Exception>>", e);
            throw e;
        }
    }

    /**
     * XMLファイルの書き込み処理を行う。<br>
     * アプリ情報XMLファイルを上書きする。<br>
     */
    private void writeCheetahApplicationInfoDocument(Document doc) throws Exception {
        Log.d(TAG, "writeCheetahApplicationInfoDocument start");
        // テキストのトランスフォーマー
        TransformerFactory factory = TransformerFactory.newInstance();
        // No output properties are set, so the library's default encoding and formatting apply.
        Transformer former = factory.newTransformer();
        // 出力先ファイルの生成。
        File file = new File(APPLICATION_INFO_XML_FILE_PATH);
        // These permission calls act on the file if it already exists; before the very first write
        // there is no file yet for them to change.
        file.setExecutable(true,false);
        file.setReadable(true,false);
        file.setWritable(true,false);
        // Creates the parent directories when they are missing. If mkdirs returns false, an
        // IOException aborts the write before any file is opened.
        if(!file.getParentFile().exists()){
            boolean res = file.getParentFile().mkdirs();
            if (res == false){
              throw (new IOException("failed to create folder."));
           }
        }
        // Opening the stream replaces the file's contents from the start.
        FileOutputStream out = new FileOutputStream(file);
        // 書き込み処理（エラーが発生したら例外を投げる）。
        try {
            former.transform(new DOMSource(doc), new StreamResult(out));
            // flush followed by a sync on the file descriptor asks the system to push the bytes to
            // storage before the stream is closed.
            out.flush();
            out.getFD().sync();
        } catch (TransformerException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } finally {
            // The stream is closed on every path, including when transform throws.
            out.close();
        }
        // After every write the installed-app list is deleted, not updated, so whatever builds it
        // must build it again from this file. A failed delete is only logged.
        boolean isSuccess = new ApplicationInfoList().deleteApplicationInfoList();
		if (!isSuccess) {
			Log.e(TAG, "Failed to delete InstalledAppList.json");
		}
		Log.d(TAG, "writeCheetahApplicationInfoDocument end");
    }

    /**
     * アプリ情報をドキュメントに追加する。
     * 
     * @param doc
     *            アプリ情報ドキュメント
     * @param cheetahApplicationInfo
     *            追加するアプリ情報
     */
    private void addCheetahApplicationDocument(Document doc, CheetahApplicationInfo cheetahApplicationInfo)
            throws Exception {

        // Product IDs must be unique among records. Any existing element with this ID, parent or
        // child, makes the add throw before the document is changed.
        String productID = cheetahApplicationInfo.getProductID();
        List<Element> element = searchCheetahApplicationInfoDocument(doc, productID);
        // アプリ情報が既に存在する場合は、例外を投げる。
        if (element.size() > 0) {
            Log.e(TAG, "already exists app info");
            throw new Exception();
        }

        Element root = doc.getDocumentElement();

        // APP_INFOの要素分を作る
        Element eleAppInfo = doc.createElement(TAG_APP_INFO);
        // PRODUCT_IDの属性を追加する
        Attr attrProductID = doc.createAttribute(ATTRIBUTE_PRODUCT_ID);
        attrProductID.setValue(productID);
        eleAppInfo.setAttributeNode(attrProductID);
        // 親であるかを設定する
        Attr attrParent = doc.createAttribute(ATTRIBUTE_PARENT);
        attrParent.setValue(Boolean.TRUE.toString());
        eleAppInfo.setAttributeNode(attrParent);

        addCheetahApplicationDocumentSub(doc, eleAppInfo, cheetahApplicationInfo);

        // The parent is appended before its children, so in file order each parent comes before
        // its own child records.
        root.appendChild(eleAppInfo);

        // 子要素も作る
        addCheetahApplicationDocumentChild(doc, root, cheetahApplicationInfo);
    }

    /**
     * Appends one APP_INFO sibling under the root for each child in the info's list, with no
     * PARENT attribute; a null list adds nothing. Child elements sit beside the parent element,
     * not inside it.
     */
    private void addCheetahApplicationDocumentChild(Document doc, Element root,
            CheetahApplicationInfo cheetahApplicationInfo) throws Exception {
        if (cheetahApplicationInfo.getApplicationInfoList() == null) {
            return;
        }
        for (CheetahApplicationInfo child : cheetahApplicationInfo.getApplicationInfoList()) {
            // Each child is first given the parent's activation state, so stored children always
            // match their parent's state at the time of writing.
            child.setActivationState(cheetahApplicationInfo.getActivationState());

            Element eleAppInfo = doc.createElement(TAG_APP_INFO);

            // The child keeps its own product ID. Reads attach a child to the parent whose ID is
            // equal, so a child stored with a different ID has no parent when read back and is
            // dropped from the map.
            String productID = child.getProductID();
            // PRODUCT_IDの属性を追加する
            Attr attrProductID = doc.createAttribute(ATTRIBUTE_PRODUCT_ID);
            attrProductID.setValue(productID);
            eleAppInfo.setAttributeNode(attrProductID);

            addCheetahApplicationDocumentSub(doc, eleAppInfo, child);

            root.appendChild(eleAppInfo);
        }
    }

    /**
     * Writes each field as a child element holding one text node, in a fixed order. String fields
     * are passed on exactly as they are.
     */
    private void addCheetahApplicationDocumentSub(Document doc, Element eleAppInfo,
            CheetahApplicationInfo cheetahApplicationInfo) throws Exception {

        String applicationName = cheetahApplicationInfo.getApplicationName();
        String version = cheetahApplicationInfo.getVersion();
        String piecemark = cheetahApplicationInfo.getPiecemark();
        String term = cheetahApplicationInfo.getTerm();
        String licenseUID = cheetahApplicationInfo.getLicenseUID();
        // The activation state, license type and application type are converted with toString.
        // Each must therefore be non-null, or a NullPointerException is thrown here before the
        // element is attached to the root.
        String activationState = cheetahApplicationInfo.getActivationState().toString();
        boolean isNeedActivate = cheetahApplicationInfo.isNeedActivate();
        String moduleID = cheetahApplicationInfo.getModuleID();
        String groupID = cheetahApplicationInfo.getGroupID();
        String tool = cheetahApplicationInfo.getTool();
        boolean isUpdateAllowed = cheetahApplicationInfo.isUpdateAllowed();
        ApplicationInfoApplicationType type = cheetahApplicationInfo.getApplicationType();

        addElement(doc, eleAppInfo, TAG_APP_NAME, applicationName);
        addElement(doc, eleAppInfo, TAG_VERSION, version);
        addElement(doc, eleAppInfo, TAG_PIECEMARK, piecemark);
        addElement(doc, eleAppInfo, TAG_TERM, term);
        addElement(doc, eleAppInfo, TAG_LICENSE_UID, licenseUID);
        addElement(doc, eleAppInfo, TAG_ACTIVATION_STATE, activationState);

        // Booleans are stored as the literal text true or false.
        String s_isNeedActivate;
        if (isNeedActivate) {
            s_isNeedActivate = STRING_TRUE;
        } else {
            s_isNeedActivate = STRING_FALSE;
        }
        addElement(doc, eleAppInfo, TAG_IS_NEED_ACTIVATE, s_isNeedActivate);

        String packageName = cheetahApplicationInfo.getPackageName();
        addElement(doc, eleAppInfo, TAG_PACKAGE_NAME, packageName);
        addElement(doc, eleAppInfo, TAG_MODULE_ID, moduleID);
        addElement(doc, eleAppInfo, TAG_LICENSE_TYPE, cheetahApplicationInfo.getLicenseType().toString());
        addElement(doc, eleAppInfo, TAG_EXPIRATION_DATE, cheetahApplicationInfo.getExpirationDateStr());
        addElement(doc, eleAppInfo, TAG_EXPIRATION_TERM, cheetahApplicationInfo.getExpirationTerm());
        addElement(doc, eleAppInfo, TAG_GROUP_ID, groupID);
        addElement(doc, eleAppInfo, TAG_TOOL, tool);
        addElement(doc, eleAppInfo, TAG_APP_TYPE, type.toString());
        String updateAllowed = "";
        if (isUpdateAllowed) {
            updateAllowed = STRING_TRUE;
        } else {
            updateAllowed = STRING_FALSE;
        }
        addElement(doc, eleAppInfo, TAG_UPDATE_ALLOWED, updateAllowed);
    }

    /**
     * ドキュメント内のアプリ情報を更新する。
     * 
     * @param doc
     *            アプリ情報ドキュメント
     * @param cheetahApplicationInfo
     *            更新されたアプリ情報
     */
    private void modifyCheetahApplicationDocument(Document doc, CheetahApplicationInfo cheetahApplicationInfo)
            throws Exception {

        // The product ID must already exist. The matching elements are split into the single
        // parent element and a map of child elements keyed by their NAME text.
        String targetProductID = cheetahApplicationInfo.getProductID();
        List<Element> element = searchCheetahApplicationInfoDocument(doc, targetProductID);

        // アプリ情報が存在しない場合は、例外を投げる。
        if (element.size() <= 0) {
            Log.e(TAG, "not exists app info");
            throw new Exception();
        }
        Element root = doc.getDocumentElement();
        HashMap<String, Element> chileElementHashMap = new HashMap<String, Element>();

        // Throws when none of the matches carries PARENT=true, so a product stored only as child
        // records cannot be modified.
        Element parentElement = structCheetahApplicationInfoMap(element, chileElementHashMap);

        // The parent is updated in place, keeping its element and attributes; the children are
        // then matched one by one.
        modifyCheetahApplicationDocumentSub(parentElement, cheetahApplicationInfo);

        modifyCheetahApplicationDocumentChild(root, chileElementHashMap, cheetahApplicationInfo);
    }

    /**
     * A child whose name matches a stored child element is updated in place; any other child is
     * appended as a new APP_INFO sibling. Stored child elements with no counterpart in the new
     * list are kept, not removed.
     */
    private void modifyCheetahApplicationDocumentChild(Element root, HashMap<String, Element> childElementHashMap,
            CheetahApplicationInfo cheetahApplicationInfo) throws Exception {
        if (cheetahApplicationInfo.getApplicationInfoList() == null) {
            return;
        }
        for (CheetahApplicationInfo child : cheetahApplicationInfo.getApplicationInfoList()) {
            child.setActivationState(cheetahApplicationInfo.getActivationState());

            // The key is the child's application name, which matches the NAME text that
            // structCheetahApplicationInfoMap used as its map key.
            String pkgName = child.getApplicationName();
            if (childElementHashMap.containsKey(pkgName)) {
                Element element = childElementHashMap.get(pkgName);
                modifyCheetahApplicationDocumentSub(element, child);
            } else {
                // New child elements are created from the root's own document so that they can be
                // appended to it.
                Document doc = root.getOwnerDocument();
                Element eleAppInfo = doc.createElement(TAG_APP_INFO);

                String productID = child.getProductID();
                // PRODUCT_IDの属性を追加する
                Attr attrProductID = doc.createAttribute(ATTRIBUTE_PRODUCT_ID);
                attrProductID.setValue(productID);
                eleAppInfo.setAttributeNode(attrProductID);
                addCheetahApplicationDocumentSub(doc, eleAppInfo, child);
                root.appendChild(eleAppInfo);
            }
        }
    }

    /**
     * Overwrites each field's text in place, or adds the element if it is missing. The PRODUCT_ID
     * and PARENT attributes are left as they are. PACKAGE_NAME is not among the fields updated
     * here, so the stored package name stays as written when the record was added.
     */
    private void modifyCheetahApplicationDocumentSub(Element element,
            CheetahApplicationInfo cheetahApplicationInfo) {
        String applicationName = cheetahApplicationInfo.getApplicationName();
        String version = cheetahApplicationInfo.getVersion();
        String piecemark = cheetahApplicationInfo.getPiecemark();
        String term = cheetahApplicationInfo.getTerm();
        String licenseUID = cheetahApplicationInfo.getLicenseUID();
        String activationState = cheetahApplicationInfo.getActivationState().toString();
        boolean isNeedActivate = cheetahApplicationInfo.isNeedActivate();
        String moduleID = cheetahApplicationInfo.getModuleID();
        String groupID = cheetahApplicationInfo.getGroupID();
        String tool = cheetahApplicationInfo.getTool();
        String type = cheetahApplicationInfo.getApplicationType().toString();
        boolean isUpdateAllowed = cheetahApplicationInfo.isUpdateAllowed();

        setNodeValue(element, TAG_APP_NAME, applicationName);
        setNodeValue(element, TAG_VERSION, version);
        setNodeValue(element, TAG_PIECEMARK, piecemark);
        setNodeValue(element, TAG_TERM, term);
        setNodeValue(element, TAG_LICENSE_UID, licenseUID);
        setNodeValue(element, TAG_ACTIVATION_STATE, activationState);

        String s_isNeedActivate;
        if (isNeedActivate) {
            s_isNeedActivate = STRING_TRUE;
        } else {
            s_isNeedActivate = STRING_FALSE;
        }

        String updateAllowed;
        if (isUpdateAllowed) {
            updateAllowed = STRING_TRUE;
        } else {
            updateAllowed = STRING_FALSE;
        }

        // Unlike the other fields, IS_NEED_ACTIVATE is updated only when the element already has
        // it; it is never added here.
        Element cElement = getNode(element, TAG_IS_NEED_ACTIVATE);
        if (cElement != null) {
            setNodeValue(element, TAG_IS_NEED_ACTIVATE, s_isNeedActivate);
        }
        setNodeValue(element, TAG_MODULE_ID, moduleID);
        setNodeValue(element, TAG_LICENSE_TYPE, cheetahApplicationInfo.getLicenseType().toString());
        setNodeValue(element, TAG_EXPIRATION_DATE, cheetahApplicationInfo.getExpirationDateStr());
        setNodeValue(element, TAG_EXPIRATION_TERM, cheetahApplicationInfo.getExpirationTerm());
        setNodeValue(element, TAG_GROUP_ID, groupID);
        setNodeValue(element, TAG_TOOL, tool);
        setNodeValue(element, TAG_APP_TYPE, type);
        setNodeValue(element, TAG_UPDATE_ALLOWED, updateAllowed);
    }

    /**
     * 指定したアプリを削除する。
     * 
     * @param doc
     *            XMLドキュメント
     * @param targetProductID
     *            削除対象の製品ID
     */
    private void removeCheetahApplicationInfoDocument(Document doc, String targetProductID) throws Exception {
        // Matches every element with the product ID, parent and children alike. If none is found,
        // it throws before making any change.
        Element root = doc.getDocumentElement();
        List<Element> element = searchCheetahApplicationInfoDocument(doc, targetProductID);
        // アプリ情報が存在しない場合は、例外を投げる。
        if (element.size() <= 0) {
            Log.e(TAG, "not exists app info");
            throw new Exception();
        }
        for (Element childElemnt : element) {
            // An element already detached earlier in this loop, by the package-name removal below,
            // has no parent node. It is skipped so that removeChild is not called on it a second
            // time.
            if (childElemnt.getParentNode() == null) {
                continue;
            }
            // The package name is read before detaching, so the pass below can also drop any other
            // record with that package, including records under a different product ID.
            String packageName = getNodeValue(childElemnt, TAG_PACKAGE_NAME);
            root.removeChild(childElemnt);
            try {
                // That pass throws when nothing else matches, which is the usual case, so the
                // exception is only logged.
                removeCheetahApplicationInfoDocumentFromPackageName(doc, packageName);
            } catch (Exception clearEx) {
                Log.d(TAG, "clear all CheetahApplicationInfo: " + packageName);
            }
        }
    }

    /**
     * packageNameからアプリを削除する。
     * 
     * @param doc
     *            XMLドキュメント
     * @param targetPkgName
     *            削除対象のパッケージ名
     */
    private void removeCheetahApplicationInfoDocumentFromPackageName(Document doc, String targetPkgName) throws Exception {

        // Throws before any change when no element has the package name. Matches are collected
        // into a list first and detached afterwards, so removing them does not disturb the live
        // NodeList that the search walks.
        Element root = doc.getDocumentElement();
        List<Element> elements = searchCheetahApplicationInfoDocumentFromPackageName(doc, targetPkgName);
        // アプリ情報が存在しない場合は、例外を投げる。
        if (elements.isEmpty()) {
            Log.e(TAG, "not exists app info");
            throw new Exception();
        }
        for (Element element : elements) {
            root.removeChild(element);
        }
    }

    /**
     * アプリのMAPを取得する。
     * 
     * @param doc
     *            XMLドキュメント
     * @return 全アプリの情報を含むMAP
     */
    private HashMap<String, CheetahApplicationInfo> getCheetahApplicationInfoMap(Document doc) {

        HashMap<String, CheetahApplicationInfo> cheetahApplicationInfoHashMap = new HashMap<String,CheetahApplicationInfo>();
        HashMap<String, CheetahApplicationInfo> tmpCheetahApplicationInfoParentHashMap = new HashMap<String,CheetahApplicationInfo>();
        HashMap<String, List<CheetahApplicationInfo>> tmpCheetahApplicationInfoChildHashMap = new HashMap<String,List<CheetahApplicationInfo>>();

        Element root = doc.getDocumentElement();
        // getElementsByTagName walks all descendants in document order; records are only ever
        // written as direct children of the root.
        NodeList list = root.getElementsByTagName(TAG_APP_INFO);
        for (int i = 0; i < list.getLength(); i++) {
            Element element = (Element) list.item(i);
            String productID = element.getAttribute(ATTRIBUTE_PRODUCT_ID);

            Attr attr = element.getAttributeNode(ATTRIBUTE_PARENT);
            String parentFlg;
            // A record is a parent only when PARENT exists and parses as true, ignoring case;
            // otherwise it is grouped as a child under its PRODUCT_ID.
            if (attr != null && Boolean.parseBoolean(parentFlg = attr.getValue())) {
                CheetahApplicationInfo cheetahApplicationInfo = getCheetahApplicationInfoMapSub(element);
                tmpCheetahApplicationInfoParentHashMap.put(productID, cheetahApplicationInfo);
            } else {
                if (!tmpCheetahApplicationInfoChildHashMap.containsKey(productID)) {
                    List<CheetahApplicationInfo> cheetahApplicationInfoList = new ArrayList<CheetahApplicationInfo>();
                    tmpCheetahApplicationInfoChildHashMap.put(productID, cheetahApplicationInfoList);
                }
                List<CheetahApplicationInfo> cheetahApplicationInfoList = tmpCheetahApplicationInfoChildHashMap
                        .get(productID);
                CheetahApplicationInfo cheetahApplicationInfo = getCheetahApplicationInfoMapSub(element);
                cheetahApplicationInfoList.add(cheetahApplicationInfo);
            }
        }

        // Only parents become keys in the map. For example, elements A(P1, PARENT=true), B(P1),
        // C(P1) and D(P2) give one key, P1, whose info carries the list [B, C]. D has no parent,
        // so it is left out.
        for (String productID : tmpCheetahApplicationInfoParentHashMap.keySet()) {
            CheetahApplicationInfo parent = tmpCheetahApplicationInfoParentHashMap.get(productID);

            if (tmpCheetahApplicationInfoChildHashMap.containsKey(productID)) {
                List<CheetahApplicationInfo> childList = tmpCheetahApplicationInfoChildHashMap.get(productID);

                parent.setApplicationInfoList(childList);
            }
            cheetahApplicationInfoHashMap.put(productID, parent);
        }
        return cheetahApplicationInfoHashMap;
    }

    /**
     * Builds one info object from an element's child tags. Absent tags read as empty strings, and
     * every tag other than ACTIVATION_STATE is read this way.
     */
    private CheetahApplicationInfo getCheetahApplicationInfoMapSub(Element element) {

        String applicationName = getNodeValue(element, TAG_APP_NAME);
        String version = getNodeValue(element, TAG_VERSION);
        String piecemark = getNodeValue(element, TAG_PIECEMARK);
        String term = getNodeValue(element, TAG_TERM);
        String productID = element.getAttribute(ATTRIBUTE_PRODUCT_ID);
        String licenseUID = getNodeValue(element, TAG_LICENSE_UID);
        String s_isNeedActivate = getNodeValue(element, TAG_IS_NEED_ACTIVATE);
        boolean isNeedActivate;
        // Only the exact text false turns the flag off. Empty, missing or any other text, such as
        // False, reads as true.
        if (STRING_FALSE.equals(s_isNeedActivate)) {
            isNeedActivate = false;
        } else {
            isNeedActivate = true;
        }
        String moduleID = getNodeValue(element, TAG_MODULE_ID);
        String tmpActivationState = getNodeValue(element, TAG_ACTIVATION_STATE);
        // valueOf throws IllegalArgumentException for an empty or unknown name, so a record
        // without a valid activation state makes the whole read fail.
        ApplicationInfoActivateState activationState = ApplicationInfoActivateState.valueOf(tmpActivationState);
        String packageName = getNodeValue(element, TAG_PACKAGE_NAME);

        CheetahApplicationInfo cheetahApplicationInfo = new CheetahApplicationInfo(applicationName, version, piecemark,
                term, productID, licenseUID, activationState, packageName, isNeedActivate, moduleID, false, null);

        String appType = getNodeValue(element, TAG_APP_TYPE);
        String updateAllowed = getNodeValue(element, TAG_UPDATE_ALLOWED);
        boolean isUpdateAllowed;
        // Same rule as IS_NEED_ACTIVATE: anything other than the exact text false, including a
        // missing tag, allows updates.
        if(STRING_FALSE.equals((updateAllowed))) {
            isUpdateAllowed = false;
        } else {
            isUpdateAllowed = true;
        }
        cheetahApplicationInfo.setApplicationType(appType);

        cheetahApplicationInfo.setApplicationType(getNodeValue(element, TAG_APP_TYPE));
        cheetahApplicationInfo.setLicenseType(getNodeValue(element, TAG_LICENSE_TYPE));
        cheetahApplicationInfo.setExpirationDate(getNodeValue(element, TAG_EXPIRATION_DATE));
        cheetahApplicationInfo.setExpirationTerm(getNodeValue(element, TAG_EXPIRATION_TERM));
        cheetahApplicationInfo.setGroupID(getNodeValue(element, TAG_GROUP_ID));
        cheetahApplicationInfo.setTool(getNodeValue(element, TAG_TOOL));
        cheetahApplicationInfo.setUpdateAllowed(isUpdateAllowed);

        return cheetahApplicationInfo;
    }

    /**
     * XMLドキュメントにタグと値を追加する
     * 
     * @param doc
     *            XMLドキュメント
     * @param parent
     *            親のエレメント
     * @param tag
     *            タグ
     * @param value
     *            値
     */
    private void addElement(Document doc, Element parent, String tag, String value) {
        // Always appends a new element, even when one with the same tag already exists;
        // setNodeValue is the path that avoids duplicate tags.
        Element element = doc.createElement(tag);
        parent.appendChild(element);
        addElementValue(doc, element, value);
    }

    /**
     * XMLドキュメントに値を設定する
     * 
     * @param doc
     *            XMLドキュメント
     * @param element
     *            値を設定するエレメント
     * @param value
     *            値
     */
    private void addElementValue(Document doc, Element element, String value) {
        // The element gets exactly one text child, which setNodeValue and getNodeValue later reach
        // through getFirstChild.
        Text textContents = doc.createTextNode(value);
        element.appendChild(textContents);
    }

    /**
     * XMLドキュメントに値を設定する
     * 
     * @param element
     *            親のエレメント
     * @param tagName
     *            タグ
     * @param value
     *            値
     */
    private void setNodeValue(Element element, String tagName, String value) {
        // Updates the first matching descendant with this tag, or adds the tag when it is absent.
        Element cElement = getNode(element, tagName);
        if (cElement == null) {
            addElement(element.getOwnerDocument(), element, tagName, value);
        } else {
            // An element with no child node, such as one read back after an empty value was saved,
            // gets a new text node instead.
            if (cElement.getFirstChild() != null) {
                cElement.getFirstChild().setNodeValue(value);
            } else {
                addElementValue(cElement.getOwnerDocument(), cElement, value);
            }
        }
    }

    /**
     * Returns empty when the tag is missing or has no child node, because the NullPointerException
     * that follows is swallowed. Otherwise it returns the value of the first child node only.
     */
    private String getNodeValue(Element element, String tagName) {
        Element cElement = getNode(element, tagName);
        String value = STRING_EMPTY;
        try {
            value = cElement.getFirstChild().getNodeValue();
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * parent Element から 指定したタグのノードを取得する。
     * 
     * @param element
     *            親のエレメント
     * @param tagName
     *            タグ
     */
    private Element getNode(Element element, String tagName) {
        // Searches all descendants, not only direct children, and returns the first match in
        // document order. It returns null when there is none, because item(0) on an empty list
        // returns null.
        Element cElement = (Element) element.getElementsByTagName(tagName).item(0);
        return cElement;
    }

    /**
     * XMLドキュメントからアプリを検索する。
     * 
     * @param doc
     *            XMLドキュメント
     * @param targetProductID
     *            検索対象の製品ID
     */
    private List<Element> searchCheetahApplicationInfoDocument(Document doc, String targetProductID) {
        // Matches PRODUCT_ID exactly, with case counting. An element without the attribute has an
        // empty ID. A null target throws NullPointerException as soon as there is at least one
        // APP_INFO element.
        List<Element> elementList = new ArrayList<Element>();
        Element root = doc.getDocumentElement();
        NodeList list = root.getElementsByTagName(TAG_APP_INFO);
        for (int i = 0; i < list.getLength(); i++) {
            Element element = (Element) list.item(i);
            String productID = element.getAttribute(ATTRIBUTE_PRODUCT_ID);
            if (targetProductID.equals(productID)) {
                elementList.add(element);
            }
        }
        return elementList;
    }

    /**
     * Splits the matches for one product ID. The element flagged PARENT=true is returned, and if
     * several are flagged, the last one wins. Every other element is put in the map. If no element
     * is flagged, it throws.
     */
    private Element structCheetahApplicationInfoMap(List<Element> elementList,
            HashMap<String, Element> childElementHashMap) throws Exception {

        Element parentElement = null;
        for (Element element : elementList) {

            Attr attr = element.getAttributeNode(ATTRIBUTE_PARENT);
            if (attr != null) {
                String parentFlg = attr.getValue();
                if (Boolean.parseBoolean(parentFlg)) {
                    parentElement = element;
                    continue;
                }
            }
            // Children are keyed by their NAME text, so when two share a name, the later one in
            // document order replaces the earlier one and only that one is updated.
            String pkgName = getNodeValue(element, TAG_APP_NAME);
            childElementHashMap.put(pkgName, element);
        }
        if (parentElement == null) {
            Log.e(TAG, "not exists parent app info");
            throw new Exception();
        }
        return parentElement;
    }

    /**
     * Matches PACKAGE_NAME exactly. A record without that tag has an empty name and matches only
     * an empty target.
     */
    private List<Element> searchCheetahApplicationInfoDocumentFromPackageName(Document doc, String targetPkgName) {
        List<Element> elements = new ArrayList<Element>();
        Element root = doc.getDocumentElement();
        NodeList list = root.getElementsByTagName(TAG_APP_INFO);
        for (int i = 0; i < list.getLength(); i++) {
            Element element = (Element) list.item(i);
            String pkgName = getNodeValue(element, TAG_PACKAGE_NAME);
            if (targetPkgName.equals(pkgName)) {
                elements.add(element);
            }
        }
        return elements;
    }

    /**
     * Does nothing unless the info is non-null and flagged to save its .dalp file. It creates the
     * base directory and the per-package directory, lets every user read and enter the package
     * directory, and copies the source file there under its own name. Each failure is logged and
     * stops the copy without throwing.
     */
    public static void copyDalpFile(CheetahApplicationInfo cheetahApplicationInfo) {
        boolean result;
        if ((null != cheetahApplicationInfo) && cheetahApplicationInfo.isDalpFileSave()) {
            String pkgName = cheetahApplicationInfo.getPackageName();
            new FileIOUtil();
            result = FileIOUtil.makeDirectory(DALP_FILE_SAVE_DIR);
            if (result) {

                // For example, for package com.example.app the target directory is the base
                // directory followed by com.example.app, and a source named app.dalp is copied
                // there as app.dalp.
                String dirName = DALP_FILE_SAVE_DIR + pkgName;

                result = FileIOUtil.makeDirectory(dirName);
                if (result) {
                    File destDir = new File(dirName);
                    destDir.setReadable(true, false);
                    destDir.setExecutable(true, false);

                    String sourcePath = cheetahApplicationInfo.getDalpFilePath();
                    if (sourcePath != null) { 
                        File srcFile = new File(sourcePath);

                        if (srcFile.exists()) {
                            String destPath = dirName + "/" + srcFile.getName();
                            try {
                                FileIOUtil.copyTransfer(sourcePath, destPath);
                            } catch (java.io.IOException e) {
                                Log.e(TAG, "copyDalpFile : copy error");
                            }
                            // After the copy attempt, whether or not it succeeded, the destination
                            // is made readable to all and the info's dalp path is cleared. A
                            // second call with the same info therefore copies nothing.
                            File destFile = new File(destPath);
                            destFile.setReadable(true, false);
                            cheetahApplicationInfo.setDalpFilePath(null);
                        }
                    } else {
                        Log.i(TAG, "copyDalpFile: sourcePath is null. Not copied.");
                    }
                } else {
                    Log.e(TAG, "addCheetahApplicationInfo: mkDir failed. -> " + dirName);
                }

            } else {
                Log.e(TAG, "addCheetahApplicationInfo: mkDir failed. -> " + DALP_FILE_SAVE_DIR);
            }
        }
    }

    /*
     * フォルダを再帰的に削除
     */
    public static void deleteFile(File file) {
        try {
            if (file.exists()) {
                if (file.isFile()) {
                    boolean ret = file.delete();
                    Log.i(TAG, "delete path:" + file.getPath() + "ret:" + ret);
                } else {
                    // The directory's own delete result is not checked; the delete can only
                    // succeed once every entry inside has been removed.
                    File[] files = file.listFiles();
                    for (int i = 0; i < files.length; i++) {
                        deleteFile(files[i]);
                    }
                    file.delete();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "<Exception>", e);
        }
    }

    /**
     * zipファイルからapkファイル、dalpファイルを取得し アプリ情報を生成する。
     *
     * @param context コンテキスト
     * @param zipFile zipファイル
     * @return アプリ情報。zipファイルでない場合は、null
     */
    public CheetahApplicationInfo createCheetahApplicationInfo(Context context, File zipFile) throws Exception {
        // The installed records are read first, so a read failure propagates before the zip is
        // touched.
        HashMap<String, CheetahApplicationInfo> installedApplicationInfoMap = readCheetahApplicationInfo();

        File apkFile;
        File dalpFile;
        try {
            // A file that is not a zip is signalled by IllegalArgumentException from the fetch
            // helpers and turns into a null result; other exceptions propagate to the caller.
            apkFile = FileIOUtil.fetchApkFileFromZip(zipFile);
            dalpFile = FileIOUtil.fetchDalpFileFromZip(zipFile);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, zipFile.getName() + " is not zip File");
            return null;
        }

        // getPackageArchiveInfo reads the apk without installing it. When it returns null, the
        // packageName access below throws NullPointerException out of this method.
        PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(apkFile.getPath(),
                PackageManager.GET_ACTIVITIES);
        // Only the first app entry read from the .dalp file is used, and get(0) throws if that
        // list is empty.
        CheetahApplicationInfo info = (CheetahApplicationInfo) DALPInfoUtil.readAppInfo(dalpFile,
                new CheetahRequestParameter().getCountryCode()).get(0);
        info.setPackageName(packageInfo.packageName);
        String versionName = packageInfo.versionName;
        // The version name is split at underscores. For 1A2B_1.0.3, the piecemark is 1A2B and the
        // version is 1.0.3. A name with no underscore gives a one-element array, so the version
        // comes out empty while the piecemark takes the whole name.
        try {
            info.setPiecemark(fetchPieceMark(versionName));
        } catch (ArrayIndexOutOfBoundsException e) {
            info.setPiecemark(STRING_EMPTY);
        }

        try {
            info.setVersion(fetchVersion(versionName));
        } catch (ArrayIndexOutOfBoundsException e) {
            info.setVersion(STRING_EMPTY);
        }
        // The term is the same fixed value for every app built this way.
        info.setTerm("TYPEJ_APPLICATION");
        // When the product ID is already installed, the license type and UID, activation state,
        // expiration date and term, group ID and application type are taken from the stored
        // record. The remaining fields come from the zip.
        CheetahApplicationInfo installedInfo = installedApplicationInfoMap.get(info.getProductID());
        if (null != installedInfo) {
            info.setLicenseType(installedInfo.getLicenseType());
            info.setLicenseUID(installedInfo.getLicenseUID());
            info.setActivationState(installedInfo.getActivationState());
            info.setExpirationDate(installedInfo.getExpirationDate());
            info.setExpirationTerm(installedInfo.getExpirationTerm());
            info.setGroupID(installedInfo.getGroupID());
            info.setApplicationType(installedInfo.getApplicationType());
        }
        return info;
    }

    /**
     * Returns the second underscore segment; a null or empty name gives empty. With more than two
     * segments, as in a_b_c, only b is kept. A name with no underscore throws
     * ArrayIndexOutOfBoundsException, which the caller turns into an empty version.
     */
    private String fetchVersion(String versionName) {
        String s = STRING_EMPTY;

        String[] ss;
        try {
            ss = splitVersionName(versionName);
        } catch (IllegalArgumentException e) {
            return s;
        }
        s = ss[1];

        return s;
    }

    /**
     * Returns the first segment, which is the whole name when there is no underscore. A name made
     * only of underscores splits into an empty array, so index 0 throws as well and the caller
     * falls back to empty.
     */
    private String fetchPieceMark(String versionName) {
        String s = STRING_EMPTY;

        String[] ss;
        try {
            ss = splitVersionName(versionName);
        } catch (IllegalArgumentException e) {
            return s;
        }
        s = ss[0];

        return s;
    }

    /**
     * Split versionName to piecemark and version.
     *
     * @param versionName
     * @return segment of VersionName.
     *         0 : piecemark.
     *         1 : version.
     * @throws IllegalArgumentException if versionName is empty.
     */
    private String[] splitVersionName(String versionName) {
        // TextUtils.isEmpty covers both null and the empty string; both fetch helpers turn this
        // exception into an empty result.
        if (TextUtils.isEmpty(versionName)) {
            Log.w(TAG, "Failed to fetch version from VersionName. VersionName is null");
            throw new IllegalArgumentException();
        }

        try {
            // split drops trailing empty segments, so 1A2B_ gives the single element 1A2B, while
            // _1.0 gives an empty piecemark followed by 1.0.
            String[] split = versionName.split("_");

            return split;
        } catch (PatternSyntaxException e) {
            Log.w(TAG, "Failed to fetch version from VersionName :: Original : " + versionName);
            throw new IllegalArgumentException();
        }
    }
}
