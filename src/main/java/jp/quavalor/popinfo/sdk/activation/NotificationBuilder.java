/*
 * Builds the Notification shown for a message. The support-library builder is used only on API 10;
 * every other version uses the framework builder. Both paths use the message as ticker and text
 * and the app name as title. Both add a small icon found by resource name and an optional badge
 * number. Each adds sound or vibration from named app resources when the stored preference for it
 * is on. The framework path also adds a scaled large icon unless popup mode is declared, and
 * expanded big text from API 16. Private helpers turn the resource names into an icon id, a sound
 * URI and a vibration pattern.
 */
package jp.quavalor.popinfo.sdk.activation;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.io.File;

import jp.quavalor.popinfo.sdk.common.DeviceStatus;
import jp.quavalor.popinfo.sdk.common.MetaDataReader;
import jp.quavalor.popinfo.sdk.common.PreferenceStore;

public final class NotificationBuilder {

    public static Notification createNotification(
            Context context, String message, String badgeCount,
            PendingIntent pendingIntent, String imageFileNameForNotification) {
        // Only API 10 takes this branch, and it sets neither a large icon nor big-text style.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD_MR1) {
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
            notificationBuilder.setTicker(message);
            notificationBuilder.setContentText(message);
            notificationBuilder.setContentTitle(DeviceStatus.getAppName(context));
            notificationBuilder.setSmallIcon(getSmallIconId(context));
            // The badge is applied only when the string is non-empty and all digits. For example,
            // "3" sets number 3, while "-1" and "" set nothing.
            if (!TextUtils.isEmpty(badgeCount) && TextUtils.isDigitsOnly(badgeCount)) {
                notificationBuilder.setNumber(Integer.parseInt(badgeCount));
            }
            if (PreferenceStore.getBooleanPref(context, "popinfo_sound_enabled")) {
                notificationBuilder.setSound(Uri.parse(getAlarmSoundUri(context)));
            }
            if (PreferenceStore.getBooleanPref(context, "popinfo_vibration_enabled")) {
                notificationBuilder.setVibrate(getVibratePattern(context));
            }
            // The timestamp is the wall-clock time when the notification is built.
            notificationBuilder.setWhen(System.currentTimeMillis());
            notificationBuilder.setContentIntent(pendingIntent);

            return notificationBuilder.build();
        } else {
            Notification.Builder notificationBuilder = new Notification.Builder(context);
            notificationBuilder.setTicker(message);
            notificationBuilder.setContentText(message);
            notificationBuilder.setContentTitle(DeviceStatus.getAppName(context));
            notificationBuilder.setSmallIcon(getSmallIconId(context));
            // In popup mode no large icon is set. Without an icon file, or with one that does not
            // decode, the bitmap stays null, which leaves the large icon empty.
            if (!MetaDataReader.usesPopup(context)) {
                // The path points into the app's private files directory. It is decoded only if
                // hasIconFile confirms the icon exists.
                File largeIcon = context.getFileStreamPath(DeviceStatus.getIconFileName(imageFileNameForNotification));
                Bitmap largeIconBitmap = null;
                if (DeviceStatus.hasIconFile(context, imageFileNameForNotification)) {
                    largeIconBitmap = BitmapFactory.decodeFile(largeIcon.getPath());
                    Resources resources = context.getResources();
                    // The target size comes from the platform's large-icon dimensions. The image
                    // is stretched to exactly that width and height with filtering off, so its
                    // aspect ratio is not kept.
                    int width = (int)resources.getDimension(android.R.dimen.notification_large_icon_width);
                    int height = (int)resources.getDimension(android.R.dimen.notification_large_icon_height);
                    if (largeIconBitmap != null) {
                        largeIconBitmap = Bitmap.createScaledBitmap(largeIconBitmap, width, height, false);
                    }
                }

                notificationBuilder.setLargeIcon(largeIconBitmap);
            }
            if (!TextUtils.isEmpty(badgeCount) && TextUtils.isDigitsOnly(badgeCount)) {
                notificationBuilder.setNumber(Integer.parseInt(badgeCount));
            }
            // BigTextStyle exists only from API 16, so older versions show just the single-line
            // content text.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                Notification.BigTextStyle stylizedNotificationBuilder = new Notification.BigTextStyle();
                stylizedNotificationBuilder.bigText(message);
                notificationBuilder.setStyle(stylizedNotificationBuilder);
            }
            if (PreferenceStore.getBooleanPref(context, "popinfo_sound_enabled")) {
                notificationBuilder.setSound(Uri.parse(getAlarmSoundUri(context)));
            }
            if (PreferenceStore.getBooleanPref(context, "popinfo_vibration_enabled")) {
                notificationBuilder.setVibrate(getVibratePattern(context));
            }
            notificationBuilder.setWhen(System.currentTimeMillis());
            notificationBuilder.setContentIntent(pendingIntent);
            // build() is used from API 16; earlier versions need the older getNotification() call.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                    ? notificationBuilder.build()
                    : notificationBuilder.getNotification();
        }
    }

    /**
     * NotificationManager.cancelAll removes every notification this app has posted, not only the
     * ones built here.
     */
    public static void cancelAllNotifications(Context context) {
        NotificationManager notificationManager
                = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    // popinfo_notification_iconの指定が無ければアプリのアイコンを使う
    private static int getSmallIconId(Context context) {
        // A lookup result of 0 means no popinfo_notification_icon drawable was found, so the
        // application's own icon id is used instead.
        int smallIcon = DeviceStatus.getResourceId(context, "popinfo_notification_icon", "drawable");
        if (smallIcon == 0) {
            smallIcon = context.getApplicationInfo().icon;
        }
        return smallIcon;
    }

    private static String getAlarmSoundUri(Context context) {
        int resourceId = DeviceStatus.getResourceId(context, "popinfo_alarm", "raw");
        StringBuilder alarmSoundUri = new StringBuilder();
        alarmSoundUri.append(ContentResolver.SCHEME_ANDROID_RESOURCE + "://");
        alarmSoundUri.append(context.getPackageName());
        alarmSoundUri.append("/");
        alarmSoundUri.append(resourceId);
        return alarmSoundUri.toString();
    }

    private static long[] getVibratePattern(Context context) {
        // setVibrate takes a long[] of alternating off and on durations in milliseconds. The
        // int-array resource is widened element by element; for example, {0, 500, 200} becomes
        // {0L, 500L, 200L}.
        int resourceId = DeviceStatus.getResourceId(
                context, "popinfo_vibration_pattern", "array");
        int[] ints = context.getResources().getIntArray(resourceId);
        long[] longs = new long[ints.length];
        for (int i = 0; i < ints.length; i++) {
            longs[i] = ints[i];
        }
        return longs;
    }
}
