package jp.lanbetia.userinsight;

import java.util.List;

class UserInsight$5 implements Runnable {
	final UserInsight insight;

	UserInsight$5(UserInsight insight) {
		this.insight = insight;
   }

   @Override
   public void run() {
      // Posts in batches of at most 1000, oldest first, e.g. 2500 queued go as 1000, 1000, 500
      // when each post succeeds.
      synchronized(this.insight.logQueue) {
         if(this.insight.logQueue.queue == null) {
            return;
         }

         boolean posted = true;

         // Stops as soon as postLogs returns false.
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

            posted = this.insight.apiClient.postLogs(logs, new UserInsight$5$1(this, size), new UserInsight$5$2(this));
         }
      }

      // Releases a thread waiting in logExit once the flush has run.
      if(this.insight.flushLatch != null) {
    	  this.insight.flushLatch.countDown();
    	  this.insight.flushLatch = null;
      }

   }
}
