/*
 * Static helpers for random ids, log timestamps and checks of the permissions an app declares.
 */
package jp.lanbetia.userinsight;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.format.DateFormat;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Random;

public class Utilities {

    /**
     * Builds the string one character at a time from 62 letters and digits, drawing a new index
     * for each character. For example, length 16 gives 16 characters, and length 0 gives "".
     */
    protected static String randomAlphanumeric(int length) {
        String result = "";

        for(int i = 0; i < length; i++) {
            int value;
            try {
                // Uses a new SHA1PRNG instance for each character; if that algorithm is
                // unavailable, it falls back to java.util.Random.
                SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
                value = random.nextInt(62);
            } catch (NoSuchAlgorithmException e) {
                value = new Random().nextInt(62);
            }

            String target = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
            result += target.substring(value, value + 1);
        }

        return result;
    }

    /**
     * Formats local date, time and zone with Android's DateFormat, using the pattern shown.
     */
    protected static String formatTime(Date currentTime) {
        return DateFormat.format("yyyy-MM-dd'T'kk:mm:ssz", currentTime).toString();
    }

    /**
     * Returns true only when the manifest requests the permission; it does not check the runtime
     * grant. Null arguments or no declared permissions give false.
     */
    protected static boolean hasPermission(String permission, Context context) {
        boolean result = false;

        if(permission != null && context != null) {
            String[] permissions = getRequestedPermissions(context);

            if (permissions != null) {
                for (String requestedPermission : permissions) {
                    if (requestedPermission.equals(permission)) {
                        return true;
                    }
                }
            }
        }

        return result;
    }

    private static String[] getRequestedPermissions(Context context) {
        PackageManager pm = context.getPackageManager();

        PackageInfo packageInfo;
        try {
            packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }

        // Null when the app declares no permissions; hasPermission treats that as false.
        return packageInfo.requestedPermissions;
    }

}
