package jp.lanbetia.userinsight;

class UserInsight$1RunTask$3 implements ApiClient.ErrorListener<String> {
   final UserInsight$1RunTask task;

   UserInsight$1RunTask$3(UserInsight$1RunTask task) {
      this.task = task;
   }

   /**
    * Failure callback for the direct post; the log is not retried.
    */
   @Override
   public void onError(String response) {
      UserInsight.logDebug("Post Failed.");
   }
}
