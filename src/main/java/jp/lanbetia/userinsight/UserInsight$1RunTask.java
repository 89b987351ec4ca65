package jp.lanbetia.userinsight;

import android.os.Build;

import java.util.Arrays;
import java.util.Map;

class UserInsight$1RunTask implements Runnable {
	final UserInsight insight;
	Map params;

    UserInsight$1RunTask(UserInsight insight, Map params) {
    	this.insight = insight;
        this.params = params;
    }

   /**
    * Acceleration fields are always sent as "0".
    */
   @Override
   public void run() {
       this.params.put("acc_x", "0");
       this.params.put("acc_y", "0");
       this.params.put("acc_z", "0");
      // API 14 and up queue the log for batched flushing; older devices post a one-entry list
      // directly.
      if(Build.VERSION.SDK_INT >= 14) {
    	  insight.logQueue.enqueue(this.params, new UserInsight$1RunTask$1(this));
      } else {
    	  insight.apiClient.postLogs(Arrays.asList(new Map[]{this.params}), new UserInsight$1RunTask$2(this), new UserInsight$1RunTask$3(this));
      }

   }
}
