package jp.lanbetia.userinsight;

class UserInsight$1RunTask$1 implements LogQueue.EnqueueListener {
    final UserInsight$1RunTask task;

    UserInsight$1RunTask$1(UserInsight$1RunTask task) {
        this.task = task;
    }

    /**
     * Flushes at once only on the exit path; otherwise the heartbeat flushes.
     */
    @Override
    public void onEqueued() {
       if(task.insight.flushLatch != null) {
    	   task.insight.flushLogs();
       }

   }
}
