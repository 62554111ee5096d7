/*
 * Builds a JSON list of installed applications from the application info document and writes it to
 * a public file, returning that file's path or null. getApplicationInfoListPath decides from the
 * ZooVersion record and the two files' modification times whether to rebuild;
 * syncApplicationInfoList reads the document, groups each product with its group members, and
 * hands the list to outputApplicationInfoList, which serializes it with Gson. setContext must be
 * called first, because mContext feeds ZooVersion and the uninstall-limit check.
 */
package jp.co.velralio.advop.serverinstallui;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.velralio.advop.installer.zoo.ZooVersion;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfo;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfoDocument;
import jp.co.velralio.advop.serverinstallui.util.MetaDataUtils;

public class ApplicationInfoList {
	private final static String TAG = "Inst:Srv:AppInfoList";
	private final static String APP_LIST_EXPORT_JSON_FILE_PATH = "/ricoh/installer/public";
	private final static String APP_LIST_EXPORT_JSON_FILE_NAME_FULL = APP_LIST_EXPORT_JSON_FILE_PATH + "/" + "InstalledAppList.json";
	private final static String APP_LIST_EXPORT_JSON_FILE_NAME = "InstalledAppList.json";
	private final static String APP_INFO_FILE = "/data/ricoh/installer/cheetah/AppInfo.xml";
	private Context mContext = null;

	public void setContext(Context context){
		mContext = context;
	}

	/**
	 * Returns "market" only when a context is given and the metadata check reports the package as
	 * not uninstall-limited; in every other case the app is labelled "other".
	 */
	private String setInCaseLimitUninstall(Context context, CheetahApplicationInfo cheetahApplicationInfo) {
		String from = "other";
		if(context != null) {
			if(!MetaDataUtils.isLimitedUnistall(mContext, cheetahApplicationInfo.getPackageName())) {
				from = "market";
			}
		}
		return from;
	}

	/**
	 * アプリケーション情報を読み込みJSONファイルを出力する
	 *
	 * @return true:成功時 false:失敗時
	 */
	private boolean syncApplicationInfoList() {
		List<GroupInfo> mAppInfoList = new ArrayList<GroupInfo>();
		// GroupIDのあるSubAppが同一リストに複数現れる可能性がある
		// 一度出力したアプリIDは以下リスト拡張対象から除外する
		CheetahApplicationInfoDocument caid = new CheetahApplicationInfoDocument(null);
		try {
			Map<String, CheetahApplicationInfo> map =  caid.readCheetahApplicationInfo();
			// Holds every product ID already emitted, whether as a top-level entry or as a group
			// member. For example, if A and B share a group and A is visited first, B goes into
			// A's group and B's own key is skipped later.
			List<String> productIDList = new ArrayList<String>();
			for (Iterator<String> iterator = map.keySet().iterator(); iterator.hasNext();) {
				String productID = (String) iterator.next();
				if(productIDList.contains(productID)){
					continue;
				}else{
					productIDList.add(productID);
				}

				GroupInfo groupInfo = new GroupInfo();
				CheetahApplicationInfo cheetahApplicationInfo = map.get(productID);
				AppInfo appInfo = new AppInfo();
				appInfo.product_id = cheetahApplicationInfo.getProductID();
				appInfo.version = cheetahApplicationInfo.getVersion();
				// Only "allow" or "prohibit" can come out here, because settingValueOf never
				// yields NOT_APPLICABLE.
				appInfo.update = UpdateSetting.settingValueOf(cheetahApplicationInfo.isUpdateAllowed()).getValue();
				if("market".equals(cheetahApplicationInfo.getTool())){
					appInfo.from = "market";
				}else{
					appInfo.from = setInCaseLimitUninstall(mContext, cheetahApplicationInfo);
				}

				groupInfo.products.add(appInfo);
				String group_id = "";
				// A null or empty group ID counts as no group, so only products with a real group
				// ID have their members expanded into the same GroupInfo.
				if(TextUtils.isEmpty(cheetahApplicationInfo.getGroupID())){
					group_id = null;
				}else{
					group_id = cheetahApplicationInfo.getGroupID();
				}

				if(group_id != null ){
					// If the returned members include the current product, it is skipped, because
					// its ID was added to productIDList above.
					List<CheetahApplicationInfo> list = caid.getGroupInfo(cheetahApplicationInfo);
					for(CheetahApplicationInfo cai : list){
						String key = cai.getProductID();
						if(productIDList.contains(key)){
							continue;
						}else{
							productIDList.add(key);
						}
						AppInfo tmpAppInfo = new AppInfo();
						tmpAppInfo.product_id = cai.getProductID();
						tmpAppInfo.version = cai.getVersion();
						if("market".equals(cai.getTool())){
							tmpAppInfo.from = "market";
						}else{
							tmpAppInfo.from = setInCaseLimitUninstall(mContext, cai);
						}
						tmpAppInfo.update = UpdateSetting.settingValueOf(cai.isUpdateAllowed()).getValue();
						groupInfo.products.add(tmpAppInfo);
					}
				}
				mAppInfoList.add(groupInfo);
			}
		} catch (Exception e) {
			Log.e(TAG, "<Exception>", e);
			// On any read failure the list is emptied and nothing is written, so failure is
			// reported rather than a partial or empty list.
			mAppInfoList.clear();
			return false;
		}
		// The file is written only after the whole document has been read, so a read failure never
		// replaces an existing file.
		return outputApplicationInfoList(mAppInfoList);
	}

	private synchronized boolean outputApplicationInfoList(List<GroupInfo> mAppInfoList) {
		OutputStreamWriter outputStreamWriter = null;
		try {
			File publicDir = new File(APP_LIST_EXPORT_JSON_FILE_PATH);
			if (!publicDir.exists()) {
				// The result of mkdirs is not checked; if the directory is still missing, opening
				// the stream throws FileNotFoundException and the method returns false.
				publicDir.mkdirs();
			}
			// FileOutputStream truncates any existing file and the writer uses the platform
			// default charset; data reaches the file only when the writer is closed in finally.
			outputStreamWriter = new OutputStreamWriter(new FileOutputStream(APP_LIST_EXPORT_JSON_FILE_NAME_FULL));
			Gson gson = new Gson();
			String json = gson.toJson(mAppInfoList);
			outputStreamWriter.write(json);
			File jsonFile = new File(APP_LIST_EXPORT_JSON_FILE_NAME_FULL);
			// The file and its directory become readable and traversable by all users but writable
			// only by the owner.
			jsonFile.setReadable(true, false);
			jsonFile.setWritable(true, true);
			jsonFile.setExecutable(true, false);
			publicDir.setReadable(true, false);
			publicDir.setWritable(true, true);
			publicDir.setExecutable(true, false);
			Log.i(TAG, "syncAppInfoList success");
			// The finally block still runs after this; if close throws there, its return false
			// replaces this true.
			return true;
		} catch (FileNotFoundException e) {
			Log.e(TAG, "<FileNotFoundException>", e);
		} catch (IOException e) {
			Log.e(TAG, "<IOEXception>", e);
		} finally {
			try {
				if (outputStreamWriter != null) outputStreamWriter.close();
			} catch (IOException e) {
				Log.e(TAG, "<IOEXception>", e);
				// a failed close means the file may be incomplete
				return false;
			}
		}
		return false;
	}

	/**
	 * There are three cases. Without a ZooVersion record, the list is always rebuilt and the
	 * version is recorded after success. With a record and a JSON at least as new as the info
	 * file, it is rebuilt only on a version change, otherwise the existing path is returned
	 * untouched. Otherwise the JSON is missing or older and is rebuilt. A failed rebuild returns
	 * null.
	 */
	public String getApplicationInfoListPath() {
		String path = APP_LIST_EXPORT_JSON_FILE_NAME_FULL;
		File appListFile = new File(path);
		File appInfoFile = new File(APP_INFO_FILE);
		ZooVersion zooVersion = ZooVersion.getInstance();
		zooVersion.setContext(mContext);
		if (!zooVersion.exists()) {
			if (!syncApplicationInfoList()) {
				Log.e(TAG, "JSON synchoronization failed, in case ZooVersion doesn't exist.");
				path = null;
			}
			if (path != null && zooVersion.readInstallerVersion()) {
				if (!zooVersion.update()) {
					Log.e(TAG, "It failed to update ZooVersion, in case ZooVersion doesn't exist.");
				}
			}
		} else if (appListFile.exists() && appListFile.lastModified() >= appInfoFile.lastModified()) {
			if (zooVersion.isVersionUp()) {
				if (!syncApplicationInfoList()) {
					Log.e(TAG, "JSON synchoronization failed, in case ZooVersion updates.");
					path = null;
				}
				// ZooVersion is updated only after a successful rebuild, so a failed rebuild is
				// retried on the next call.
				if (path != null && !zooVersion.update()) {
					Log.e(TAG, "It failed to update ZooVersion, in case ZooVersion updates.");
				}
			}
		} else {
			Log.i(TAG, "recovery app info");
			if (!syncApplicationInfoList()) {
				path = null;
			}
		}
		return path;
	}

	/**
	 * Returns true when there is nothing to delete; false only when delete itself fails.
	 */
	public synchronized boolean deleteApplicationInfoList() {
		File appListFile = new File(APP_LIST_EXPORT_JSON_FILE_NAME_FULL);
		if (appListFile.exists()) {
			return appListFile.delete();
		}
		return true;
	}

	private enum UpdateSetting {
		ALLOW("allow"),
		PROHIBIT("prohibit"),
		NOT_APPLICABLE("not_applicable");

		private String mDefinition;

		private UpdateSetting(String definition) {
			mDefinition = definition;
		}

		public String getValue() {
			return mDefinition;
		}

		public static UpdateSetting settingValueOf(boolean isUpdateAllowed) {
			return (isUpdateAllowed) ? ALLOW : PROHIBIT;
		}
	}
	/**
	 * Gson turns these field names into JSON keys, giving an array of objects that each hold a
	 * "products" array of product_id, version, from and update.
	 */
	private class GroupInfo{
		List<AppInfo> products = new ArrayList<AppInfo>();
	}

	private class AppInfo {
		String product_id = "";
		String version = "";
		String from = "";
		String update = "";
	}
}
