package jp.lanbetia.userinsight;

class UserInsight$5$2 implements ApiClient.ErrorListener<String> {
	final UserInsight$5 outer;

	UserInsight$5$2(UserInsight$5 outer) {
		this.outer = outer;
   }

   /**
    * Failed logs stay queued for the next flush.
    */
   @Override
   public void onError(String response) {
      UserInsight.logDebug("Post Failed.");
   }
}
