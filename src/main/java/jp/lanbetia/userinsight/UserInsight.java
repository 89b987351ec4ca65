/*
 * Runs one shared tracking session: startWithOptions must run first, because it sets the context,
 * prefs, app id, sampling decision, uuid and ApiClient that every logging method reads. Each log
 * (start, page, event, exit) starts from buildCommonParams and goes to sendLog on its own thread.
 * On API 14 and later, sendLog puts it in a LogQueue, and a 20-second Handler heartbeat flushes
 * the queue in batches of up to 1000. On older versions each log is posted directly. The sampling
 * flag and the uuid are kept in a serialized map file, so they persist across starts. logExit
 * blocks until FlushTask counts down flushLatch.
 */
package jp.lanbetia.userinsight;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

/**
 * Implements both receiver listener interfaces, so the lifecycle and referrer receivers call
 * straight into this object.
 */
public class UserInsight implements LifeCycleReceiver.LifecycleReceiverListener, ReferenceReceiver.ReferenceReceiverListener {

    /**
     * Created lazily by getInstance; every static entry point reads and writes fields of this one
     * object.
     */
    private static UserInsight instance = null;

    /**
     * Tries Display.getSize first; if that method is missing at runtime (NoSuchMethodError), it
     * falls back to getWidth and getHeight.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private static Point getScreenSize(Display display) {
        Point displaySize = new Point();

        try {
            display.getSize(displaySize);
        } catch (NoSuchMethodError e) {
            displaySize.x = display.getWidth();
            displaySize.y = display.getHeight();
        }

        return displaySize;
    }

    /**
     * The first call creates the instance; later calls return the same one.
     */
    protected static UserInsight getInstance() {
        if(instance == null) {
            instance = new UserInsight();
        }
        return instance;
    }

    String appId;
    /**
     * Filled by AdvertisingIdTask only when the ad ID is found and ad tracking is not limited;
     * buildCommonParams adds it once it is non-null.
     */
    String idfa;
    protected Context context;
    private boolean idfaEnabled;
    /**
     * Decides whether this device sends anything; the logging and setter methods return early when
     * it is false, and false is also the value before any start.
     */
    private boolean sampled;
    private int sampleRate;
    private String referrer;
    private SharedPreferences prefs;
    private double accelX = 0;
    private double accelY = 0;
    private double accelZ = 0;
    private Boolean initialized = false;
    /**
     * cancelHeartbeat sets this to null; scheduleHeartbeat and onStartActivity create a new
     * Handler when it is null.
     */
    Handler handler = new Handler();
    /**
     * Number of screen logs since the last start; it is sent as stay_count.
     */
    protected int stayCount = 0;
    /**
     * Profile pairs copied into each log as user_profile; startWithOptions replaces it with an
     * empty map on every start.
     */
    private Map userProfile;
    private String userId;
    private List pendingLogs;
    ApiClient apiClient;
    /**
     * Static, so it lasts as long as the process; initUuid fills it from the data file or from a
     * new random UUID.
     */
    private static  String uuid;
    LogQueue logQueue;
    /**
     * LastClickFetchTask writes it on a worker thread; getLastClickedLink reads it after the latch
     * opens.
     */
    Link lastClickedLink;
    /**
     * Non-null only during logExit; QueuedLogListener flushes at once when it is set, and
     * FlushTask counts it down and clears it.
     */
    CountDownLatch flushLatch;

    /**
     * The stored decision is reused only when a log_flag is saved and the saved rate equals the
     * requested one; otherwise a new draw is made. For example, saved rate "50" with flag "1"
     * gives sampled at rate 50, but a request for rate 30 triggers a redraw.
     */
    private void applySampling(int sampleRate) {
        sampled = true;
        this.sampleRate = sampleRate;
        Map userData = loadData();
        String rate = (String) userData.get("rate");
        if(rate != null) {
            int intRate = Integer.parseInt(rate);
            String logFlag = (String) userData.get("log_flag");
            if(logFlag != null && !"".equals(logFlag) && intRate == sampleRate) {
                // A flag of 1 means sampled; any other number means not sampled.
                if(Integer.parseInt(logFlag) == 1) {
                    sampled = true;
                } else {
                    sampled = false;
                }
            } else {
                sampleByRate(userData, sampleRate);
            }
        } else {
            sampleByRate(userData, sampleRate);
        }
    }

    /**
     * Does nothing when startLogId is empty. Otherwise it sends an exit log stamped with the
     * session's start time, then blocks the calling thread until flushLatch is released.
     */
    protected static void logExit(long startTime, String startLogId) {
        UserInsight uin = UserInsight.getInstance();
        Map params = uin.buildCommonParams();

        if(!startLogId.equals("")) {
            params.put("action", "exit");
            params.put("time", Utilities.formatTime(new Date(startTime)));
            params.put("log_id", startLogId);
            // Elapsed seconds as a fraction; a start 90500 ms ago gives 90.5.
            params.put("stay_sec", (new Date().getTime() - startTime) / 1000.0);
            params.put("session_id", uin.prefs.getString("session_id", ""));
            // Must be set before sendLog, because QueuedLogListener checks it to flush at once
            // instead of waiting for the heartbeat.
            uin.flushLatch = new CountDownLatch(1);
            uin.sendLog(params);

            try {
                // If the thread is interrupted, the wait ends silently.
                uin.flushLatch.await();
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Sets state in a fixed order: prefs and a new session id first, then sampling, uuid, the
     * queue and lifecycle hooks. Last, it builds the start log and hands it to syncCookie. Any
     * exception ends start silently, leaving whatever fields were already set.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private static void startWithOptions(Context context, String appId, int sessionTimeout, int sampleRate, boolean idfaEnabled) {
        try {
            UserInsight uin = UserInsight.getInstance();

            if(context == null) {
                logDebug("Context is not setted. Failed to start UserInsight.");
                return;
            }

            uin.context = context;
            // The prefs file opened here also holds show_log, so from this point logDebug can
            // print the failure messages below.
            uin.prefs = context.getSharedPreferences("com.userlocal.userinsight", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = uin.prefs.edit();

            // Called before the SecureRandom draws in sampleByRate and randomAlphanumeric.
            PRNGFixes.apply();

            if(appId == null || "".equals(appId)) {
                logDebug("AppID is not setted. Failed to start UserInsight.");
                return;
            }

            // Out-of-range rates fall back to 100; for example, 150 or -1 both become 100.
            if(sampleRate < 0 || sampleRate > 100) {
                sampleRate = 100;
            }

            editor.putInt("session_timeout", sessionTimeout);
            editor.putLong("log_date", new Date().getTime());
            // A new 12-character session id for each start; every later log reads it back from
            // prefs.
            editor.putString("session_id", Utilities.randomAlphanumeric(12));
            editor.apply();

            uin.stayCount = 0;
            uin.appId = appId;
            uin.userProfile = new HashMap();
            uin.idfaEnabled = idfaEnabled;
            uin.applySampling(sampleRate);
            uin.apiClient = new ApiClient();
            boolean first = uin.initUuid();
            // Built after applySampling and initUuid, so s_rate and uid are already set; idfa may
            // still be missing here, and AdvertisingIdTask adds it to this map later.
            Map params = uin.buildCommonParams();
            uin.pendingLogs = new ArrayList();

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                uin.logQueue = new LogQueue(context);
                // The passed context must be the Application itself; any other Context throws
                // ClassCastException, the outer catch swallows it, and start stops here.
                Application application = (Application)uin.context;

                try {
                    application.registerActivityLifecycleCallbacks(new LifeCycleReceiver(application));
                    // Called once here to schedule the heartbeat and restore the archived queue
                    // without waiting for a lifecycle callback.
                    uin.onEnterForeground();
                } catch (java.lang.NoClassDefFoundError e) {
                    // The ActivityLifecycleCallbacks class does not exist in this device
                }
            }

            logDebug("Initializing UserInsight. Version 1.1.1");

            params.put("action", "start");

            // install is set only when initUuid has just created and saved a new uuid.
            if(first) {
                params.put("install", "1");
            }

            Date date = new Date();
            params.put("log_id", Utilities.randomAlphanumeric(16));
            params.put("time", Utilities.formatTime(date));
            params.put("session_id", uin.prefs.getString("session_id", ""));
            // The start log is sent only through syncCookie, so an unsampled device sends no start
            // log.
            syncCookie(params);
        }catch (Exception e) {
        }
    }

    /**
     * Prints to logcat only when showLog has stored show_log as true; it stays silent while prefs
     * is still null.
     */
    protected static void logDebug(String message) {
        UserInsight uin = UserInsight.getInstance();
        if(uin.prefs != null && uin.prefs.getBoolean("show_log", false)) {
            Log.i("UserInsight", message);
        }
    }

    /**
     * Draws 0 to 99; a draw below sampleRate marks this device sampled. Flag and rate are
     * saved as strings.
     */
    private void sampleByRate(Map userData, int sampleRate) {
        int randomValue;
        try {
            // For example, at rate 30 a draw of 29 marks the device sampled and a draw of 30 does
            // not; rate 0 never samples and rate 100 always does.
            randomValue = SecureRandom.getInstance("SHA1PRNG").nextInt(100);
        } catch (NoSuchAlgorithmException e) {
            randomValue = new Random().nextInt(100);
        }

        if(randomValue < sampleRate) {
            sampled = true;
            userData.put("log_flag", "" + 1);
        } else {
            sampled = false;
            userData.put("log_flag", "" + 0);
        }

        userData.put("rate", "" + sampleRate);
        // Saved so a later start with the same rate reuses this decision instead of drawing again.
        saveData(userData);
    }

    private static void syncCookie(Map params) {
        UserInsight uin = UserInsight.getInstance();

        if(!uin.sampled) {
            logDebug("Skip Sampling(syncCookie).");
            return;
        }

        // The AsyncTask looks up the ad ID off the main thread, then sends the log in
        // onPostExecute.
        new AdvertisingIdTask(uin, params).execute();
    }

    private void scheduleHeartbeat() {
        if(handler == null) {
            handler = new Handler();
        }

        // The HeartbeatTask reposts itself, so each call here starts its own repeating chain on
        // the handler.
        handler.postDelayed(new HeartbeatTask(this), 20000);
    }

    static void openSyncUrl() {
        Thread thread = new Thread(new CookieSyncTask());
        thread.start();
    }

    private String generateUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Blocks the caller until LastClickFetchTask has stored its result. Returns the link, or null
     * when the fetch gave no JSON; an interrupt ends the wait early and returns whatever
     * lastClickedLink held.
     */
    public static Link getLastClickedLink(String shortUrl) {
        UserInsight uin = UserInsight.getInstance();
        CountDownLatch latch = new CountDownLatch(1);

        Thread thread = new Thread(new LastClickFetchTask(uin, shortUrl, latch));
        thread.start();

        try{
            latch.await();
        }catch(InterruptedException ie) {
            ie.printStackTrace();
        }

        return uin.lastClickedLink;
    }

    /**
     * Returns true only when no uuid was found in memory or in the data file, so a new one was
     * created and saved. This also happens if the file could not be read.
     */
    private boolean initUuid() {
        boolean first;

        // An earlier start in this process already loaded the uuid.
        if(uuid != null) {
            first = false;
        } else {
            Map userData = loadData();
            String id = (String) userData.get("uuid");

            if(id != null && !"".equals(id)) {
                uuid = id;
                first = false;
            } else {
                uuid = generateUuid();
                userData.put("uuid", uuid);
                saveData(userData);
                first = true;
            }
        }

        return first;
    }

    /**
     * Returns without work when the queue has no list; otherwise posting runs in FlushTask on a
     * new thread.
     */
    final void flushLogs() {
        if(logQueue.queue == null) {
            return;
        }

        Thread thread = new Thread(new FlushTask(this));
        thread.start();
    }

    /**
     * Returns a new map of site, user, app and device fields on each call; it needs the context
     * and app id set by startWithOptions.
     */
    private Map buildCommonParams() {
        Map params = new HashMap();
        PackageManager manager = context.getPackageManager();
        WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        if(userProfile != null && userProfile.size() != 0) {
            // Copied, so a later setUserProfile call does not change a log that is already built.
            params.put("user_profile", new HashMap(userProfile));
        }

        params.put("from", "sdk_android_1.1.1");
        params.put("site_key", appId);
        params.put("uid", uuid);
        // Put even while userId is null.
        params.put("user_id", userId);
        params.put("s_rate", "" + sampleRate);

        if(idfa != null) {
            params.put("idfa", idfa);
        }

        if(referrer != null) {
            params.put("referrer", referrer);
        }

        try {
            PackageInfo pi = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            params.put("app_v", pi.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // When the package lookup fails, app_v is sent as an empty string.
            params.put("app_v", "");
        }

        params.put("os", "Android");
        params.put("os_v", Build.VERSION.RELEASE);
        params.put("device", Build.MODEL);
        params.put("lang", Locale.getDefault().toString());
        // 0 means not connected, 1 means WiFi and 2 means any other connected type, as returned by
        // getNetworkType.
        params.put("net", "" + getNetworkType());

        // hasPermission only checks that the manifest requests the permission, not that it was
        // granted at runtime.
        if(Utilities.hasPermission(Manifest.permission.READ_PHONE_STATE, context)) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            params.put("carrier", tm.getNetworkOperatorName());
        }

        Display display = window.getDefaultDisplay();
        Point point = getScreenSize(display);
        int width  = point.x;
        int height = point.y;

        // A width or height of zero or less is left out.
        if(width > 0) params.put("sw", "" + width);
        if(height > 0) params.put("sh", "" + height);

        return params;
    }

    private int getNetworkType(){
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;  // not connected
        }

        // Any connected type other than WiFi, such as mobile or Ethernet, counts as 2.
        int type = info.getType();

        if(type == ConnectivityManager.TYPE_WIFI) {
            return 1;  // WiFi
        } else {
            return 2;  // Carrier
        }
    }

    public static void logConversion(String conversionName) {
        logConversion(conversionName, null);
    }

    /**
     * Checks run in this order: name, then each parameter key and value length, then sampling,
     * then app id; the first failure logs and returns. Keys and values must be Strings: a
     * non-String or null value throws, and the catch below logs it as a failure.
     */
    public static void logConversion(String conversionName, Map params) {
        try {
            UserInsight uin = UserInsight.getInstance();

            if (conversionName == null || conversionName.equals("")){
                logDebug("Logging Conversion Failed. Conversion name is not setted.");
                return;
            } else if(conversionName.length() > 255) {
                logDebug("Logging Conversion Failed. Conversion name cannot exceed 255 characters.");
                return;
            }

            if (params != null) {
                for (Object object : params.entrySet()) {
                    Map.Entry entry = (Map.Entry)object;

                    if (((String)entry.getKey()).length() > 255) {
                        logDebug("Logging Conversion Failed. Conversion parameter's key cannot exceed 255 characters.");
                        return;
                    } else if (((String)entry.getValue()).length() > 255) {
                        logDebug("Logging Conversion Failed. Conversion parameter's value cannot exceed 255 characters.");
                        return;
                    }
                }
            }

            if(!uin.sampled) {
                logDebug("Skip Sampling(logConversion). ");
                return;
            }

            if(uin.appId == null) {
                logDebug("Logging Conversion Failed. App ID is not setted.");
                return;
            }

            logDebug("Logging Conversion: " + conversionName + (params != null ? " " + params.toString() : ""));

            Map parameters = uin.buildCommonParams();
            parameters.put("action", "event");
            parameters.put("name", conversionName);

            if(params != null && params.size() != 0) {
                // Copied, so later changes to the caller's map do not reach the queued log.
                parameters.put("event_properties", new HashMap(params));
            }

            Date date = new Date();
            parameters.put("log_id", Utilities.randomAlphanumeric(16));
            parameters.put("time", Utilities.formatTime(date));
            parameters.put("session_id", uin.prefs.getString("session_id", ""));
            uin.sendLog(parameters);
        }catch (Exception e) {
            logDebug("Logging Conversion Failed.");
        }
    }

    public static void logScreen(String screenName) {
        try {
            UserInsight uin = UserInsight.getInstance();

            if(screenName == null || screenName.equals("")) {
                logDebug("Logging Screen Failed. Screen name is not setted.");
            } else if(screenName.length() > 255) {
                logDebug("Logging Screen Failed. Screen name cannot exceed 255 characters.");
            } else if(!uin.sampled) {
                logDebug("Skip Sampling(logScreen).");
            } else if(uin.appId == null) {
                logDebug("Logging Screen Failed. App ID is not setted.");
            } else {
                logDebug("Logging Screen: " + screenName);
                Map params = uin.buildCommonParams();
                params.put("action", "page");
                params.put("name", screenName);

                // Counts only screens that passed every check.
                uin.stayCount += 1;
                params.put("stay_count", String.valueOf(uin.stayCount));

                Date date = new Date();
                String uuid = Utilities.randomAlphanumeric(16);
                params.put("log_id", uuid);
                params.put("time", Utilities.formatTime(date));
                params.put("session_id", uin.prefs.getString("session_id", ""));

                // Saves the same random id and time as log_id and log_date, so prefs hold the
                // latest screen log.
                SharedPreferences.Editor editor = uin.prefs.edit();
                editor.putString("log_id", uuid);
                editor.putLong("log_date", date.getTime());
                editor.apply();

                uin.sendLog(params);
            }
        }catch (Exception e) {
            logDebug("Logging Screen Failed.");
        }
    }

    /**
     * Stores the id only after a start on a sampled device; from then on, every common params map
     * sends it as user_id.
     */
    public static void setUserID(String userID) {
        UserInsight uin = UserInsight.getInstance();

        if(userID == null || userID.equals("")) {
            logDebug("Setting User ID Failed. User ID is not setted.");
        } else if(userID.length() > 255) {
            logDebug("Setting User ID Failed. User ID cannot exceed 255 characters.");
        } else if(!uin.sampled) {
            logDebug("Skip Sampling(setUserID). ");
        } else if(uin.appId == null) {
            logDebug("Setting User ID Failed. App ID is not setted.");
        } else {
            if(userID == null || "".equals(userID)) {
                uin.userId = null;
            } else {
                uin.userId = userID;
            }

            logDebug("Setting User ID: " + userID);
        }
    }

    /**
     * An empty or null value removes the key, and a non-empty value adds or replaces it. Before
     * any start, sampled is false, so the call returns without touching userProfile.
     */
    public static void setUserProfile(String profileKey, String profileValue) {
        try {
            UserInsight uin = UserInsight.getInstance();

            if(profileKey == null || profileKey.equals("")) {
                logDebug("Setting User Profile Failed. User profile's key is not setted.");
            } else if(profileKey.length() > 255) {
                logDebug("Setting User Profile Failed. User profile's key cannot exceed 255 characters.");
            } else if(profileValue != null && profileValue.length() > 255) {
                logDebug("Setting User Profile Failed. User profile's value cannot exceed 255 characters.");
            } else if(!uin.sampled) {
                logDebug("Skip Sampling(setUserProfile). ");
            } else if(uin.appId == null) {
                logDebug("Setting User Profile Failed. App ID is not setted.");
            } else {
                if(profileValue == null || "".equals(profileValue)) {
                    if(uin.userProfile.containsKey(profileKey)) {
                        uin.userProfile.remove(profileKey);
                    }
                } else {
                    uin.userProfile.put(profileKey, profileValue);
                }

                logDebug("Setting User Profile: " + profileKey + " -> " + profileValue);
            }
        } catch (Exception e) {
            logDebug("Setting User Profile Failed.");
        }
    }

    /**
     * Can be called before a session starts; it writes to the same prefs file that
     * startWithOptions opens later, so the flag carries over.
     */
    public static void showLog(Context context, boolean flag) {
        UserInsight uin = UserInsight.getInstance();

        if(uin.prefs == null) {
            uin.prefs = context.getSharedPreferences("com.userlocal.userinsight", Context.MODE_PRIVATE);
        }

        uin.prefs.edit().putBoolean("show_log", flag).apply();
    }

    /**
     * Uses session timeout 10, sample rate 100 and idfa enabled; the other overloads change only
     * the values they take.
     */
    public static void startSession(Context context, String appId) {
        startWithOptions(context, appId, 10, 100, true);
    }

    public static void startSession(Context context, String appId, int sessionTimeout, int sampleRate) {
        startWithOptions(context, appId, sessionTimeout, sampleRate, true);
    }

    public static void startSessionWithSampleRate(Context context, String appId, int sampleRate) {
        startWithOptions(context, appId, 10, sampleRate, true);
    }

    public static void startSessionWithSessionTimeout(Context context, String appId, int sessionTimeout) {
        startWithOptions(context, appId, sessionTimeout, 100, true);
    }

    /**
     * Starts a new thread for each log.
     */
    protected void sendLog(final Map parameters) {
        Thread thread = new Thread(new SendLogTask(this, parameters));
        thread.start();
    }

    /**
     * Removes all pending callbacks, which ends the heartbeat chain, and nulls the handler so
     * onStartActivity knows to restart it.
     */
    protected void cancelHeartbeat() {
        if(handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /**
     * Overwrites user_data.log in the app's private directory with the serialized map; write
     * failures are ignored. Values must be serializable, and this class stores only Strings.
     */
    protected void saveData(Map userData) {
        ObjectOutputStream os = null;
        try {
            File filesDirectory = context.getDir("com.userlocal.userinsight", Context.MODE_PRIVATE);
            File dataFile = new File(filesDirectory, "user_data.log");

            os = new ObjectOutputStream(new FileOutputStream(dataFile));
            os.writeObject(userData);
            os.flush();
            os.close();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } catch (Exception e) {
        } finally {
            if(os != null) {
                try { os.close(); } catch (IOException e) {}
            }
        }
    }

    /**
     * Returns an empty HashMap when the file is missing or unreadable, or holds something other
     * than a Map; the cast failure is caught by the generic catch.
     */
    protected Map loadData() {
        ObjectInputStream is = null;
        Map userData = null;

        try {
            File filesDirectory = context.getDir("com.userlocal.userinsight", Context.MODE_PRIVATE);
            File dataFile = new File(filesDirectory, "user_data.log");

            is = new ObjectInputStream(new FileInputStream(dataFile));
            userData = (Map) is.readObject();
            is.close();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } catch (Exception e) {
        } finally {
            if(is != null) {
                try { is.close(); } catch (IOException e) {}
            }
        }

        if(userData == null) {
            userData = new HashMap();
        }

        return userData;
    }

    @Override
    public void didReceiveReferrer(String ref) {
        UserInsight uin = UserInsight.getInstance();
        // Stored on the shared instance; later common params include it as referrer.
        uin.referrer = ref;
    }

    @Override
    public void onEnterForeground() {
        // Needs logQueue, which startWithOptions creates only on API 14 and later.
        scheduleHeartbeat();
        logQueue.restoreQueue();
    }

    @Override
    public void onEnterBackground() {
        // onEnterForeground restores the queue archived here.
        logQueue.archiveQueue();
    }

    @Override
    public void onStartActivity() {
        // Restarts the heartbeat only after cancelHeartbeat has nulled the handler, so an active
        // chain is not doubled.
        if(handler == null) {
            handler = new Handler();
            scheduleHeartbeat();
        }
    }

    /**
     * Fetches the last clicked link on its own thread and releases the waiting caller.
     */
    static final class LastClickFetchTask implements Runnable {
        final UserInsight insight;
        final CountDownLatch latch;
        final String linkUrl;

        LastClickFetchTask(UserInsight insight, String linkUrl, CountDownLatch latch) {
            this.insight = insight;
            this.linkUrl = linkUrl;
            this.latch = latch;
        }

        @Override
        public void run() {
            // Sends the current idfa, which is null if the ad ID lookup has not finished or found
            // nothing.
            JSONObject json = this.insight.apiClient.fetchLastClick(this.insight.appId, this.insight.idfa, this.linkUrl);
            if(json != null) {
                this.insight.lastClickedLink = new Link(json);
            } else {
                this.insight.lastClickedLink = null;
            }

            // Released on both the found and the not-found path, which ends the wait in
            // getLastClickedLink.
            this.latch.countDown();
        }
    }

    /**
     * Sets the three acceleration fields to "0". Then, on API 14 and later, it queues the log; on
     * older versions it posts the log directly as a one-element list.
     */
    static class SendLogTask implements Runnable {
        final UserInsight insight;
        Map params;

        SendLogTask(UserInsight insight, Map params) {
            this.insight = insight;
            this.params = params;
        }

        @Override
        public void run() {
            this.params.put("acc_x", "0");
            this.params.put("acc_y", "0");
            this.params.put("acc_z", "0");
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                insight.logQueue.enqueue(this.params, new QueuedLogListener(this));
            } else {
                insight.apiClient.postLogs(Arrays.asList(new Map[]{this.params}), new DirectPostResponseListener(this), new DirectPostErrorListener(this));
            }

        }
    }

    /**
     * Flushes right after the enqueue only while logExit has flushLatch set; otherwise queued logs
     * wait for the heartbeat.
     */
    static class QueuedLogListener implements LogQueue.EnqueueListener {
        final SendLogTask task;

        QueuedLogListener(SendLogTask task) {
            this.task = task;
        }

        @Override
        public void onEnqueued() {
            if(task.insight.flushLatch != null) {
                task.insight.flushLogs();
            }

        }
    }

    /**
     * Only reports the outcome; a directly posted log is not kept for retry.
     */
    static class DirectPostResponseListener implements ApiClient.ResponseListener<String> {
        final SendLogTask task;

        DirectPostResponseListener(SendLogTask task) {
            this.task = task;
        }

        @Override
        public void onResponse(String response) {
            UserInsight.logDebug("Post Succeeded.");
        }
    }

    static class DirectPostErrorListener implements ApiClient.ErrorListener<String> {
        final SendLogTask task;

        DirectPostErrorListener(SendLogTask task) {
            this.task = task;
        }

        @Override
        public void onError(String response) {
            UserInsight.logDebug("Post Failed.");
        }
    }

    /**
     * Flushes, then reposts itself on the same handler after 20 seconds; it stops only when
     * cancelHeartbeat removes its callbacks.
     */
    static class HeartbeatTask implements Runnable {
        final UserInsight insight;

        HeartbeatTask(UserInsight insight) {
            this.insight = insight;
        }

        @Override
        public void run() {
            this.insight.flushLogs();
            this.insight.handler.postDelayed(this, 20000L);
        }
    }

    /**
     * Adds the ad ID to the start log before it is sent. With ad tracking limited, idfa in the log
     * becomes "" and the shared idfa is set to null. Play Services or IO errors leave both
     * unchanged.
     */
    static final class AdvertisingIdTask extends AsyncTask<Void, Void, String> {
        final UserInsight insight;
        final Map params;

        AdvertisingIdTask(UserInsight insight, Map params) {
            this.insight = insight;
            this.params = params;
        }

        @Override
        protected String doInBackground(Void... voids) {
            String adId = null;
            try {
                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(this.insight.context);
                if(!info.isLimitAdTrackingEnabled()) {
                    adId = info.getId();
                    this.params.put("idfa", adId);
                } else {
                    this.params.put("idfa", "");
                }

                this.insight.idfa = adId;
            } catch (GooglePlayServicesNotAvailableException e) {
            } catch (GooglePlayServicesRepairableException e) {
            } catch (IOException e) {
            }

            return adId;
        }

        @Override
        protected void onPostExecute(String adId) {
            this.insight.sendLog(this.params);
            // The log has already been sent above whether or not an ID was found; cookie sync runs
            // only when one was found.
            if(adId == null) {
                UserInsight.logDebug("Cookie Sync Failed. Advertisement ID is not setted.");
            } else {
                UserInsight.openSyncUrl();
            }

        }
    }

    /**
     * When checkSyncStatus returns true, opens a sync URI carrying the app id and idfa as query
     * parameters through an ACTION_VIEW intent. Any failure to start the activity is ignored.
     */
    static final class CookieSyncTask implements Runnable {
        @Override
        public void run() {
            UserInsight uin = UserInsight.getInstance();
            if(uin.apiClient.checkSyncStatus(uin.appId, uin.idfa)) {
                Uri.Builder builder = new Uri.Builder();
                builder.scheme("http");
                builder.authority("tracking.example");
                builder.path("/data/sync");
                builder.appendQueryParameter("group_id", uin.appId);
                builder.appendQueryParameter("idfa", uin.idfa);

                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, builder.build());
                    // Needed because the activity is started from the application context, not
                    // from an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    uin.context.getApplicationContext().startActivity(intent);
                    UserInsight.logDebug("Cookie Sync Succeded.");
                } catch (Exception e) {
                }
            }

        }
    }

    /**
     * Holds the logQueue lock while posting batches of up to 1000 from the head of the queue. It
     * stops when the queue is empty or postLogs returns false.
     */
    static class FlushTask implements Runnable {
        final UserInsight insight;

        FlushTask(UserInsight insight) {
            this.insight = insight;
        }

        @Override
        public void run() {
            synchronized(this.insight.logQueue) {
                if(this.insight.logQueue.queue == null) {
                    return;
                }

                boolean posted = true;

                // The size is read again on each pass. Only FlushResponseListener's dequeue
                // shrinks it, so with 2500 queued, the first batch is 1000, and the next is 1000
                // only after that dequeue.
                while(this.insight.logQueue.queue.size() > 0 && posted) {
                    int size;
                    List logs;
                    if(this.insight.logQueue.queue.size() > 1000) {
                        size = 1000;
                        logs = this.insight.logQueue.queue.subList(0, 1000);
                    } else {
                        size = this.insight.logQueue.queue.size();
                        logs = this.insight.logQueue.queue.subList(0, this.insight.logQueue.queue.size());
                    }

                    posted = this.insight.apiClient.postLogs(logs, new FlushResponseListener(this, size), new FlushErrorListener(this));
                }
            }

            // Released after the lock whether or not the posts succeeded, which ends logExit's
            // wait.
            if(this.insight.flushLatch != null) {
                this.insight.flushLatch.countDown();
                this.insight.flushLatch = null;
            }

        }
    }

    /**
     * Removes exactly its batch size from the head of the queue, and only when the post succeeds.
     */
    static class FlushResponseListener implements ApiClient.ResponseListener<String> {
        final FlushTask outer;
        final int size;

        FlushResponseListener(FlushTask outer, int size) {
            this.outer = outer;
            this.size = size;
        }

        @Override
        public void onResponse(String response) {
            if(this.outer.insight.logQueue != null) {
                this.outer.insight.logQueue.dequeue(this.size);
                UserInsight.logDebug("Post Succeeded.");
            }

        }
    }

    /**
     * A failed batch is not dequeued, so it stays in the queue for the next flush.
     */
    static class FlushErrorListener implements ApiClient.ErrorListener<String> {
        final FlushTask outer;

        FlushErrorListener(FlushTask outer) {
            this.outer = outer;
        }

        @Override
        public void onError(String response) {
            UserInsight.logDebug("Post Failed.");
        }
    }
}
