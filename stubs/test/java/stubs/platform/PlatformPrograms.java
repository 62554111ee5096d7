// Stands for the printer's other programs that the app talks to by broadcast (package installer,
// monitor service, auth, settings, launcher, legacy UI, banner, error display, self-check, SDK
// service); not rebuilt: plain answers so that the app's jobs run. The package installer really
// installs into and removes from Robolectric's package manager, and after a removal asks the app
// to clean up (DeActivationReceiver), as the printer's package installer does.
package stubs.platform;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.shadows.ShadowPackageManager;

import jp.co.velralio.advop.serverinstallui.ServerStandIns;

/**
 * {@link #start(Context)} registers the programs on the application context and puts their state
 * back to the defaults below; a test sets the state after start(). Every broadcast the programs
 * receive is kept in {@link #received}.
 */
public final class PlatformPrograms {

    // package installer
    private static final String INSTALL_FROM_SD = "com.android.packageinstaller.INSTALL_FROM_SD";
    private static final String INSTALL_RESULT = "com.android.packageinstaller.INSTALL_RESULT";
    private static final String GET_APP_INFO = "com.android.packageinstaller.GET_APP_INFO";
    private static final String REQ_REMOTE_UNINSTALL = "com.android.packageinstaller.REQ_REMOTE_UNINSTALL";
    private static final String REMOTE_UNINSTALL_RESULT = "com.android.packageinstaller.REMOTE_UNINSTALL_RESULT";
    /** The app's clean-up after a removal (its DeActivationReceiver): MODE 1, PACKAGE_NAME, UNINSTALL_RESULT 1 = removed. */
    private static final String DEACTIVATION = "jp.co.velralio.advop.serverinstallui.DEACTIVATION";
    private static final String DEACTIVATION_RESULT = "jp.co.velralio.advop.serverinstallui.DEACTIVATION_RESULT";
    private static final int CLEAN_UP = 1;
    /** How long stop() waits for the app's answers to the clean-ups. */
    private static final long CLEAN_UP_MILLIS = 20000;
    /** PackageManager.INSTALL_SUCCEEDED */
    private static final int INSTALL_SUCCEEDED = 1;
    /** PackageManager.INSTALL_PARSE_FAILED_NOT_APK */
    private static final int INSTALL_PARSE_FAILED_NOT_APK = -100;
    /** PackageManager.DELETE_FAILED_INTERNAL_ERROR */
    private static final int DELETE_FAILED_INTERNAL_ERROR = -1;
    // auth
    private static final String CER_SETTING_ASK = "jp.co.velralio.advop.auth.CER_SETTING_ASK";
    private static final String CER_STATE_ASK = "jp.co.velralio.advop.auth.CER_STATE_ASK";
    private static final String SET_SP_LOGOUT_ENABLE = "jp.co.velralio.advop.auth.SET_SP_LOGOUT_ENABLE";
    private static final String SET_SP_LOGOUT_ENABLE_RESULT = "jp.co.velralio.advop.auth.SET_SP_LOGOUT_ENABLE_RESULT";
    private static final String SP_MODE_LOGOUT = "jp.co.velralio.advop.auth.SP_MODE_LOGOUT";
    // monitor service
    private static final String GET_CTL_HDD_AVAILABILITY = "jp.co.velralio.advop.monitorservice.GET_CTL_HDD_AVAILABILITY";
    private static final String GET_MEDIA_STATE = "jp.co.velralio.advop.monitorservice.GET_MEDIA_STATE";
    private static final String GET_PANEL_STATE = "jp.co.velralio.advop.monitorservice.GET_PANEL_STATE";
    private static final String GET_PANEL_STATE_RESULT = "jp.co.velralio.advop.monitorservice.GET_PANEL_STATE_RESULT";
    private static final String PANEL_STATE_REQUEST = "jp.co.velralio.advop.monitorservice.PANEL_STATE_REQUEST";
    private static final String PANEL_STATE_RESULT = "jp.co.velralio.advop.monitorservice.PANEL_STATE_RESULT";
    private static final String POWER_ON_HDD = "jp.co.velralio.advop.monitorservice.POWER_ON_HDD";
    private static final String REBOOT_INFO = "jp.co.velralio.advop.monitorservice.REBOOT_INFO";
    private static final String SET_DISABLE_DISP_CHANGE = "jp.co.velralio.advop.monitorservice.SET_DISABLE_DISP_CHANGE";
    private static final String HDD_MOUNT_REQ = "jp.co.velralio.advop.installer.NOTIFY_PACKAGE_UPDATE_START";
    private static final String HDD_MOUNT_RESULT = "jp.co.velralio.advop.installer.RETURN_PACKAGE_UPDATE_START";
    private static final String HDD_UNMOUNT_REQ = "jp.co.velralio.advop.installer.NOTIFY_PACKAGE_UPDATE_END";
    private static final String HDD_UNMOUNT_RESULT = "jp.co.velralio.advop.installer.RETURN_PACKAGE_UPDATE_END";
    // settings
    private static final String BUTTON_CHANGE = "jp.co.velralio.advop.settings.button_change";
    private static final String SET_BOOT_MODE = "jp.co.velralio.advop.settings2.SET_BOOT_MODE";
    private static final String DEL_PROXY_SETTINGS_AUTH = "com.android.settings.DEL_PROXY_SETTINGS_AUTH";
    /** A started service, not a broadcast: answered by {@link #answerSdSave()}. */
    public static final String SD_SAVE_SERVICE = "jp.co.velralio.advop.settings2.SD_SAVE_SERVICE";
    private static final String SD_SAVE = "intent.action.SD_SAVE";
    // launcher
    private static final String INITIALIZE_LAYOUT = "com.android.launcher.action.INITIALIZE_LAYOUT";
    private static final String INITIALIZE_LAYOUT_RESULT = "com.android.launcher.action.INITIALIZE_LAYOUT_RESULT";
    private static final String GET_PACKAGE_ICON_EXISTANCE = "com.android.launcher.action.GET_PACKAGE_ICON_EXISTANCE";
    private static final String GET_PACKAGE_ICON_EXISTANCE_RES = "com.android.launcher.action.GET_PACKAGE_ICON_EXISTANCE_RES";
    private static final String INSTALL_APPLICATION_ICON = "com.android.launcher.action.INSTALL_APPLICATION_ICON";
    private static final String REQUEST_INVALIDATE_FUNCTION_KEY = "com.android.launcher.action.REQUEST_INVALIDATE_FUNCTION_KEY";
    // legacy UI, banner
    private static final String ENABLE_FORCE_TRANSITION = "jp.co.velralio.advop.legacy.ENABLE_FORCE_TRANSITION";
    private static final String SUPPRESS_LOOP_BACK_SC = "jp.co.velralio.advop.legacy.SUPPRESS_LOOP_BACK_SC";
    private static final String LEGACY_SHUTDOWN = "jp.co.velralio.advop.legacy.Shutdown";
    private static final String INVALIDATE_LOWER_BANNER = "jp.co.velralio.advop.banner.INVALIDATE_LOWER_BANNER";
    // error display
    private static final String MOVIE_DOWNLOAD_REQUEST = "jp.co.velralio.advop.errordisplay.MOVIE_DOWNLOAD_REQUEST";
    private static final String MOVIE_DOWNLOAD_RESULT = "jp.co.velralio.advop.errordisplay.MOVIE_DOWNLOAD_RESULT";
    // self-check: the reply goes to the app's InitializeScreenCheckFlagResultReceiver by name
    private static final String INITIALIZE_SCREEN_CHECK_FLAG = "jp.co.velralio.advop.selfcheck.INITIALIZE_SCREEN_CHECK_FLAG";
    public static final String INITIALIZE_SCREEN_CHECK_FLAG_RESULT = "jp.co.velralio.advop.selfcheck.INITIALIZE_SCREEN_CHECK_FLAG_RESULT";
    private static final String SCREEN_CHECK_FLAG_RESULT_RECEIVER = "jp.co.velralio.advop.installer.InitializeScreenCheckFlagResultReceiver";
    // SDK service (apps asked whether they may be stopped)
    private static final String SYS_REQ_SUPPRESS = "jp.co.velralio.isdk.sdkservice.install.SYS_REQ_SUPPRESS";

    private static final String[] ACTIONS = {
        INSTALL_FROM_SD, GET_APP_INFO, REQ_REMOTE_UNINSTALL, DEACTIVATION_RESULT,
        CER_SETTING_ASK, CER_STATE_ASK, SET_SP_LOGOUT_ENABLE, SP_MODE_LOGOUT,
        GET_CTL_HDD_AVAILABILITY, GET_MEDIA_STATE, GET_PANEL_STATE, PANEL_STATE_REQUEST, POWER_ON_HDD,
        REBOOT_INFO, SET_DISABLE_DISP_CHANGE, HDD_MOUNT_REQ, HDD_UNMOUNT_REQ,
        BUTTON_CHANGE, SET_BOOT_MODE, DEL_PROXY_SETTINGS_AUTH,
        INITIALIZE_LAYOUT, GET_PACKAGE_ICON_EXISTANCE, INSTALL_APPLICATION_ICON, REQUEST_INVALIDATE_FUNCTION_KEY,
        ENABLE_FORCE_TRANSITION, SUPPRESS_LOOP_BACK_SC, LEGACY_SHUTDOWN, INVALIDATE_LOWER_BANNER,
        MOVIE_DOWNLOAD_REQUEST, INITIALIZE_SCREEN_CHECK_FLAG, SYS_REQ_SUPPRESS,
    };

    /**
     * Package installer: INSTALL_RESULT_CODE for an archive it can read; 1 installs it, any other
     * value (e.g. -104) refuses it. An archive it cannot read is always refused with -100.
     */
    public static int installResultCode;
    /** Monitor service: is_available of GET_CTL_HDD_AVAILABILITY. */
    public static boolean hddAvailable;
    /** Monitor service: result of the HDD mount/unmount replies, 1 = ok, 0 = failed. */
    public static int hddMountResult;
    /** Monitor service: MOUNT_STATE of GET_MEDIA_STATE. */
    public static boolean mediaMounted;
    /** Monitor service: MOUNT_TARGET of GET_MEDIA_STATE, 0 = panel, 1 = controller. */
    public static int mediaTarget;
    /** Monitor service: 0 ON, 1 OFF, 2 SLEEP; PANEL_STATE_REQUEST changes it. */
    public static int panelState;
    /** Auth: limit_func_sys of CER_SETTING_ASK (limits set up on the machine). */
    public static int cerSetting;
    /** Auth: limit_func_sys of CER_STATE_ASK; a set bit is a limit still in force, i.e. that user is not logged in. */
    public static int cerState;
    /** Auth: ticket_info_entryid of CER_STATE_ASK. */
    public static double entryId;
    /** Settings: result code of SET_BOOT_MODE, 0 = changed. */
    public static int bootModeResultCode;
    /** Settings: save of the SD_SAVE reply. */
    public static boolean sdSaveResult;
    /** Launcher: result of INITIALIZE_LAYOUT_RESULT, 0 = ok, 1 = failed. */
    public static int initializeLayoutResult;
    /** Launcher: packages that have a home icon; INSTALL_APPLICATION_ICON adds one. */
    public static final Set<String> homeIcons = new HashSet<String>();
    /** Error display: result of MOVIE_DOWNLOAD_RESULT. */
    public static boolean movieDownloadResult;
    /** Self-check: result of the INITIALIZE_SCREEN_CHECK_FLAG reply. */
    public static boolean screenCheckFlagResult;
    /** SDK service: packages whose app refuses SYS_REQ_SUPPRESS (to be stopped or updated). */
    public static final Set<String> suppressingPackages = new HashSet<String>();

    /** Every broadcast the programs received (and SD save requests taken by answerSdSave), in order. */
    public static final List<Intent> received = new ArrayList<Intent>();

    private static Context sContext;
    private static final List<BroadcastReceiver> sReceivers = new ArrayList<BroadcastReceiver>();
    /** clean-ups the package installer asked for since start() */
    private static int sCleanUps;

    private PlatformPrograms() {
    }

    public static void start(Context context) {
        // an earlier run's clean-ups are not waited for
        sCleanUps = 0;
        stop();
        installResultCode = INSTALL_SUCCEEDED;
        hddAvailable = true;
        hddMountResult = 1;
        mediaMounted = true;
        mediaTarget = 0;
        panelState = 0;
        cerSetting = 0;
        cerState = 0x1ff;
        entryId = 0;
        bootModeResultCode = 0;
        sdSaveResult = true;
        initializeLayoutResult = 0;
        homeIcons.clear();
        movieDownloadResult = true;
        screenCheckFlagResult = true;
        suppressingPackages.clear();
        received.clear();

        sContext = context.getApplicationContext();
        // one receiver per action: Robolectric keeps one pending result per receiver, so a plain
        // broadcast delivered between the steps of an ordered one to the same receiver ends it twice
        // (ordered broadcasts themselves go one after another: see OrderedBroadcasts)
        for (String action : ACTIONS) {
            BroadcastReceiver receiver = new ProgramsReceiver();
            sReceivers.add(receiver);
            sContext.registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_EXPORTED);
        }
    }

    /**
     * Waits until the app answered every clean-up request (DEACTIVATION_RESULT): it cleans up on a
     * thread of its own, and its AppInfo.xml is written before it answers. Then the programs stop.
     */
    public static void stop() {
        try {
            ServerStandIns.waitUntil(CLEAN_UP_MILLIS, PlatformPrograms::cleanedUp,
                    () -> "the app did not answer the package installer's clean-up requests");
        } finally {
            for (BroadcastReceiver receiver : sReceivers) {
                try {
                    sContext.unregisterReceiver(receiver);
                } catch (IllegalArgumentException e) {
                    // registered on an earlier test's application
                }
            }
            sReceivers.clear();
        }
    }

    /** Whether the app answered every clean-up the package installer asked for since start(). */
    public static boolean cleanedUp() {
        int answers = 0;
        for (Intent reply : received(DEACTIVATION_RESULT)) {
            if (reply.getIntExtra("MODE", -1) == CLEAN_UP) {
                answers++;
            }
        }
        return answers >= sCleanUps;
    }

    /** The received broadcasts with the given action. */
    public static List<Intent> received(String action) {
        List<Intent> list = new ArrayList<Intent>();
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                list.add(intent);
            }
        }
        return list;
    }

    /**
     * The settings app's SD save service: takes the next service the app started and, when it is
     * the SD save request, records it and answers with the SD_SAVE broadcast. Returns the taken
     * intent, or null.
     */
    public static Intent answerSdSave() {
        Intent service = shadowOf((Application) sContext).getNextStartedService();
        if (service != null && SD_SAVE_SERVICE.equals(service.getAction())) {
            received.add(service);
            Intent reply = new Intent(SD_SAVE);
            reply.putExtra("save", sdSaveResult);
            sContext.sendBroadcast(reply);
        }
        return service;
    }

    /**
     * Package installer: removes the package, as every removal of it does (its uninstall request
     * and the system's uninstall prompt), and asks the app to clean up after it. Returns false,
     * sending nothing, when the package is not installed.
     */
    public static boolean removePackage(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        shadowOf(pm).deletePackage(packageName);
        ShadowPackageManager.resources.remove(packageName);
        sCleanUps++;
        context.sendBroadcast(new Intent(DEACTIVATION).putExtra("MODE", CLEAN_UP)
                .putExtra("PACKAGE_NAME", packageName).putExtra("UNINSTALL_RESULT", 1));
        return true;
    }

    private static class ProgramsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            received.add(new Intent(intent));
            Bundle result;
            Intent reply;
            switch (action) {
                case INSTALL_FROM_SD:
                    install(context, intent);
                    break;
                case GET_APP_INFO:
                    appInfo(context, intent);
                    break;
                case REQ_REMOTE_UNINSTALL:
                    uninstall(context, intent);
                    break;
                case CER_SETTING_ASK:
                    result = getResultExtras(true);
                    result.putBoolean("result", true);
                    result.putInt("limit_func_sys", cerSetting);
                    break;
                case CER_STATE_ASK:
                    result = getResultExtras(true);
                    result.putBoolean("result", true);
                    result.putInt("limit_func_sys", cerState);
                    result.putDouble("ticket_info_entryid", entryId);
                    break;
                case SET_SP_LOGOUT_ENABLE:
                    reply = new Intent(SET_SP_LOGOUT_ENABLE_RESULT);
                    reply.putExtra("package", intent.getStringExtra("package"));
                    reply.putExtra("enable", intent.getBooleanExtra("enable", true));
                    reply.putExtra("result", true);
                    context.sendBroadcast(reply);
                    break;
                case GET_CTL_HDD_AVAILABILITY:
                    getResultExtras(true).putBoolean("is_available", hddAvailable);
                    break;
                case GET_MEDIA_STATE:
                    result = getResultExtras(true);
                    result.putInt("MOUNT_STATE", mediaMounted ? 1 : 0);
                    result.putInt("MOUNT_TARGET", mediaTarget);
                    break;
                case GET_PANEL_STATE:
                    reply = new Intent(GET_PANEL_STATE_RESULT);
                    reply.putExtra("PANEL_STATE", panelState);
                    reply.putExtra("REQUEST_APPLI_NAME", intent.getStringExtra("REQUEST_APPLI_NAME"));
                    context.sendBroadcast(reply);
                    break;
                case PANEL_STATE_REQUEST:
                    int state = intent.getIntExtra("STATE", 0);
                    if (state == panelState) {
                        result = new Bundle();
                        // 1: already in that state
                        result.putInt("FAIL_REASON", 1);
                        setResult(-1, null, result);
                    } else {
                        panelState = state;
                        setResultCode(0);
                        reply = new Intent(PANEL_STATE_RESULT);
                        reply.putExtra("PANEL_STATE", panelState);
                        context.sendBroadcast(reply);
                    }
                    break;
                case HDD_MOUNT_REQ:
                case HDD_UNMOUNT_REQ:
                    reply = new Intent(HDD_MOUNT_REQ.equals(action) ? HDD_MOUNT_RESULT : HDD_UNMOUNT_RESULT);
                    reply.putExtra("result", hddMountResult);
                    context.sendBroadcast(reply);
                    break;
                case SET_BOOT_MODE:
                    setResultCode(bootModeResultCode);
                    break;
                case INITIALIZE_LAYOUT:
                    reply = new Intent(INITIALIZE_LAYOUT_RESULT);
                    reply.putExtra("result", initializeLayoutResult);
                    context.sendBroadcast(reply);
                    break;
                case GET_PACKAGE_ICON_EXISTANCE:
                    String checkPackage = intent.getStringExtra("check_package");
                    reply = new Intent(GET_PACKAGE_ICON_EXISTANCE_RES);
                    reply.putExtra("package_name", intent.getStringExtra("package_name"));
                    reply.putExtra("check_package", checkPackage);
                    // 0: the icon exists, 1: it does not
                    reply.putExtra("existance", homeIcons.contains(checkPackage) ? 0 : 1);
                    context.sendBroadcast(reply);
                    break;
                case INSTALL_APPLICATION_ICON:
                    homeIcons.add(intent.getStringExtra("add_package_name"));
                    break;
                case MOVIE_DOWNLOAD_REQUEST:
                    reply = new Intent(MOVIE_DOWNLOAD_RESULT);
                    reply.putExtra("result", movieDownloadResult);
                    context.sendBroadcast(reply);
                    break;
                case INITIALIZE_SCREEN_CHECK_FLAG:
                    reply = new Intent(INITIALIZE_SCREEN_CHECK_FLAG_RESULT);
                    reply.setClassName(context.getPackageName(), SCREEN_CHECK_FLAG_RESULT_RECEIVER);
                    reply.putExtra("result", screenCheckFlagResult);
                    reply.putExtra("sp_info", intent.getBundleExtra("sp_info"));
                    context.sendBroadcast(reply);
                    break;
                case SYS_REQ_SUPPRESS:
                    if (suppressingPackages.contains(intent.getStringExtra("PKG_NAME"))) {
                        getResultExtras(true).putBoolean("RESULT", false);
                    }
                    break;
                default:
                    // the other programs only take note
                    break;
            }
        }

        /** Installs the archive named by INSTALL_APP_URI and answers INSTALL_RESULT. */
        private void install(Context context, Intent request) {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = parseArchive(pm, (Uri) request.getParcelableExtra("INSTALL_APP_URI"),
                    PackageManager.GET_META_DATA);
            Intent reply = new Intent(INSTALL_RESULT);
            if (info == null) {
                reply.putExtra("INSTALL_RESULT_CODE", INSTALL_PARSE_FAILED_NOT_APK);
                reply.putExtra("PKG_NAME", request.getStringExtra("PKG_NAME"));
            } else if (installResultCode != INSTALL_SUCCEEDED) {
                reply.putExtra("INSTALL_RESULT_CODE", installResultCode);
                reply.putExtra("PKG_NAME", info.packageName);
            } else {
                shadowOf(pm).installPackage(info);
                // the package's own assets (language packs read them through getResourcesForApplication)
                AssetManager assets = new AssetManager();
                assets.addAssetPath(info.applicationInfo.sourceDir);
                ShadowPackageManager.resources.put(info.packageName, new Resources(assets,
                        context.getResources().getDisplayMetrics(), context.getResources().getConfiguration()));
                reply.putExtra("INSTALL_RESULT_CODE", INSTALL_SUCCEEDED);
                reply.putExtra("PKG_NAME", info.packageName);
            }
            context.sendBroadcast(reply);
        }

        /** Ordered: result code 0 and APP_NAME, APP_VER, PKG_NAME of the archive at APP_URI, or -1. */
        private void appInfo(Context context, Intent request) {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = parseArchive(pm, (Uri) request.getParcelableExtra("APP_URI"), 0);
            if (info == null) {
                setResultCode(-1);
                return;
            }
            setResultCode(0);
            Bundle result = getResultExtras(true);
            result.putString("APP_NAME", info.applicationInfo.loadLabel(pm).toString());
            result.putString("APP_VER", info.versionName);
            result.putString("PKG_NAME", info.packageName);
        }

        /**
         * Ordered: accepts the listed packages (result code and REQ_ACCEPTED_PKG_NUM = their count,
         * -1 for an empty list), removes them ({@link #removePackage}) and answers REMOTE_UNINSTALL_RESULT with
         * UNINSTALL_RESULT "ALL" / "ONE_OR_MORE" (some failed) / "NONE" and an int per package,
         * 0 = removed.
         */
        private void uninstall(Context context, Intent request) {
            List<String> packages = request.getStringArrayListExtra("TARGET_PACKAGE_NAME_LIST");
            if (packages == null || packages.isEmpty()) {
                setResultCode(-1);
                return;
            }
            setResultCode(packages.size());
            getResultExtras(true).putInt("REQ_ACCEPTED_PKG_NUM", packages.size());

            Intent reply = new Intent(REMOTE_UNINSTALL_RESULT);
            int removed = 0;
            for (String packageName : packages) {
                int code = DELETE_FAILED_INTERNAL_ERROR;
                if (removePackage(context, packageName)) {
                    code = 0;
                    removed++;
                }
                reply.putExtra(packageName, code);
            }
            reply.putExtra("UNINSTALL_RESULT",
                    removed == packages.size() ? "ALL" : (removed == 0 ? "NONE" : "ONE_OR_MORE"));
            context.sendBroadcast(reply);
        }

        /** Null for a file that is gone: the package manager here may still answer from an earlier parse. */
        private static PackageInfo parseArchive(PackageManager pm, Uri uri, int flags) {
            return uri == null || !new File(uri.getPath()).isFile() ? null : pm.getPackageArchiveInfo(uri.getPath(), flags);
        }
    }
}
