package jp.lanbetia.userinsight;

import android.content.Intent;
import android.net.Uri;

final class UserInsight$4 implements Runnable {
   @Override
   public void run() {
      UserInsight uin = UserInsight.getInstance();
      // Opens the sync address only when checkSyncStatus approves for this app and advertising ID.
      if(uin.apiClient.checkSyncStatus(uin.appId, uin.idfa)) {
         Uri.Builder builder = new Uri.Builder();
         builder.scheme("http");
         builder.authority("tracking.example");
         builder.path("/data/sync");
         builder.appendQueryParameter("group_id", uin.appId);
         builder.appendQueryParameter("idfa", uin.idfa);

         // A failure to launch a viewer is ignored and nothing is logged.
         try {
        	 Intent intent = new Intent("android.intent.action.VIEW", builder.build());
             intent.addFlags(268435456);
             uin.context.getApplicationContext().startActivity(intent);
             UserInsight.logDebug("Cookie Sync Succeded.");
         } catch (Exception e) {
         }
      }

   }
}
