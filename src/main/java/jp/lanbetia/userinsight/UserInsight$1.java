package jp.lanbetia.userinsight;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

final class UserInsight$1 implements Runnable {
	final UserInsight insight;
	final CountDownLatch latch;
	final String linkUrl;

	UserInsight$1(UserInsight insight, String linkUrl, CountDownLatch latch) {
		this.insight = insight;
		this.linkUrl = linkUrl;
		this.latch = latch;
   }

   /**
    * Clears lastClickedLink on no result so an earlier link is not returned.
    */
   @Override
   public void run() {
      JSONObject json = this.insight.apiClient.fetchLastClick(this.insight.appId, this.insight.idfa, this.linkUrl);
      if(json != null) {
    	  this.insight.lastClickedLink = new Link(json);
      } else {
    	  this.insight.lastClickedLink = null;
      }

      // Released after the result is stored, so the waiter reads the new value.
      this.latch.countDown();
   }
}
