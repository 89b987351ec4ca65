package jp.lanbetia.userinsight;

class UserInsight$5$1 implements ApiClient.ResponseListener<String> {
	final UserInsight$5 outer;
	final int size;

	UserInsight$5$1(UserInsight$5 outer, int size) {
		this.outer = outer;
		this.size = size;
   }

   /**
    * Removes exactly the number of logs posted, leaving entries queued since then in place.
    */
   @Override
   public void onResponse(String response) {
      if(this.outer.insight.logQueue != null) {
         this.outer.insight.logQueue.dequeue(this.size);
         UserInsight.logDebug("Post Succeeded.");
      }

   }
}
