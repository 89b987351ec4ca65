package jp.lanbetia.userinsight;

class UserInsight$2 implements Runnable {
	final UserInsight insight;

	UserInsight$2(UserInsight insight) {
		this.insight = insight;
   }

   /**
    * Flushes the queue, then reposts itself 20 s later on the same handler.
    */
   @Override
   public void run() {
      this.insight.flushLogs();
      this.insight.handler.postDelayed(this, 20000L);
   }
}
