/*
 * Reacts to system broadcasts to start a background service at boot and to switch a mirror view on
 * and off. State is kept in private shared preferences, and changes go out as broadcasts with
 * action com.smirror.cameraIntent and a "value" extra. Static fields hold a screen-on flag and a
 * counter of rapid screen events, shared by every receiver instance in the process. Four quick
 * screen events turn the view on, and a later screen-off turns it off in a way that depends on the
 * mode. The camera button cycles the mode while the view is on, and opening recent apps can turn
 * it on when quick activation is enabled.
 */
package com.selronor.smirror;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.util.Log;

public class SBroadReceiver extends BroadcastReceiver {
	// Constant, Flag
    public static final String PREFS_NAME = "smirrorPrefsFile";
    public static final String PREFS_DIR = "Cubesugar";
	
    /**
     * Logs only when DEBUG is true, and DEBUG is false here, so these calls print nothing; the
     * direct Log.i at the start of onReceive still logs every intent.
     */
    public static void FLOG(String strText){
		if (BuildConfig.DEBUG) Log.i("BOOTSVC",strText);
    }
	
	final static String SYSTEM_DIALOG_REASON_KEY = "reason";
	final static String SYSTEM_DIALOG_REASON_GLOBAL_ACTIONS = "globalactions";
	final static String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
	final static String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
    /**
     * Set by screen on and off broadcasts and read when system dialogs close, so recent-apps
     * activation applies only while the screen was last reported on.
     */
    public static boolean onScreen = true;
	static int screenCount = 0;
	static long preCountTime = System.currentTimeMillis();
	static long lastScreenOnTime = System.currentTimeMillis();
	
	private static int ScreenClickNum(){
	 	return screenCount;
	 }
	
	/**
	 * Events less than 1500 ms apart extend the streak, and a longer gap resets it to 0. Example:
	 * events at 0, 1000, 2000 and 3000 ms after a long pause give counts 0, 1, 2 and 3.
	 */
	private void addCount(){
		long currentCountTime = System.currentTimeMillis();
		
		if(currentCountTime - preCountTime < 1500){
			screenCount += 1;
		} else {
			screenCount = 0;
		}
		
		preCountTime = currentCountTime;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	    Log.i("BOOTSVC", "Intent received");

	    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    // Defaults to true, so the service starts at boot unless startup has been saved as false.
	    Boolean startup = settings.getBoolean("startup", true);
	     

    	FLOG("received ->"+intent.getAction());
		
	    if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
    		FLOG("ACTION_BOOT_COMPLETED");

	    	if(startup){
	    		context.startService(new Intent("com.selronor.smirror.service").setPackage(context.getPackageName()));

	    	}
	    	// IF CAMERA BUTTON PRESSED
		} else if(intent.getAction().equals(Intent.ACTION_CAMERA_BUTTON)){
			Boolean sv = settings.getBoolean("onSafetyView", false);

			// Three broadcasts are sent, each with its own "value" extra: off, then resize after
			// the mode advances, then on. An unknown mode stays unchanged, but all three
			// broadcasts are still sent.
			if(sv){
				String m = settings.getString("mirrorMode", "Mr");
				SharedPreferences.Editor editor = settings.edit();

	    		Intent ii = new Intent("com.smirror.cameraIntent");
				ii.putExtra("value","ACTION_SCREEN_OFF");
				context.sendBroadcast(ii);
				// cycle mirror mode: Mr -> Miss -> Rider -> Mr
				switch(m){
				case "Mr":
					editor.putString("mirrorMode", "Miss");
					// commit writes synchronously, so the new mode is stored before the resize
					// broadcast goes out.
					editor.commit();
					break;
				case "Miss":
					editor.putString("mirrorMode", "Rider");
					editor.commit();
					break;
				case "Rider":
					editor.putString("mirrorMode", "Mr");
					editor.commit();
					break;
				default: break;
				}
				context.sendBroadcast(new Intent(ii).putExtra("value","ACTION_RESIZE"));
				context.sendBroadcast(new Intent(ii).putExtra("value","ACTION_SCREEN_ON"));
			}
			// IF SCREEN TURN ON EVENT
		} else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
			onScreen = true;
			addCount();

			Boolean son = settings.getBoolean("screenActivation", false);

			if(son){
	    		FLOG("ACTION_SCREEN_ON"+ScreenClickNum());

				// Needs four counted events in a row, each within 1.5 s of the one before;
				// screen-off events that pass the 5 s check count too.
				if(ScreenClickNum()>=3){
					
					Vibrator v = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
			        v.vibrate(100);

					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("onSafetyView", true);
					editor.commit();

		    		Intent ii = new Intent("com.smirror.cameraIntent");
					ii.putExtra("value","ACTION_SCREEN_ON");
					context.sendBroadcast(ii);
					// Restarts the 5 s window in which screen-off events neither count nor turn
					// the view off.
					lastScreenOnTime = System.currentTimeMillis();
				}
			}
			// IF SCREEN TURN OFF EVENT
		} else if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
			onScreen = false;
			 
			// IF  turn off over 5 second
			if(System.currentTimeMillis() - lastScreenOnTime > 5000){
				addCount();

				Boolean sv = settings.getBoolean("onSafetyView", false);
				String m = settings.getString("mirrorMode", "Mr");

				// In Rider mode the view is hidden but onSafetyView stays true. In other modes the
				// flag is cleared, unless the streak has already reached 3, in which case nothing
				// is sent.
				if(sv && m.equals("Rider")){
					Intent ii = new Intent("com.smirror.cameraIntent");
					ii.putExtra("value","ACTION_SCREEN_OFF");
					context.sendBroadcast(ii);
				} else if(sv && ScreenClickNum() < 3){
					
		    		Intent ii = new Intent("com.smirror.cameraIntent");
					ii.putExtra("value","ACTION_SCREEN_OFF");
					context.sendBroadcast(ii);
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("onSafetyView", false);
					editor.commit();
				}
			}
			// IF Configuration Changed
		} else if(intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED)){

			Boolean sv = settings.getBoolean("onSafetyView", false);

			if(sv){
				Intent ii = new Intent("com.smirror.cameraIntent");
				ii.putExtra("value","ACTION_CONFIGURATION_CHANGED");
				context.sendBroadcast(ii);
			}
		} else if(intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)){

		    		FLOG("ACTION_CLOSE_SYSTEM_DIALOGS 1");
			if(onScreen){
				Boolean sv = settings.getBoolean("onSafetyView", false);
				if(!sv){
		    		FLOG("ACTION_CLOSE_SYSTEM_DIALOGS 2");

					String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);

					Boolean qa = settings.getBoolean("quickActivation", false);

		    		FLOG("ACTION_CLOSE_SYSTEM_DIALOGS 3"+reason);
					// A missing reason or disabled quick activation ends handling here, and only
					// the recent-apps reason turns the view on.
					if (reason != null && qa) {

				 		if (reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) {
				 			FLOG("SYSTEM_DIALOG_REASON_RECENT_APPS");                    
							SharedPreferences.Editor editor = settings.edit();
							editor.putBoolean("onSafetyView", true);
							editor.commit();

							Intent ii = new Intent("com.smirror.cameraIntent");
							ii.putExtra("value","ACTION_SCREEN_ON");
							context.sendBroadcast(ii);
				 		}
						
					}
				}
			}
			
			
		}
	}
}
