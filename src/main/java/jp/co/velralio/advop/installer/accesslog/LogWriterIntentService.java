/*
 * Writes one access log passed in an Intent on the IntentService worker thread, retrying on
 * transient failures, then announces the end with a local broadcast. A caller puts a serializable
 * log under EXTRA_LOG, optionally its package name under EXTRA_PACKAGE_NAME, and starts the
 * service; the finish broadcast carries that package name back to listeners.
 */
package jp.co.velralio.advop.installer.accesslog;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.net.HttpURLConnection;

import jp.co.velralio.advop.cheetahlog.CheetahLogClient;
import jp.co.velralio.advop.cheetahlog.Log;
import jp.co.velralio.advop.cheetahlog.Response;

public class LogWriterIntentService extends IntentService {

    private static final String TAG = "Inst:Log:Serv";

    /** ログ書き込みの最大試行回数 */
    private static final int RETRY_COUNT = 10;

    /**
     * ログ書き込みを非同期で実行するため、IntentService使用
     *
     * ログ書き込み終了後、完了通知をローカルブロードキャストで送る
     */
    public LogWriterIntentService() {
        super("LogWriterIntentService");
    }

    public static final String EXTRA_LOG = "log";

    /** 呼び出し元のパッケージ名 */
    public static final String EXTRA_PACKAGE_NAME = "package";

    /** ログ書き込み完了通知のbroadcast用アクション */
    public static final String ACTION_LOCAL_LOG_WRITE_FINISH = "jp.co.velralio.advop.installer.local.LOG_WRITE_FINISH";

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or a missing log returns without sending the finish broadcast.
        if (intent == null) {
            return;
        }

        Log log = (Log)intent.getSerializableExtra(EXTRA_LOG);
        if (log == null) {
            return;
        }

        // Up to RETRY_COUNT attempts, each with a new client; only 404, 503 or an IOException lead
        // to another try after a 2-second pause, so ten failing attempts spend 20 seconds
        // sleeping.
        for (int i = 0; i < RETRY_COUNT; i++) {
            try {
                CheetahLogClient client = new CheetahLogClient();
                Response res = client.writeAccessLog(log);

                // 202 が正常、404/503 はリトライ
                // 他エラーは今のところガチエラー扱い
                if (res.getResponseCode() != HttpURLConnection.HTTP_NOT_FOUND
                        && res.getResponseCode() != HttpURLConnection.HTTP_UNAVAILABLE) {
                    // Any other response code ends the loop: 202 is logged as success, other codes
                    // are logged with the attempt index but are not retried.
                    if (res.getResponseCode() == HttpURLConnection.HTTP_ACCEPTED) {
                        android.util.Log.i( TAG, "ResponseCode=" + res.getResponseCode() );
                    } else {
                        android.util.Log.i( TAG, "ResponseCode=" + res.getResponseCode() + " :retry[" + i + "]" );
                    }
                    break;
                }
                android.util.Log.i( TAG, "ResponseCode=" + res.getResponseCode() + " :retry[" + i + "]" );
            } catch (IOException e) {
                android.util.Log.i(TAG, "IOException=" + e.getMessage() + ":retry[" + i + "]");
            } catch (Exception e) {
                // Any exception other than IOException stops retrying at once.
                android.util.Log.e(TAG, "log write fail" + e);
                break;
            }
            try {
                Thread.sleep(2000L);
            } catch (InterruptedException e) {
                // the interrupt is kept and the retries end
                Thread.currentThread().interrupt();
                break;
            }
        }

        // ログ書き込み完了通知
        Intent sendIntent = new Intent(ACTION_LOCAL_LOG_WRITE_FINISH);
        // Sent whether the write succeeded or not; the package extra is null when the caller set
        // none.
        sendIntent.putExtra(EXTRA_PACKAGE_NAME, intent.getStringExtra(EXTRA_PACKAGE_NAME));
        LocalBroadcastManager.getInstance(this).sendBroadcast(sendIntent);
    }

}
