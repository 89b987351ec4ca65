package jp.quavalor.popinfo.sdk.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Wi-Fi スキャン結果 (android.net.wifi.SCAN_RESULTS) を受信する
public final class WifiScanReceiver extends BroadcastReceiver {

    /**
     * The results are matched and uploaded on a worker thread, since that calls the server.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        final Context appContext = context.getApplicationContext();
        final PendingResult result = goAsync();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    WifiScanManager.processScanResults(appContext);
                } finally {
                    result.finish();
                }
            }
        }).start();
    }
}
