/*
 * Lists every installed non-system app in a table with its label, part number and version, each
 * row with an uninstall button. Each time the activity resumes, the table is rebuilt from the
 * package manager. getAppView fills parallel arrays that createTable turns into rows. A button
 * click starts the system uninstall prompt and remembers the package and its language name.
 * onActivityResult then removes the package's stored RIS directory and language module, but only
 * when the prompt reports success.
 */
package jp.co.velralio.advop.installer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.List;

import jp.co.velralio.advop.install.util.InstallFileCreator;
import jp.co.velralio.advop.install.util.RisInstallFile;
import jp.co.velralio.advop.langinstaller.DeleteLanguageModuleTask;
import jp.co.velralio.advop.langinstaller.LanguagePack;
import jp.co.velralio.advop.serverinstallui.util.MetaDataUtils;

/**
 * The four String arrays are parallel: index i in each describes the same app, and i is also the
 * id of that row's uninstall button.
 */
public class AppUninstaller extends Activity {
	final private static String TAG = "Inst:AppUninst";
	String[] appName;
	String[] partNumber;
	String[] version;
	String[] packageName;
	/**
	 * appNum is the array length. getAppView increments it, so it must be zero before each call.
	 */
	int appNum = 0;
	Button[] uninstall_btn;
	/**
	 * viewCount is the number of rows (header included) currently in the table, so onResume can
	 * remove exactly those rows.
	 */
	int viewCount = 0;
	String uninstallingPackageName;
	String uninstallingLangName;

	/**
	 * The pending package and language names are kept across recreation because the uninstall
	 * prompt can outlive this activity instance, and onActivityResult still needs them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.uninstall_layout);
		if (savedInstanceState != null) {
			uninstallingPackageName = savedInstanceState.getString("uninstallingPackageName");
			uninstallingLangName = savedInstanceState.getString("uninstallingLangName");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("uninstallingPackageName", uninstallingPackageName);
		outState.putString("uninstallingLangName", uninstallingLangName);
	}


	@Override
	protected void onResume() {
		Log.d(TAG, "onResume()");
		super.onResume();
		// Reset before getAppView, which only adds to appNum; without it the arrays would grow on
		// every resume.
		appNum = 0;
		// Rows from the previous resume are removed so an uninstalled app disappears and no row
		// appears twice.
		if(viewCount > 0) {
			TableLayout tablelayout = (TableLayout) findViewById(R.id.TableLayout_u);
			tablelayout.removeViews(0, viewCount);
			viewCount = 0;
		}
		getAppView();
		createTable(this);
	}

	/**
	 * Makes two passes over the installed list: the first counts non-system apps to size the
	 * arrays, the second fills them in the same order.
	 */
	private void getAppView() {

		PackageManager pm = getPackageManager();
		List<ApplicationInfo> list = pm.getInstalledApplications(PackageManager.GET_ACTIVITIES);

		for (ApplicationInfo info : list) {
			if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM) {
				appNum++;
			}
		}

		appName = new String[appNum];
		partNumber = new String[appNum];
		version = new String[appNum];
		packageName = new String[appNum];

		int j = 0;
		for (ApplicationInfo info : list) {
			if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM) {
				// j advances only when a label was read, so the filled entries stay contiguous.
				String loadL = info.loadLabel(pm).toString();
				if (loadL != null) {
					String tmp;
					appName[j] = loadL;
					try{
						// If this lookup throws, the slot keeps its app name, but its package
						// name, part number and version stay null.
						PackageInfo pInfo = pm.getPackageInfo(info.packageName, PackageManager.GET_META_DATA);
						tmp = pInfo.versionName;
						packageName[j] = pInfo.packageName;
						Log.d(TAG, "partNum_version = "+tmp);
						// A missing versionName is treated as empty, which gives an empty part
						// number and an empty version.
						if(tmp == null){
							tmp = "";
						}
						// The version name is split at its last underscore: "AB12_34_1.0.2" gives
						// part number "AB12_34" and version "1.0.2". With no underscore, or one
						// only at index 0, the part number is empty and the whole string is the
						// version.
						int lastIndex = tmp.lastIndexOf("_");
						if(lastIndex > 0){
							partNumber[j] = tmp.substring(0,lastIndex);
							version[j]= tmp.substring(lastIndex+1);
						}else{
							partNumber[j] = "";
							version[j]  = tmp;
							Log.d(TAG, "tmp_id is null ");
						}
					} catch (PackageManager.NameNotFoundException e) {
						Log.e(TAG,"getAppView()",e);
					}
					j++;
				}
			}
		}
	}

	/**
	 * Appends a header row and then one row per array entry. It relies on getAppView having filled
	 * all appNum slots.
	 */
	public void createTable(Context con) {
		Log.i(TAG, ":createTable()");
		TableLayout tablelayout = (TableLayout) findViewById(R.id.TableLayout_u);
		TableRow tablerow_head = new TableRow(con);
		TextView appNameHead = new TextView(con);
		TextView partNumHead = new TextView(con);
		TextView versionHead = new TextView(con);

		appNameHead.setText(getString(R.string.apk_name) + "  ");
		appNameHead.setTextColor(Color.BLACK);
		partNumHead.setText(getString(R.string.part_number) + "   ");
		partNumHead.setTextColor(Color.BLACK);
		versionHead.setText(getString(R.string.installed_version_name) + "  ");
		versionHead.setTextColor(Color.BLACK);

		tablerow_head.addView(appNameHead);
		tablerow_head.addView(partNumHead);
		tablerow_head.addView(versionHead);
		tablerow_head.setBackgroundColor(Color.GREEN);
		tablelayout.addView(tablerow_head);
		// After this loop, viewCount is appNum + 1; for example, 3 apps give 4 rows.
		viewCount++;

		TableRow[] tr = new TableRow[appNum];
		TextView[] appName_view = new TextView[appNum];
		TextView[] partNumber_view = new TextView[appNum];
		TextView[] version_view = new TextView[appNum];
		uninstall_btn = new Button[appNum];

		for (int i = 0; i < appNum; i++) {
			appName_view[i] = new TextView(con);
			partNumber_view[i] = new TextView(con);
			version_view[i] = new TextView(con);
			uninstall_btn[i] = new Button(con);
			appName_view[i].setTextColor(Color.WHITE);
			partNumber_view[i].setTextColor(Color.YELLOW);
			version_view[i].setTextColor(Color.RED);
			appName_view[i].setText(appName[i]);
			partNumber_view[i].setText(partNumber[i]);
			version_view[i].setText(version[i]);
			uninstall_btn[i].setText(R.string.uninstall);
			// The array index serves as the view id, which is how startUninstall finds the package
			// behind the clicked button.
			uninstall_btn[i].setId(i);
			uninstall_btn[i].setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					startUninstall(view);
				}
			});
			tr[i] = new TableRow(con);
			tr[i].addView(appName_view[i]);
			tr[i].addView(partNumber_view[i]);
			tr[i].addView(version_view[i]);
			tr[i].addView(uninstall_btn[i]);
			// Even rows are gray and odd rows light gray, so adjacent rows alternate.
			if (i % 2 == 0) {
				tr[i].setBackgroundColor(Color.GRAY);
			} else {
				tr[i].setBackgroundColor(Color.LTGRAY);
			}

			tablelayout.addView(tr[i]);
			viewCount++;
		}
	}

	/**
	 * Asks the system to uninstall the app. Its stored RIS directory and language module are
	 * deleted in onActivityResult, once the system reports the app uninstalled.
	 */
	private void startUninstall(View view) {
		// Turns the button id set in createTable back into an index into packageName.
		int p = view.getId();
		final Uri uri = Uri.fromParts("package", packageName[p], null);

		uninstallingPackageName = packageName[p];
		// Read now: the metadata goes with the package.
		uninstallingLangName = MetaDataUtils.getLanguageFromMetaData(this, packageName[p]);
		final Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, uri);
		// Asks the uninstall activity to return a result code, which onActivityResult checks.
		intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
		startActivityForResult(intent, 0);
	}

	/**
	 * The uninstall prompt answers RESULT_OK only when the app was uninstalled; a cancel keeps its
	 * data.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode is not checked; this activity starts only the uninstall request, with code
		// 0.
		if (resultCode != RESULT_OK) {
			return;
		}
		// Only packages that InstallFileCreator recognises as RIS packages have a stored directory
		// to delete.
		if( InstallFileCreator.isRisPackage(uninstallingPackageName) ) {
			RisInstallFile.deleteStoredDirectory(uninstallingPackageName);
		}

		if (uninstallingLangName != null && !uninstallingLangName.isEmpty()) {
			// Package included language module, then delete it.
			LanguagePack deleteLangPack = new LanguagePack(uninstallingPackageName, uninstallingLangName, this);
			DeleteLanguageModuleTask task = new DeleteLanguageModuleTask(this) {
				@Override
				public void onCompleteDeleteLanguagePack() {
				}
			};
			// The deletion runs on the shared thread pool so it does not block the UI thread. The
			// completion callback does nothing.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, deleteLangPack);
		}
	}
}
