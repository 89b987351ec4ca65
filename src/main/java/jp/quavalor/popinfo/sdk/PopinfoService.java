package jp.quavalor.popinfo.sdk;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import java.io.IOException;

import jp.quavalor.popinfo.sdk.activation.AlarmScheduler;
import jp.quavalor.popinfo.sdk.activation.MessageStore;
import jp.quavalor.popinfo.sdk.activation.PopinfoRegistrar;
import jp.quavalor.popinfo.sdk.activation.StatusChecker;
import jp.quavalor.popinfo.sdk.api.TriggerListRequest;
import jp.quavalor.popinfo.sdk.api.WhitelistRequest;
import jp.quavalor.popinfo.sdk.common.AlarmUtils;
import jp.quavalor.popinfo.sdk.common.CallbackDispatcher;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PreferenceStore;
import jp.quavalor.popinfo.sdk.device.WifiScanManager;
import jp.quavalor.popinfo.sdk.event.EventTracker;
import jp.quavalor.popinfo.sdk.gcm.GcmMessageHandler;

import org.json.JSONException;

/**
 * Target of every SDK alarm and startAction intent. Intents are handled one at a time on a worker
 * thread, so the handlers may call the server. An alarm is one-shot: its handler arms it again
 * through AlarmScheduler, which cancels it instead when its settings no longer allow it.
 * LOCATION_ALARM, BLUETOOTH_SCAN and GET_TIME_STAMP have no handler: no code in the SDK fetches a
 * location, scans for beacons or reads a time stamp, and the first two are armed only for location
 * sources this app does not declare.
 */
public class PopinfoService extends IntentService {

    private static final String ACTION = "jp.quavalor.popinfo.sdk.action.";
    private static final String INTENT = "jp.quavalor.popinfo.sdk.intent.";

    public PopinfoService() {
        super("PopinfoService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String action = intent != null ? intent.getAction() : null;
        PLog.d("PopinfoService: " + action);
        if ((ACTION + "GET_POPINFO_ID").equals(action)) {
            PopinfoRegistrar.initPopinfoId(this);
        } else if ((ACTION + "EVENT_SEND").equals(action)) {
            EventTracker.sendTrackedEvents(this);
            AlarmScheduler.setEventSendAlarm(this);
        } else if ((ACTION + "SEND_USER_STATUS").equals(action)) {
            PopinfoRegistrar.sendUserStatus(this);
        } else if ((ACTION + "CHECK_USER_STATUS").equals(action)) {
            PopinfoRegistrar.sendUserStatus(this);
            AlarmScheduler.setUserStatusAlarm(this);
        } else if ((ACTION + "CHECK_UPDATE_STATUS").equals(action)) {
            PopinfoRegistrar.checkUserStatusChange(this);
            AlarmScheduler.setUpdateStatusAlarm(this);
        } else if ((ACTION + "DAILY_ALARM").equals(action)) {
            PopinfoRegistrar.checkUserStatusChange(this);
            AlarmScheduler.setDailyAlarm(this);
        } else if ((ACTION + "WIFI_SCAN").equals(action)) {
            // The results arrive later, as a SCAN_RESULTS broadcast (device.WifiScanReceiver).
            WifiScanManager.handleScanAlarm(this);
            AlarmScheduler.setWifiScanAlarm(this);
        } else if ((ACTION + "TRIGGER_LIST").equals(action)) {
            try {
                new TriggerListRequest(this).fetch();
            } catch (IOException e) {
                PLog.e(e);
            } catch (JSONException e) {
                PLog.e(e);
            }
            AlarmScheduler.setTriggerListAlarm(this);
        } else if ((ACTION + "WHITELIST").equals(action)) {
            try {
                new WhitelistRequest(this).fetch();
            } catch (IOException e) {
                PLog.e(e);
            } catch (JSONException e) {
                PLog.e(e);
            }
            AlarmScheduler.setWhitelistAlarm(this);
        } else if ((ACTION + "ACTION_CHECK_ALARM_STATAUS").equals(action)) {
            // Arms every alarm again, this one an hour ahead.
            AlarmScheduler.scheduleAll(this);
        } else if ((ACTION + "ACTION_CHECK_APP_ALIVE").equals(action)) {
            StatusChecker.sendStatusNow(this);
            // scheduleAll arms the next check at this stored time instead of a random one.
            long next = SystemClock.elapsedRealtime() + 230 * 60 * 60 * 1000L;
            PreferenceStore.putLongPref(this, "popinfo_next_app_alive", next);
            AlarmUtils.setAlarm(this, next, ACTION + "ACTION_CHECK_APP_ALIVE");
        } else if ((ACTION + "ACTION_SEND_SDK_VERSION_CHANGED").equals(action)) {
            if (StatusChecker.sendStatusNow(this)) {
                PreferenceStore.putIntPref(this, "popinfo_updated_api_version", 3);
            }
        } else if ((ACTION + "REGISTER_GCM_TOKEN").equals(action) || (INTENT + "C2DM_RETRY").equals(action)) {
            // The answer comes as a REGISTRATION broadcast (gcm.GcmBroadcastReceiver).
            if (GcmMessageHandler.checkC2dmSupport(this)) {
                GcmMessageHandler.requestC2dmRegistration(this);
            }
        } else if ((INTENT + "GET_INFO_ALARM").equals(action)) {
            // Polling mode: the info list stands in for pushes.
            MessageStore.fetchInfoList(this);
            AlarmScheduler.setGetInfoAlarm(this);
        } else if ((INTENT + "UPDATE_WIDGET").equals(action)) {
            // A push announces a message: the stored list is brought up to date with the server's.
            MessageStore.fetchInfoList(this);
        } else if ((INTENT + "START_ACTIVITY").equals(action)) {
            // A notification was tapped: it opens a session, and the message view when the app's
            // callback agrees (onInfoTapAction, true by default).
            Intent activity = intent.getParcelableExtra("activity");
            EventTracker.addEventTracking(this, "_S.push.open",
                    EventTracker.makeEventValue("id", activity.getStringExtra("id")));
            PreferenceStore.putBooleanPref(this, "popinfo_session_start", true);
            if (CallbackDispatcher.notifyInfoTapAction(this, activity)) {
                activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(activity);
            }
        } else if ((INTENT + "TOAST").equals(action)) {
            final String msg = intent.getStringExtra("msg");
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
