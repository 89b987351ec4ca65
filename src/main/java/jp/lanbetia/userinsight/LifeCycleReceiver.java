/*
 * Tracks when the app moves between foreground and background by storing the name of the last
 * activity callback under "life_cycle" in a private preferences file. A start whose stored state
 * is neither pause nor create counts as a return to the foreground, and the session id is renewed
 * when the time since log_date reaches session_timeout seconds. A stop whose stored state is not
 * resume counts as going to the background: the exit is logged on a worker thread and log_date is
 * stamped. Events are forwarded to the listener taken from UserInsight.getInstance().
 */
package jp.lanbetia.userinsight;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.Bundle;

import java.util.Date;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class LifeCycleReceiver implements Application.ActivityLifecycleCallbacks {

	public interface LifecycleReceiverListener {
		public void onEnterForeground();
		public void onStartActivity();
		public void onEnterBackground();
	}
    
	Context context;
	SharedPreferences preferences;
    LifecycleReceiverListener listener;
	
    protected LifeCycleReceiver(Context context) {
    	this.context = context;
    	this.preferences = context.getSharedPreferences("com.userlocal.userinsight", Context.MODE_PRIVATE);
    	this.listener = UserInsight.getInstance();
    }
    
    /**
     * For example, session_timeout 10 gives 10000 ms, so a log_date 5000 ms ago keeps the session.
     * If log_date was never stored it reads as 0 and the session counts as expired.
     */
    private Boolean isSessionExpired() {
    	// Compare session_timeout and preference log_date
    	final long logDate = preferences.getLong("log_date", 0);
    	// The 1000L multiplier makes the product a long, so large timeouts in seconds do not
    	// overflow int arithmetic.
    	final long sessionTimeout = preferences.getInt("session_timeout", 10) * 1000L;
    	final long now = new Date().getTime();
    	return (now - logDate) >= sessionTimeout;
    }
    
    @Override
	public void onActivityResumed (Activity activity){
    	Editor editor = preferences.edit();
    	editor.putString("life_cycle", "resume");
    	editor.apply();
    }
    
    @Override
	public void onActivityCreated (Activity activity, Bundle savedInstanceState){
    	Editor editor = preferences.edit();
    	editor.putString("life_cycle", "create");
    	editor.apply();
    }
    
    @Override
	public void onActivityPaused (Activity activity){
    	Editor editor = preferences.edit();
    	editor.putString("life_cycle", "pause");
    	editor.apply();
    }

    @Override
	public void onActivityStarted (Activity activity){
    	final String lastState = preferences.getString("life_cycle", "");
    	Editor editor = preferences.edit();
    	// When switching activities, the new activity is created, or the old one paused, just
    	// before this start. Only a start that follows a stop, meaning a real return from the
    	// background, gets past this check.
    	if(!lastState.equals("pause") && !lastState.equals("create")) {
			if(isSessionExpired()) {
				// Refresh session
		    	String sessionId = Utilities.randomAlphanumeric(12);
		    	editor.putString("session_id", sessionId);
		    	UserInsight.getInstance().stayCount = 0;
			}
			listener.onEnterForeground();
		}
		listener.onStartActivity();
    	editor.putString("life_cycle", "start");
    	editor.apply();
    }

    @Override
	public void onActivityStopped (Activity activity){
    	final String lastState = preferences.getString("life_cycle", "");
		// lastState is read before the thread starts, so the worker acts on the state at the
		// moment of the stop even if another callback rewrites life_cycle in the meantime.
		new Thread(new Runnable(){
			@Override
            public void run() {
                Editor editor = preferences.edit();
				if(!lastState.equals("resume")) {
					// Goes to background.
					final long logDate = preferences.getLong("log_date", 0);
					final String logId = preferences.getString("log_id", "");
					
					// log_date is read before it is overwritten below, so logExit receives the
					// previous timestamp, not the time of this stop.
					UserInsight.logExit(logDate, logId);
					editor.putLong("log_date", new Date().getTime());
					listener.onEnterBackground();
				}
                editor.putString("life_cycle", "stop");
                editor.apply();
            }
        }).start();
		if(!lastState.equals("resume")) {
			UserInsight.getInstance().cancelHeartbeat();
		}
    }

    @Override
	public void onActivitySaveInstanceState (Activity activity, Bundle outState){
    }

    @Override
	public void onActivityDestroyed (Activity activity){
    	
    }
}
