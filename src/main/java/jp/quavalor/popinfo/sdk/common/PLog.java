/*
 * Logging and debug helpers for the SDK. The v, d, i and w methods and both e overloads discard
 * their input; only ee writes to the Android log, under the tag popinfo. Both debug checks return
 * false, so code guarded by them is skipped.
 */
package jp.quavalor.popinfo.sdk.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.PermissionChecker;
import android.util.Log;

import jp.quavalor.popinfo.sdk.PopinfoService;

public final class PLog {

    private PLog() {}
    
    public static void v(final String msg) {
    }
    
    public static void d(final String msg) {
    }
    
    public static void i(final String msg) {
    }
    
    public static void w(final String msg) {
    }

    public static void ee(final String msg) {
        Log.e("popinfo", msg);
    }
    
    public static void e(final String msg) {
    }
    
    public static void e(Exception e) {
    }
    
    public static boolean isDebugOut(final Context context) {
        return false;
    }
    
    public static boolean isDebugSdk(final Context context) {
        return false;
    }
    
    /**
     * On Android 6.0 or later, requests storage write permission with request code 99 if it is not
     * yet granted, then blocks the calling thread for two seconds. Earlier versions make no
     * request.
     */
    public static void requestWritePermission(final Activity activity) {
        boolean result = true;

        if(DeviceStatus.isMarshmallowOrLater()) {
            if( PermissionChecker.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {
                result = false;
            }
        }

        if(!result) {
            activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 99);
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Runs only when the POPINFO_DEBUG meta-data is true. It sends the message to PopinfoService
     * as a TOAST action Intent and also logs it.
     */
    public static void toast(final Context context, final String msg) {
        if(MetaDataReader.getMetaBoolean(context, "POPINFO_DEBUG")) {
            Intent intent = new Intent(context, PopinfoService.class);
            intent.setAction("jp.quavalor.popinfo.sdk.intent.TOAST");
            intent.putExtra("msg", msg);
            context.startService(intent);    
            Log.i("popinfo", msg);    
        }
    }
}
