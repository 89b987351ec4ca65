package jp.quavalor.popinfo.sdk;

import android.app.IntentService;
import android.content.Intent;

import jp.quavalor.popinfo.sdk.activation.PopinfoRegistrar;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.device.WifiScanManager;
import jp.quavalor.popinfo.sdk.event.EventTracker;

/**
 * Target of every SDK alarm and startAction intent. Intents are handled one at a time on a worker
 * thread, so the handlers may call the server.
 * Minimal form: it runs the actions whose work is already one call in the SDK; the remaining
 * actions (see AlarmScheduler and GcmMessageHandler) are only logged so far.
 */
public class PopinfoService extends IntentService {

    public PopinfoService() {
        super("PopinfoService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String action = intent != null ? intent.getAction() : null;
        PLog.d("PopinfoService: " + action);
        if ("jp.quavalor.popinfo.sdk.action.GET_POPINFO_ID".equals(action)) {
            PopinfoRegistrar.initPopinfoId(this);
        } else if ("jp.quavalor.popinfo.sdk.action.EVENT_SEND".equals(action)) {
            EventTracker.sendTrackedEvents2(this);
        } else if ("jp.quavalor.popinfo.sdk.action.SEND_USER_STATUS".equals(action)) {
            PopinfoRegistrar.sendUserStatus(this);
        } else if ("jp.quavalor.popinfo.sdk.action.CHECK_UPDATE_STATUS".equals(action)) {
            PopinfoRegistrar.checkUserStatusChange(this);
        } else if ("jp.quavalor.popinfo.sdk.action.WIFI_SCAN".equals(action)) {
            WifiScanManager.handleScanAlarm(this);
        }
    }
}
