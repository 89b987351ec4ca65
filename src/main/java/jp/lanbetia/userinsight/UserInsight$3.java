package jp.lanbetia.userinsight;

import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.Map;

final class UserInsight$3 extends AsyncTask<Void, Void, String> {
	final UserInsight insight;
	final Map params;

	UserInsight$3(UserInsight insight, Map params) {
		this.insight = insight;
		this.params = params;
   }

   @Override
   protected String doInBackground(Void... voids) {
      String adId = null;
      try {
    	  AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(this.insight.context);
          // With ad tracking limited, idfa is sent empty and adId stays null, so no sync follows.
          if(!info.isLimitAdTrackingEnabled()) {
              adId = info.getId();
              this.params.put("idfa", adId);
          } else {
              this.params.put("idfa", "");
          }

          // On a lookup exception neither params nor insight.idfa are changed.
          this.insight.idfa = adId;
      } catch (GooglePlayServicesNotAvailableException e1) {
      } catch (GooglePlayServicesRepairableException e2) {
      } catch (IOException e3) {
      }

      return adId;
   }

   /**
    * Runs on the main thread and sends the start log whether or not an ID was found.
    */
   @Override
   protected void onPostExecute(String adId) {
	   this.insight.sendLog(this.params);
	   if(adId == null) {
		   UserInsight.logDebug("Cookie Sync Failed. Advertisement ID is not setted.");
	   } else {
		   UserInsight.openSyncUrl();
	   }

   }
}
