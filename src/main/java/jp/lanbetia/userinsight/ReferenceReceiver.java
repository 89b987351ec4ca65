package jp.lanbetia.userinsight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the install referrer broadcast (com.android.vending.INSTALL_REFERRER) and hands its
 * "referrer" extra to UserInsight, which sends it with the logs that follow.
 */
public class ReferenceReceiver extends BroadcastReceiver {

	public interface ReferenceReceiverListener {
		public void didReceiveReferrer(String ref);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		ReferenceReceiverListener listener = UserInsight.getInstance();
		listener.didReceiveReferrer(intent.getStringExtra("referrer"));
	}
}
