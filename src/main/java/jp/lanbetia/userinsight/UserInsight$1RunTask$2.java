package jp.lanbetia.userinsight;

class UserInsight$1RunTask$2 implements ApiClient.ResponseListener<String> {
   final UserInsight$1RunTask task;

   UserInsight$1RunTask$2(UserInsight$1RunTask task) {
      this.task = task;
   }

   /**
    * Success callback for the direct post used below API 14.
    */
   @Override
   public void onResponse(String response) {
      UserInsight.logDebug("Post Succeeded.");
   }
}
