/*
 * Presents the installer's main menu as a plain list of labels and routes each tap to another
 * screen or to an in-place task. setIfList builds the labels from string resources and drops some
 * when an OEM flag file exists or the market package is missing; setIfListListener maps a tapped
 * label back to its action by comparing it with the same resource strings, so labels and branches
 * must stay in step. The connection check talks to the servers on a background thread behind a
 * blocking spinner and reports the outcome in a toast. Exceptions thrown while handling a tap are
 * logged instead of reaching the framework.
 */
package jp.co.velralio.advop.serverinstallui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.velralio.mdm.common.sdk.activation.ISdkActivationLogger;
import com.velralio.mdm.common.sdk.activation.exception.SdkActivationErrorCause;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.advop.installer.AppInitUninstallService;
import jp.co.velralio.advop.installer.R;
import jp.co.velralio.advop.serverinstall.CheetahActivationController;
import jp.co.velralio.advop.serverinstall.ResponseConnectServer;
import jp.co.velralio.advop.serverinstall.exception.CheetahActivationReturnCode;
import jp.co.velralio.advop.serverinstall.exception.CheetahActivationReturnCodeConvertMap;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfoDocument;
import jp.co.velralio.advop.serverinstallui.requester.CheetahRequester;

/**
 * ServerInstall Menu
 *
 */
public class InstallMenuActivity extends Activity {

	/** LOG TAG */
	private static final String TAG = "Inst:Srv:MenuAct" ;

	/** Market Application package name */
	private static final String MARKET_APP_PACKAGE = "jp.co.velralio.isdk.appsite";

	/** Market Application class name */
	private static final String MARKET_APP_CLASS = "jp.co.velralio.isdk.appsite.MainActivity";

	/**
	 * Points to this activity; used as the context for dialogs, toasts and the background
	 * connection check.
	 */
	Context con;

	/**
	 * Created in onCreate and shared by the requester and controller built for each connection
	 * check.
	 */
	private ISdkActivationLogger logger = null;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installmenu);

		logger = new ServerInstallLogger();

        con = this;

        // The list is filled before the listener is attached; both look up the same ListView.
        setIfList();
        setIfListListener();
    }


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	private void setIfList() {
		// Insertion order is the order shown on screen.
		List<String> items = new ArrayList<String>();
		items.add(getString(R.string.install_sdcard));
		items.add(getString(R.string.inst_srv_title_inst_from_srv));
		items.add(getString(R.string.inst_srv_title_marketinstall));
		items.add(getString(R.string.inst_srv_title_activation));
		items.add(getString(R.string.inst_srv_title_update));
		items.add(getString(R.string.inst_srv_title_uninstall));
		items.add(getString(R.string.inst_srv_title_connectcheck));

		// Remove unnecessary item
		if(isOem()){
			items.remove(getString(R.string.inst_srv_title_inst_from_srv));
			items.remove(getString(R.string.inst_srv_title_activation));
			items.remove(getString(R.string.inst_srv_title_update));
			items.remove(getString(R.string.inst_srv_title_connectcheck));
		}

		// Runs after the OEM removal, so with distinct label texts an OEM device without the
		// market app is left with just the SD card install and uninstall entries.
		if(!isInstalledMarketApp()){
			items.remove(getString(R.string.inst_srv_title_marketinstall));
		}

		ListView listViewAction = (ListView) findViewById(R.id.listViewAction);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, items);
		listViewAction.setAdapter(adapter);
	}

	/**
	 * Check if the market application has been installed or not.
	 * @return true installed / false not installed
	 */
	private boolean isInstalledMarketApp(){
		// Flags 0 requests basic info for the installed packages; the loop stops at the first
		// package name equal to the market package.
		List<ApplicationInfo> appList =
				getPackageManager().getInstalledApplications(0);
		boolean isInstalledMarketApp = false;
		for(ApplicationInfo info : appList){
			String packageName = info.packageName;

			if(MARKET_APP_PACKAGE.equals(packageName)){
				isInstalledMarketApp = true;
				break;
			}

		}
		return isInstalledMarketApp;
	}

	/**
	 * Check if this environment is OEM or not.
	 * @return true : isOem / false : not OEM
	 */
	private boolean isOem(){

		// Only the file's existence is checked; its contents are not read.
		File file = new File(AppInitUninstallService.OEM_FLAG_FILEPATH);
		return file.exists();
	}

	private void setIfListListener() {
		ListView listViewAction = (ListView) findViewById(R.id.listViewAction);
		listViewAction.setOnItemClickListener(new ListView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Items are the strings added in setIfList, so the cast holds.
				String selectedItem = (String) parent.getItemAtPosition(position);
				// Wraps every branch, so a failing startActivity, such as when no activity handles
				// an action string, is logged rather than crashing the app.
				try{

				if(selectedItem.equals(getString(R.string.install_sdcard))){
					// Implicit intent by action string; the system picks the activity from
					// declared intent filters.
					Intent intent =new Intent("jp.co.velralio.advop.installer.APP_VIEW_INSTALLER");
					startActivity(intent);
				}

				else if(selectedItem.equals(getString(R.string.inst_srv_title_inst_from_srv))){
					Intent intent =new Intent("jp.co.velralio.advop.serverinstallui.APP_VIEW_INSTALLER");
					startActivity(intent);
				}

				else if(selectedItem.equals(getString(R.string.inst_srv_title_productidinstall))){
					Intent intent =new Intent("jp.co.velralio.advop.serverinstallui.INSTALL_BY_PID");
					startActivity(intent);
				}

				else if(selectedItem.equals(getString(R.string.inst_srv_title_marketinstall))){

					Intent intent = new Intent();
					// Explicit component by package and class, offered only when
					// isInstalledMarketApp found the package.
					intent.setClassName(MARKET_APP_PACKAGE, MARKET_APP_CLASS);
					startActivity(intent);

				}

				else if(selectedItem.equals(getString(R.string.inst_srv_title_activation))){
					Intent intent =new Intent("jp.co.velralio.advop.serverinstallui.ACTIVATION_OR_DEACTIVATION_ACTIVITY");
					startActivity(intent);
				}

				else if(selectedItem.equals(getString(R.string.inst_srv_title_update))){
					Intent intent =new Intent("jp.co.velralio.advop.serverinstallui.APP_UPDATE_ACTIVITY");
					startActivity(intent);
				}

				else if(selectedItem.equals(getString(R.string.inst_srv_title_uninstall))){
					Intent intent =new Intent("jp.co.velralio.advop.installer.UNINSTALL");
					startActivity(intent);
				}

				else if(selectedItem.equals(getString(R.string.inst_srv_title_connectcheck))){
                    // The task callbacks run after onItemClick returns, so exceptions inside them
                    // are outside the surrounding try block.
                    AsyncTask<Void, Void, ResponseConnectServer> cc = new AsyncTask<Void, Void, ResponseConnectServer>(){

                        ProgressDialog dialog = null;

                        @Override
                        protected void onPreExecute(){
                            // Not cancelable, so the user waits until onPostExecute dismisses it.
                            dialog = new ProgressDialog(con);
                            dialog.setMessage(getString(R.string.connectcheck_processing));
                            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            dialog.setCancelable(false);
                            dialog.show();
                        }

                        @Override
                        protected ResponseConnectServer doInBackground(Void... params) {
                        	// A new controller and requester are built for each check, both
                        	// sharing the activity's logger.
                        	CheetahRequester cr = new CheetahRequester(new CheetahActivationController(logger), logger);
                            ResponseConnectServer res = cr.cheetahConnectServer(con);
                            return res;
                        }

                        @Override
                        protected void onPostExecute(ResponseConnectServer res){
                            // Dismiss errors are swallowed so the result is still reported if the
                            // dialog's window is already gone.
                            if(dialog != null && dialog.isShowing()){
                                try{
                                    dialog.dismiss();
                                    dialog = null;
                                }catch(Exception e){}
                            }

                            // Success needs both the activation and the component server enabled;
                            // only one counts as failure.
                            if(res.isEnableActivationServer() && res.isEnableComponentServer()){
                                Toast.makeText(con, R.string.success_connect, Toast.LENGTH_LONG).show();
                            }else{
                                String errstr = "";
                                // With an exception, its SDK cause is mapped to a return code and
                                // shown after a "101-" prefix, so a code value V reads as the
                                // failed_connect text plus " (101-V)"; without one the
                                // internal-error code is shown with no prefix.
                                if (res.getConnectServerException() != null) {
                                    SdkActivationErrorCause sdkcause = res.getConnectServerException().getErrorCause();
                                    CheetahActivationReturnCode cause = CheetahActivationReturnCodeConvertMap.getCheetahActivationReturnCodeFromSdkActivationReturnCode(sdkcause);
                                    errstr = getString(R.string.failed_connect) + " (101-" + cause.getValue() + ")";
                                } else {
                                	CheetahActivationReturnCode cause = CheetahActivationReturnCode.CheetahInternalError;
                                    errstr = getString(R.string.failed_connect) + " (" + cause.getValue() + ")";
                                }
                                Log.i(TAG, "errmsg : " + errstr);
                                Toast.makeText(con, errstr, Toast.LENGTH_LONG).show();
                            }
                        }
                    };
                    // THREAD_POOL_EXECUTOR runs this in parallel with other AsyncTasks instead of
                    // queueing it behind them on the default serial executor.
                    cc.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}

				else if(selectedItem.equals(getString(R.string.inst_srv_title_delete_appinfo))){
                    final AlertDialog.Builder alert = new AlertDialog.Builder(con);
                    alert.setTitle(getString(R.string.inst_srv_title_delete_appinfo));
                    alert.setMessage(getString(R.string.inst_srv_title_delete_appinfo_confirm));
                    alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CheetahApplicationInfoDocument appinfo = new CheetahApplicationInfoDocument(logger);
                            if(appinfo.deleteCheetahApplicationInfoFile()){
                                Toast.makeText(con, R.string.success_delete, Toast.LENGTH_LONG).show();
                            }else{
                                Toast.makeText(con, R.string.failed_delete, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    });
                    alert.show();
				}

				}catch(Exception e){
					// Logged with its stack trace; the tap otherwise has no effect.
					Log.e(TAG, "<<Exception>>", e);
				}
			}
		});
	}
}
