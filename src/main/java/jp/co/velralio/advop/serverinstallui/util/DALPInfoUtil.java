/*
 * Reads a DALP XML descriptor with the DOM parser and answers three questions about it: whether
 * install needs a reboot, whether it needs a hard disk, and which application entries it
 * describes. Each method parses the file on its own, and nothing is cached between calls. Each
 * looks only at direct children of the root element, plus one level below apk_app_info or
 * information. A flag counts as true only when its text is exactly "true", except need_activate,
 * which counts as false only for exactly "false". isNeedReboot and readAppInfo pass parser and I/O
 * exceptions to the caller, while isNeedHdd logs them and answers false.
 */
package jp.co.velralio.advop.serverinstallui.util;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.co.velralio.advop.serverinstallui.ApplicationInfoActivateState;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfo;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DALPInfoUtil {

	private static final String INFORMATION_TAG = "information";
	private static final String TITLE_TAG = "title";
	private static final String VERSION_TAG = "application-ver";
	private static final String PRODUCT_ID_TAG = "product-id";
	private static final String NEED_ACTIVATE_TAG = "need_activate";
	private static final String MODULE_ID_TAG = "module_id";
	private static final String NEED_HDD_TAG = "need_hdd";
	private static final String APK_APP_INFO_TAG = "apk_app_info";
	private static final String DALP_FILE_SAVE = "dalpfile-save";
	private static final String ATTRIBUTE_SAVE = "save";
	private static final String NEED_REBOOT_TAG = "need_reboot";
	private static final String DALP_LOCALE_JAPAN = "ja";
	private static final String LOCALE_ATTR = "locale";
	private static final String TAG = "Inst:Srv:DalpUtil";

	/**
	 * Returns false for a null file or when there is no need_reboot element. If there are several
	 * need_reboot elements, or several apk_app_info elements, the last one in document order
	 * decides, because each match overwrites the result.
	 */
	public static boolean isNeedReboot(File dalpInfo)
			throws SAXException, IOException, ParserConfigurationException {

		boolean isNeedReboot = false;
		if (dalpInfo == null) {
			return isNeedReboot;
		}

		Log.i(TAG, "isNeedReboot");

		Document doc = null;
		DocumentBuilder db = DocumentBuilderFactory.newInstance()
				.newDocumentBuilder();
		doc = db.parse(dalpInfo);
		Element root = doc.getDocumentElement();
		NodeList contents = root.getChildNodes();
		for (int i = 0; i < contents.getLength(); i++) {
			Node content = contents.item(i);
			if (content instanceof Element) {
				if (((Element) content).getTagName().equals(APK_APP_INFO_TAG)) {
					NodeList items = content.getChildNodes();
					for (int j = 0; j < items.getLength(); j++) {
						if (items.item(j).getNodeName().equals(NEED_REBOOT_TAG)) {
							String sIsRebootActivate = items.item(j)
									.getTextContent();
							if ("true".equals(sIsRebootActivate)) {
								isNeedReboot = true;
							} else {
								isNeedReboot = false;
							}
						}
					}
				}
			}
		}
		return isNeedReboot;
	}

	/**
	 * Works in two passes over the root's children. The first pass gathers the shared fields:
	 * product-id, need_activate, module_id and the save attribute of dalpfile-save. The second
	 * pass turns information elements into entries built from those values. An information element
	 * with a locale attribute yields an entry only when machineDestination is "JAPAN_CHT" and the
	 * locale starts with "ja". One without a locale becomes the fallback. A null file gives an
	 * empty list.
	 */
	public static List<CheetahApplicationInfo> readAppInfo(File dalpInfo,
			String machineDestination)
			throws SAXException, IOException, ParserConfigurationException {

		List<CheetahApplicationInfo> ret = new ArrayList<CheetahApplicationInfo>();
		CheetahApplicationInfo alterRet = null;

		String appName = "";
		String version = "";
		String revision = "";
		String format = "";
		String productId = "";
		String uid = "";

		// need_activate defaults to true, so a missing element, or any text other than exactly
		// "false", means activation is needed.
		boolean isNeedActivate = true;
		String moduleID = "";
		boolean isDalpFileSave = false;
		String dalpPath = "";

		if (dalpInfo != null) {

			Log.i("AppInstaller", "DALPInfoUtil:start machineDestination:"
					+ machineDestination);
			Document doc = null;
			DocumentBuilder db = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder();
			doc = db.parse(dalpInfo);
			Element root = doc.getDocumentElement();
			NodeList contents = root.getChildNodes();

			for (int i = 0; i < contents.getLength(); i++) {
				Node content = contents.item(i);

				if (content instanceof Element) {
					if (((Element) content).getTagName()
							.equals(PRODUCT_ID_TAG)) {
						productId = content.getTextContent();
					}
				}
				if (content instanceof Element) {
					if (((Element) content).getTagName()
							.equals(APK_APP_INFO_TAG)) {
						NodeList items = content.getChildNodes();
						for (int j = 0; j < items.getLength(); j++) {
							String text = items.item(j).getNodeName();
							if (text.equals(NEED_ACTIVATE_TAG)) {
								String sIsNeedActivate = items.item(j)
										.getTextContent();
								if ("false".equals(sIsNeedActivate)) {
									isNeedActivate = false;
								} else {
									isNeedActivate = true;
								}
							}
							if (text.equals(MODULE_ID_TAG)) {
								moduleID = items.item(j).getTextContent();
							}
						}
					}
				}
				// Saving turns on only when the save attribute's value is exactly "true"; a
				// missing attribute or element leaves it off.
				if (content instanceof Element) {
					if (((Element) content).getTagName().equals(
							DALP_FILE_SAVE)) {
						Element element = (Element) content;
						Attr attr = element.getAttributeNode(ATTRIBUTE_SAVE);
						if (attr != null) {
							String sDalpFileSave = attr.getNodeValue();
							if ("true".equals(sDalpFileSave)) {
								isDalpFileSave = true;
							}
						}
					}
				}
			}
			Log.i("Inst:Srv:DalpUtil", "load isNctive:" + isNeedActivate);

			// appName and version are not reset for each information element, so a title or
			// version missing from one element keeps the value read from an earlier one.
			for (int i = 0; i < contents.getLength(); i++) {
				Node content = contents.item(i);

				if (content instanceof Element) {
					if (((Element) content).getTagName().equals(
							INFORMATION_TAG)) {
						NodeList items = content.getChildNodes();
						String locale = null;
						if (content.getAttributes().getNamedItem(LOCALE_ATTR) != null) {
							locale = content.getAttributes()
									.getNamedItem(LOCALE_ATTR).getNodeValue();

							// For example, locale "ja_JP" with destination "JAPAN_CHT" adds an
							// entry. The same locale with any other destination, or locale "en",
							// is skipped entirely and does not become the fallback.
							if ("JAPAN_CHT".equals(machineDestination)
									&& locale.startsWith(DALP_LOCALE_JAPAN)) {

								for (int j = 0; j < items.getLength(); j++) {
									String text = items.item(j).getNodeName();

									if (text.equals(TITLE_TAG)) {
										appName = items.item(j)
												.getTextContent();
									} else if (text.equals(VERSION_TAG)) {
										version = items.item(j)
												.getTextContent();
									}

								}
								if (isDalpFileSave) {
									dalpPath = dalpInfo.getPath();
								}
								CheetahApplicationInfo info = new CheetahApplicationInfo(
										appName, version, revision, format,
										productId, uid,
										ApplicationInfoActivateState.DEACTIVATED,
										isNeedActivate, moduleID,
										isDalpFileSave, dalpPath);
								ret.add(info);

							}
						} else {
							// Each information element without a locale replaces alterRet, so the
							// last such element in the document is the one used as the fallback.
							for (int j = 0; j < items.getLength(); j++) {
								String text = items.item(j).getNodeName();

								if (text.equals(TITLE_TAG)) {
									appName = items.item(j).getTextContent();
								} else if (text.equals(VERSION_TAG)) {
									version = items.item(j).getTextContent();
								}

							}
							// The fallback stores null instead of a path when saving is off.
							if (isDalpFileSave) {
								dalpPath = dalpInfo.getPath();
							} else {
								dalpPath = null;
							}
							alterRet = new CheetahApplicationInfo(appName,
									version, revision, format, productId, uid,
									ApplicationInfoActivateState.DEACTIVATED,
									isNeedActivate, moduleID, isDalpFileSave,
									dalpPath);
						}
					}
				}
			}
			// Localized entries take priority: the fallback is added only when no localized entry
			// was added. The result therefore holds either zero or more localized entries, or the
			// single fallback entry.
			if (ret.size() == 0 && alterRet != null) {
				ret.add(alterRet);
			}
		}

		return ret;
	}

	/**
	 * Unlike the other readers, parse failures are logged and reported as false instead of thrown.
	 * The first need_hdd found under an apk_app_info element decides the answer at once, even if
	 * later elements also carry one.
	 */
	public static boolean isNeedHdd(File dalpFile) {
		if (dalpFile == null) {
			return false;
		}

		Document doc = null;
		try {
			DocumentBuilder db = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder();
			doc = db.parse(dalpFile);
		} catch (SAXException e) {
			Log.e(TAG, "SAXException", e);
			return false;
		} catch (IOException e) {
			Log.e(TAG, "IOException", e);
			return false;
		} catch (ParserConfigurationException e) {
			Log.e(TAG, "ParserConfigurationException", e);
			return false;
		}
		Element root = doc.getDocumentElement();
		NodeList contents = root.getChildNodes();
		for (int i = 0; i < contents.getLength(); i++) {
			Node content = contents.item(i);
			if (content instanceof Element) {
				if (((Element) content).getTagName().equals(APK_APP_INFO_TAG)) {
					NodeList items = content.getChildNodes();
					for (int j = 0; j < items.getLength(); j++) {
						if (items.item(j).getNodeName().equals(NEED_HDD_TAG)) {
							String needHddTag = items.item(j).getTextContent();
							return "true".equals(needHddTag);
						}
					}
				}
			}
		}
		return false;
	}

}
