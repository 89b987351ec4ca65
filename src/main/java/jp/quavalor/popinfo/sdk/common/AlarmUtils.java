package jp.quavalor.popinfo.sdk.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import jp.quavalor.popinfo.sdk.PopinfoService;

// Schedules alarms for PopinfoService. Random alarms are spread per device using the popinfoId.
public final class AlarmUtils {

    private static ConcurrentHashMap<String, Long> nextTriggerTimes = new ConcurrentHashMap<>();

    /**
     * Returns an elapsedRealtime trigger at this device's fixed position within each period.
     * Example: last 7 hex digits 8000000 (134,217,728) with ms = 3,600,000 gives an offset of
     * 1,800,000, half an hour into every hour.
     */
    private static long computeOffsetTime(final Context context, final long ms) {
        long offset = -1L;
        // Create a unique offset based on the popinfo_id
        // Popinfo ID can have more than 7 characters, so only read the last 7.
        // The max value of the last 7: 0FFFFFFF = 268.435.455
        // Calculate how many percent this is,  and multiply by the milliseconds in question.
        // Add system clock to it
        final String id = PreferenceStore.getStringPref(context, "popinfo_id");
        if (id != null) {
            final int len = id.length();
            // A null id, an id shorter than 7 characters, or a non-hex tail leaves offset at -1,
            // so the random fallback below applies.
            if (len >= 7) {
                final String lastPart = id.substring(len - 7);
                try {
                    long tailValue = Long.parseLong(lastPart, 16);
                    offset = (tailValue * ms) / 0x0FFFFFFF;
                }
                catch (final NumberFormatException e) {
                    PLog.e(e);
                }
            }
        }
        if (offset < 0) { // Still not set? Set it to a random value
            offset = (long) (Math.random() * ms);
        }
        final long systemTime = (System.currentTimeMillis() % ms); // Position of the current time within the period
        long timeToAlarm = offset - systemTime;
        if (timeToAlarm <= 0) { // Offset already reached in this period: use the next period
            timeToAlarm += ms;
        }
        // Converts the wait into an absolute ELAPSED_REALTIME value to match the alarm type used
        // in setAlarm.
        timeToAlarm += SystemClock.elapsedRealtime();
        return timeToAlarm;
    }

    //Two types of alarms:
    //1. scheduleRandom:   fires at a per-device offset within the period
    //2. scheduleRepeating:   continues from the last trigger time of the action, advanced by whole periods
    
    public static void setAlarm(final Context context, final long ms, final String intentStr) {
        // ms is an absolute SystemClock.elapsedRealtime time, not a delay. The debug line converts
        // it back to wall-clock time for display.
        if(PLog.isDebugSdk(context)) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            PLog.i("<ALARM> NextAlarm Set: action=" + intentStr + " " + format.format(new Date(ms - SystemClock.elapsedRealtime() + System.currentTimeMillis())));
        }

        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final PendingIntent pendingIntent = buildPendingIntent(context, intentStr);

        // Marshmallow and later use the variant that also fires in Doze idle mode. KitKat to
        // Lollipop use exact delivery, and older versions use set, which is exact there.
        if(DeviceStatus.isMarshmallowOrLater()) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, ms, pendingIntent);
        }else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, ms, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, ms, pendingIntent);
            }
        }
    }
    
    public static void cancelAlarm(final Context context, final String intentStr) {
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        final PendingIntent pendingIntent = buildPendingIntent(context, intentStr);
        alarmManager.cancel(pendingIntent);
        PLog.i("<ALARM> Alarm Cancelled: action=" + intentStr);
    }
    
    /**
     * Request code 0 and no extras, so the action string alone tells these PendingIntents apart.
     * cancelAlarm depends on building an equal one.
     */
    private static PendingIntent buildPendingIntent(final Context context, final String intentStr) {
        final Intent intent = new Intent(context, PopinfoService.class);
        intent.setAction(intentStr);
        return PendingIntent.getService(context, 0, intent, 0);
    }

    /**
     * Keeps a fixed cadence per action by advancing from the stored trigger in whole periods. The
     * map is held in memory only, so after a process restart the schedule starts again from
     * multiples of ms since boot.
     */
    public static void scheduleRepeating(final Context context, final long ms, final String intentStr) {
        long nextTrigger = 0;

        //If we already have a pending alarm, get the trigger time of that alarm
        if (nextTriggerTimes.containsKey(intentStr)) {
            nextTrigger = nextTriggerTimes.get(intentStr);
        }
        long elapsed = SystemClock.elapsedRealtime();// This is what the next trigger time would be compared against
        if (nextTrigger < elapsed) { //Alarm was not set, or we missed the schedule somehow; reset it according to this schedule
           // Example: stored 1,000, ms 600, elapsed 2,500 gives 1,000 + (1,500/600 + 1) * 600 =
           // 2,800, the first slot after now.
           nextTrigger += ((elapsed - nextTrigger)/ms + 1) * ms;
        }
        setAlarm(context, nextTrigger, intentStr);
        //save the next trigger time
        nextTriggerTimes.put(intentStr, nextTrigger);
    }
    
    public static void scheduleRandom(final Context context, final long ms, final String intentStr) {
        final long offset = computeOffsetTime(context, ms);
        setAlarm(context, offset, intentStr);
    }
    
}
