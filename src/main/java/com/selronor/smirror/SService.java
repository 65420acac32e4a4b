/*
 * Keeps a live preview from camera id 1 floating over other apps in system windows: a SurfaceView
 * preview, an overlay that draws a frame bitmap, a size label and face rectangles, a button bar
 * under it, and an ad banner unless the premium flag is set. onCreate builds these views and
 * registers the sensor listener and both broadcast receivers. ShowCameraWindow and
 * HideCameraWindow add and remove the windows as a group, guarded by the static mShow flag, and
 * ResizeWindow rebuilds their layout from the "mirrorMode" preference. Shakes, volume keys,
 * touches and "com.smirror.cameraIntent" broadcasts all end up in those three methods. When a
 * gesture sets mSavePreview, the preview callback saves the next frame as a JPEG and media-scans
 * it, and can composite and share it.
 */
package com.selronor.smirror;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.StrictMode;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.view.GestureDetectorCompat;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;

public class SService extends Service {
	   /**
	    * Name of the SharedPreferences file opened in onCreate. Nearly all behaviour here reads it
	    * at event time, so preference changes take effect without restarting the service.
	    */
	   public static final String PREFS_NAME = "smirrorPrefsFile";
	   /**
	    * Folder under external storage where both the preview callback and jpegCallback write
	    * timestamped JPEG files.
	    */
	   public static final String PREFS_DIR = "Cubesugar";

	   /**
	    * Assigned in onCreate. ResizeWindow returns false while it is still null.
	    */
	   private static WindowManager mWindowManager;
	   /**
	    * The static view fields are shared by the static Show, Hide and Resize methods, so those
	    * methods work without a service instance. The camera and overlay windows both use mParams,
	    * which keeps the overlay exactly on top of the preview.
	    */
	   private static View mCameraView;
	   private static WindowManager.LayoutParams mParams;
	   private static View mOverlayView;
	   private static WindowManager.LayoutParams mAdParams;
	   private static AdView mAd;
	   /**
	    * The button bar window is laid out by mUIParams, which ResizeWindow keeps centred just
	    * below the preview square.
	    */
	   private static View mBarView;
	   private static WindowManager.LayoutParams mUIParams;

	   /**
	    * Records whether the ad view was actually added. HideCameraWindow then removes it only in
	    * that case, even if the premium flag changed while the windows were shown.
	    */
	   private static boolean mOnAdd = false;
	   /**
	    * True between a ShowCameraWindow that added the windows and the next HideCameraWindow.
	    * Both methods test it so views are never added twice or removed when not attached.
	    */
	   private static boolean mShow = false;
	   private static SharedPreferences  mSettings;
	   /**
	    * Opened in Preview.surfaceCreated and released in surfaceDestroyed. It is null whenever
	    * the camera could not be opened or the surface is gone, and the callers test for that.
	    */
	   private static Camera mCamera = null;

	   private static Camera.PictureCallback jpegCallback;
	   private static ActivityManager am = null;
	   private SensorManager sensorManager;
	   private BroadcastReceiver receiver;
	   /**
	    * One listener instance receives both accelerometer and proximity events. The proximity
	    * state gates the shake logic.
	    */
	   public static AccListener listen;
	   /**
	    * Set to true as the last step of onCreate, once windows, receivers and sensors are all set
	    * up.
	    */
	   public static boolean mOnWorking=false;

	   static Bitmap mBmp;
	   static SBroadReceiver mScreenReceiver;
	   static String recFilename;
	   static String recDirPath;

	   public void BEEP() {
	   }	 
	   /**
	    * The body is empty, so every TLOG call in this file does nothing beyond building its
	    * argument string.
	    */
	   public static void TLOG(String string) {
		}
	/**
	 * Sums the products of the first n components in double precision and then narrows the sum to
	 * float. Example: u=(1,0,0) and v=(-1,0,0) give -1, which passes the -0.8 reversal test in
	 * onSensorChanged.
	 */
	private float dotProduct(float[] u, float[] v, int n)
	{
	    double result = 0;
	    for(int i=0;i<n;i++)
	    {
	        result += u[i]*v[i];
	    }
	    return (float)result;
	}
	
	/**
	 * Detects shakes by separating gravity from the accelerometer signal and counting quick
	 * reversals of the remaining motion. Enough reversals show the windows, or cycle the mirror
	 * mode if they are already shown. Proximity events set flagInPocket, which blocks shake
	 * handling while the sensor is covered.
	 */
	public class AccListener implements SensorEventListener
	{	  
	   /**
	    * This field shadows the outer service's preEventTime, so the 2-second trigger spacing uses
	    * only this listener's copy. preCountTime times the gaps between single reversals.
	    */
	   private long preEventTime;
	   private long preCountTime;
	   private final int THRESHOLD=15;
	   private final int THRESHOLD_BASE=5;
	   private final int NOISE=4;
	   /**
	    * Base number of reversals needed for a trigger. The "sensitivity" preference adds to it in
	    * onSensorChanged.
	    */
	   private final int MINIMUM_COUNT=2;
	   /**
	    * False until the first accelerometer event, which only seeds accXYZ and the timestamps.
	    */
	   boolean initialized = false;
	   float[] accXYZ = new float[3];
	   /**
	    * Low-pass estimate of gravity, starting from zero. The first events after creation
	    * therefore treat most of gravity as linear acceleration until the estimate settles.
	    */
	   float[] gravity = new float[3];
	 
	   @Override
	   public void onAccuracyChanged(Sensor sensor, int accuracy) {
	   }

	  @Override
	  public void onSensorChanged(SensorEvent event) 
	  {		  
		  float dot;
		  // When onSafetyView is true the windows are being shown. Shakes then cycle the mode
		  // instead of showing the windows, and they stay active even if shakeActivation is off.
		  Boolean sv =mSettings.getBoolean("onSafetyView", false);

		  switch (event.sensor.getType()) {
	      case Sensor.TYPE_ACCELEROMETER:
		   	Boolean onAuto =mSettings.getBoolean("shakeActivation", true);
		   	if (onAuto || sv)
		   	{
		   		// While the proximity sensor reports covered, accelerometer events are ignored
		   		// entirely, including the gravity filter update.
		   		if (flagInPocket)
		   			break;
		   		Log.i("SENSOR", "Acceleration changed.");
		   		Log.i("SENSOR", "  Acceleration X: " +
		   							event.values[0] + ", " +
		   							"Acceleration Y: " + event.values[1] + ", " +
		   							"Acceleration Z: " + event.values[2]);

		   	     float linear_acceleration[]=new float[3];
		   	     long now = System.currentTimeMillis();

		   	     // Each event moves the gravity estimate 20% of the way toward the raw reading.
		   	     // Example: estimate z=0 and reading z=9.8 give a new estimate of 1.96 and a
		   	     // linear z of 7.84.
		   	     final float alpha = 0.8f;
		   	     
		   	     gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
		   	     gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
		   	     gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];

		   	    linear_acceleration[0] = event.values[0] - gravity[0];
		   	    linear_acceleration[1] = event.values[1] - gravity[1];
		   	    linear_acceleration[2] = event.values[2] - gravity[2];
		   	    // The first event only stores the vector and the times, because there is no
		   	    // previous vector to compare with yet.
		   	    if (false==initialized)
		   	    {
		   	    	accXYZ[0]=linear_acceleration[0];
		   	    	accXYZ[1]=linear_acceleration[1];
		   	    	accXYZ[2]=linear_acceleration[2];
		   	    	initialized = true;
		   	    	preEventTime = now;
		   	    	preCountTime = now;
		   	    	flagInPocket = false;
		   	    	break;
		   	    }
		   	    
		   	    // The dot product of this linear acceleration with the previous one is negative
		   	    // when the motion reverses direction. accXYZ is then overwritten so the next event
		   	    // compares against this one.
		   	    dot=dotProduct(linear_acceleration,accXYZ,3);
		   	    accXYZ[0]=linear_acceleration[0];
		   	    accXYZ[1]=linear_acceleration[1];
		   	    accXYZ[2]=linear_acceleration[2];
		   	    
		   	    // a reversal of direction counts as one shake
		   	    if (dot< -0.8f) 
		   	    {
		   	    	TLOG("val:"+dot+"beep");
		   	        // A reversal more than 1.5 s after the previous one restarts the count at zero
		   	        // without counting itself. The break also skips the trigger check for this
		   	        // event.
		   	        if(now-preCountTime>1500)
		   	        {
		   	            count=0;
		   	            preCountTime=now;
		   	            TLOG("time out now "+now +"pre"+preCountTime);
		   	    	    break;
		   	        }
		   	        count++;
		   	        preCountTime=now;
		   	        TLOG(" count:"+count);

		   	    }
	   	    
		   	    // Integer division gives minCount = 2 + sensitivity/20. The default 50 needs 4
		   	    // reversals, 0 needs 2 and 100 needs 7.
		   	    int si=mSettings.getInt("sensitivity", 50);
		   	    int minCount=MINIMUM_COUNT+si/20;

		   	    // A trigger needs enough counted reversals and at least 2 s since the last
		   	    // trigger. count persists across events that are not reversals.
		   	    if(minCount<=count && now-preEventTime>=2000) { 

			   	     String m=mSettings.getString("mirrorMode","Mr");
					
					 	// Nothing happens unless SBroadReceiver.onScreen is true. When not yet
					 	// shown, it vibrates 100 ms, shows the windows, sets onSafetyView and
					 	// resizes to the current mode. When already shown, it vibrates 50 ms and
					 	// advances the mode Mr to Miss to Rider to Mr, then resizes.
					 	if (!sv)
					 	{
					 		if (SBroadReceiver.onScreen)
					 		{
 							     ((Vibrator) mCon.getSystemService(	 Context.VIBRATOR_SERVICE)).vibrate(100);

								 ShowCameraWindow();
								SharedPreferences.Editor editor=mSettings.edit();
								 editor.putBoolean("onSafetyView", true);
								 editor.commit();	
								 ResizeWindow();
					 		}
					 		
					 	}
					 	else
					 	{
					 		if (SBroadReceiver.onScreen)
					 		{
				 	   			SharedPreferences.Editor editor=mSettings.edit();
							     ((Vibrator) mCon.getSystemService(	 Context.VIBRATOR_SERVICE)).vibrate(50);
							    
							     	switch(m) {
									 case "Mr":
						   	 			editor.putString("mirrorMode", "Miss");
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
							     	}
							     	ResizeWindow();
					 		}
					    }
					 	// Resetting both values means the next trigger needs a fresh series of
					 	// reversals and another 2 s gap.
					 	count=0;preEventTime = now;
		   	    	}
		    }
		    break; 
			  case Sensor.TYPE_PROXIMITY:
		    	// A reading of exactly 0 marks the sensor as covered, and any other value clears
		    	// the flag.
		    	if(event.values[0]==0)			     		  
		    	    flagInPocket=true;
		    	 else
		    		flagInPocket=false;
		    	 break;
		      default:
		          break;
		      }
	  }
	}

	/**
	 * Rebuilds mParams for the current "mirrorMode". Mr and Miss use a square as wide as the
	 * shorter display side, with zoom at the maximum for Mr and zero for Miss, as system overlay
	 * windows. Rider uses a 360-pixel square at zoom zero, as a phone window. Example: a 1080x1920
	 * display gives a 1080x1080 square. An unknown mode keeps the current size and zoom. The
	 * method is static synchronized, so it shares one lock with Show and Hide.
	 */
	public static synchronized boolean ResizeWindow()
	{
		int flag;
		boolean val = false;		
		
	 	if (mWindowManager==null)
	 		return val;
		// TYPE_PHONE is the fallback window type for Rider and any unrecognised mode string.
		flag=WindowManager.LayoutParams.TYPE_PHONE;
	    String m=mSettings.getString("mirrorMode","Mr");

		switch(m)
		{
			case "Mr":
				Display display = mWindowManager.getDefaultDisplay();
				Point outSize = new Point();
				  int y2;
				display.getSize(outSize);
				if (outSize.x>outSize.y) y2=outSize.y;
				else y2=outSize.x;
					
				 if ( SVIEW_SIZE_W!=y2 ) 
				 {
					 SVIEW_SIZE_W=y2;   
					    SVIEW_SIZE_H=y2;   
				 }
				 // Only stores the level. surfaceChanged or a pinch passes it to the camera.
				 // ZOOM_MAX_LEVEL stays 0 until surfaceCreated has read the camera's maximum.
				 mZoomLevel=ZOOM_MAX_LEVEL; 
				 flag=WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
				 break;

			case "Miss":
			    display = mWindowManager.getDefaultDisplay();
			    outSize = new Point();
				display.getSize(outSize);
				if (outSize.x>outSize.y) y2=outSize.y;
				else y2=outSize.x;
				 	if ( SVIEW_SIZE_W!=y2 ) 
					 {
						 SVIEW_SIZE_W=y2;   
						 SVIEW_SIZE_H=y2;   
					 }
					mZoomLevel=0; 	
				 	flag=WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
				    break;
			case "Rider":
				 if (SVIEW_SIZE_W!=360 ) 
	    		  {
	    			 SVIEW_SIZE_W=360;   
	    			 SVIEW_SIZE_H=360;   
	    		  }
	    		  mZoomLevel=0; 
				     break;
			}
		    
			TLOG("w, h -->"+mParams.width+" "+mParams.height);
			// A fresh params object is built each time, positioned from SVIEW_X/SVIEW_Y, which
			// surfaceChanged computes from the "layoutType" preference.
			mParams = new WindowManager.LayoutParams(
		    		WindowManager.LayoutParams.MATCH_PARENT, 
		    		WindowManager.LayoutParams.MATCH_PARENT, 
		    		flag,
		    		WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
		    		PixelFormat.RGBA_8888);
			
			 mParams.gravity= Gravity.LEFT | Gravity.TOP;
			 mParams.setTitle("Window test");

			 mParams.width = SVIEW_SIZE_W;
			 mParams.height = SVIEW_SIZE_H;

			 mParams.x= SVIEW_X;
			 mParams.y= SVIEW_Y;	

			 // Centres the bar under the preview 20 px below it. Example: a square of 1080 and a
			 // bar width of 360 give x=360 and y=1100.
			 mUIParams.x =  SVIEW_SIZE_W/2 - mUIParams.width/2;
			 mUIParams.y = SVIEW_SIZE_H+20;

			 // Already-attached windows keep their old params, so they are removed and added again
			 // to apply the new size and type.
			 if (mShow)
			 {
				 HideCameraWindow();
				 ShowCameraWindow();				 
			 }
			 	val=true;
			
	    return val;
	}
	/**
	 * Does nothing and still returns true when already shown or before onCreate has built the
	 * views. The camera and overlay windows share mParams so they cover the same square, and the
	 * bar uses mUIParams.
	 */
	public static synchronized boolean ShowCameraWindow()  {

		if (mShow || mCameraView==null || mOverlayView==null  ) return true;	

		mOverlayView.bringToFront();
		if (mBarView!=null)
			mBarView.bringToFront();

		TLOG("showcamera w, h -->"+mParams.width+" "+mParams.height);

	    mWindowManager.addView(mCameraView, mParams);
	    mWindowManager.addView(mOverlayView, mParams); 
	    mWindowManager.addView(mBarView, mUIParams); 
	    
	    // The ad window is added only without the premium flag. mOnAdd records whether it was
	    // added so removal matches.
	    if(!InAppActivity.mPremiumUpgrade) 
	    {
	    	mWindowManager.addView(mAd,mAdParams); 
	    	mOnAdd = true;
	    }
	    mShow = true;
	    return true;
		
	}
	/**
	 * Removes the windows through mCon's window manager and clears mShow. It does nothing when not
	 * shown or before onCreate has set mCon, and it returns true in every case.
	 */
	public static synchronized boolean HideCameraWindow()  {

		if (mShow && mCon!=null )
		{
			((WindowManager) mCon.getSystemService(WINDOW_SERVICE)).removeView(mCameraView);
			((WindowManager) mCon.getSystemService(WINDOW_SERVICE)).removeView(mOverlayView);
			((WindowManager) mCon.getSystemService(WINDOW_SERVICE)).removeView(mBarView);
			
			if (mOnAdd)	
			{
				((WindowManager) mCon.getSystemService(WINDOW_SERVICE)).removeView(mAd);							
				mOnAdd = false;
			}							
			mShow = false;
		}
		return true;
	}

	/* Returns the last image in the media store */
	private Uri getJustTakenPictureUri() {
		Uri uri = null;
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null)
		{
			String fileName = null;
			if (cursor.moveToLast())
				fileName = cursor.getString(0);
			cursor.close();
			if (!TextUtils.isEmpty(fileName))
				uri = Uri.fromFile(new File(fileName));
		}
		return uri;
	}

	/* OnKeyListener */
	private View.OnKeyListener mViewKeyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			String m=mSettings.getString("mirrorMode","Mr");
		   	SharedPreferences.Editor editor=mSettings.edit();

			switch(keyCode) {
				case  KeyEvent.KEYCODE_VOLUME_DOWN:
					switch(m) {
					case "Mr":
		   	 			editor.putString("mirrorMode", "Miss");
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
					}
					break;
				case  KeyEvent.KEYCODE_VOLUME_UP:
					switch(m) {
					case "Mr":
		   	 			editor.putString("mirrorMode", "Rider");
						 editor.commit();
						break;
					case "Miss":
				 	  	editor.putString("mirrorMode", "Mr");
						 editor.commit();
						break;
					case "Rider":
				 	  	editor.putString("mirrorMode", "Miss");
						 editor.commit();
						break;
					}					
					break;				
			}

			ResizeWindow();
			return false;
		}
		
	};	
	/* Preview View Touch Listener*/

	final GestureDetector.SimpleOnGestureListener listener = new GestureDetector.SimpleOnGestureListener() { 
        // A fling must travel more than 120 px along the axis, faster than 200 px/s on that axis.
        private static final int SWIPE_MIN_DISTANCE = 120; 
        private static final int SWIPE_THRESHOLD_VELOCITY = 200; 
        
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) { 

        	// Fling resizing works only with the quickFullscreen preference on. Left and up flings
        	// restore the base size, and right and down flings double it. Example: a base of 360
        	// gives 720x720. The tests run in the order left, right, up, down, so a diagonal fling
        	// takes the first one that matches. A fling returns false when the window is already
        	// at the target size.
        	boolean ss=mSettings.getBoolean("quickFullscreen",false);

        	if (ss)
        	{
         if (e1.getX()-e2.getX()>SWIPE_MIN_DISTANCE && Math.abs(velocityX)>SWIPE_THRESHOLD_VELOCITY) 
         	{ 
        		if (mParams.width==SVIEW_SIZE_W) return false;
				HideCameraWindow(); 
        		mParams.width = SVIEW_SIZE_W;
        		mParams.height = SVIEW_SIZE_H;
				ShowCameraWindow(); 
        		return true;
        	} 

     	else if (e2.getX()-e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX)>SWIPE_THRESHOLD_VELOCITY)
        	{
     			if (mParams.width==(SVIEW_SIZE_W*2)) return false;
				HideCameraWindow(); 
        		mParams.width = SVIEW_SIZE_W*2;
        		mParams.height = SVIEW_SIZE_H*2;
				ShowCameraWindow(); 
				return true;
            }
        else if (e1.getY()-e2.getY()>SWIPE_MIN_DISTANCE && Math.abs(velocityY)>SWIPE_THRESHOLD_VELOCITY) 
     	{ 
    		if (mParams.width==SVIEW_SIZE_W) return false;
			HideCameraWindow(); 
    		mParams.width = SVIEW_SIZE_W;
    		mParams.height = SVIEW_SIZE_H;
			ShowCameraWindow(); 
    		return true;
    	} 

 	else if (e2.getY()-e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY)>SWIPE_THRESHOLD_VELOCITY)
    	{
 			if (mParams.width==(SVIEW_SIZE_W*2)) return false;
			HideCameraWindow(); 
    		mParams.width = SVIEW_SIZE_W*2;
    		mParams.height = SVIEW_SIZE_H*2;
			ShowCameraWindow(); 
			return true;
        }

        }
		// Flings with quickFullscreen off, or matching no direction, are still reported as
		// consumed.
		return true;
	}	
	
		@Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
        	boolean ss=mSettings.getBoolean("quickScreenShot",false);
       	 if (ss)
       	 {
       	 	mWithMirror = false;
       	 	mSavePreview = true;
       	 }
    		return true;
        }
		@Override
		public void onLongPress(MotionEvent event) {
		 return;
        }
		@Override
        public boolean onDoubleTap(MotionEvent event) {
        	// quickHide defaults to true. Clearing onSafetyView first means the next shake shows
        	// the windows again rather than cycling the mode.
        	boolean ht=mSettings.getBoolean("quickHide",true);
       	 if (ht)
       	 { 
       		 SharedPreferences.Editor editor=mSettings.edit();
       		 editor.putBoolean("onSafetyView", false);
       		 editor.commit();
       			HideCameraWindow();
       	 }
        	
    		return true;
        }
        
	}; 


	/**
	 * With the "zooming" preference on, a second finger starts pinch tracking, and move events
	 * while pinching step the camera zoom. Every other event, and all events when zooming is off,
	 * go to mDetector.
	 */
	private View.OnTouchListener mViewTouchListener = new View.OnTouchListener() {
        static final int NONE = 0; 
        static final int DRAG = 1; 
        static final int ZOOM = 2; 
        // NONE, DRAG or ZOOM. Only ZOOM changes behaviour, by diverting ACTION_MOVE to zoom().
        private int mode = NONE; 
        private PointF mStartPoint = new PointF();
        private PointF mMiddlePoint = new PointF();
        private float oldDist = 1;
        
        private float spaceX, spaceY;
        private float oldSpaceX, oldSpaceY;
        
        // Compares the new finger spacing with the last one. A wider spacing steps mZoomLevel up
        // toward ZOOM_MAX_LEVEL, and anything else steps it down toward 0. The step is one level
        // per move event whatever the distance moved. The level is applied immediately when a
        // camera is open.
        public void zoom(MotionEvent event)
        {
        	float newDist;
    		newDist = spacing(event);        	
       		if( newDist > oldDist) 
       		{ 
       			TLOG("zoom out");
       			if (mZoomLevel<ZOOM_MAX_LEVEL)			    
       				mZoomLevel++;
				if (mCamera!=null){
					Camera.Parameters parameters = mCamera.getParameters();
					parameters.setZoom(mZoomLevel);
					mCamera.setParameters(parameters);
				}
				
       		}
       		else 
       		{
       			TLOG("zoom in");
       			if (mZoomLevel>0)
       				mZoomLevel--;
				if (mCamera!=null){
					Camera.Parameters parameters = mCamera.getParameters();
					parameters.setZoom(mZoomLevel);
					mCamera.setParameters(parameters);
				}
       		}     
       		oldSpaceX = spaceX; 
       		oldSpaceY = spaceY; 
			oldDist = newDist;        
        }
        // Returns |dx|+|dy| between the first two pointers, since sqrt(x*x) is |x|, and stores
        // both parts in spaceX/spaceY. Example: pointers at (100,200) and (400,600) give
        // 300+400=700. With fewer than two pointers it returns 1.
        private float spacing(MotionEvent event) 
        { 
        	float val=1f;
        	if (event.getPointerCount()>=2)
        	{
        		float x = event.getX(0) - event.getX(1); 
        		float y = event.getY(0) - event.getY(1); 
        		spaceX = (float) Math.sqrt(x * x); 
        		spaceY = (float) Math.sqrt(y * y); 
        		val=spaceX+spaceY;
        	}
        	return  val; 
        } 
        // Stores the average position of the first two pointers. It needs at least two pointers,
        // which ACTION_POINTER_DOWN guarantees.
        private void midPoint(PointF point, MotionEvent event) 
        { 
        	float x = event.getX(0) + event.getX(1);        		
        	float y = event.getY(0) + event.getY(1); 
        	
        	point.set(x / 2, y / 2); 
        } 
		@Override
		public boolean onTouch(View v, MotionEvent event) {
       		Boolean onZ =mSettings.getBoolean("zooming", false);		
        	if(onZ) { 
        		switch (event.getAction() & MotionEvent.ACTION_MASK) 
        		{ 
        		case MotionEvent.ACTION_DOWN: 
        			mStartPoint.set(event.getX(), event.getY()); 
        			mode = DRAG; 
        			break;
        		// ACTION_UP has no break and falls through, so it also resets mode to NONE.
        		case MotionEvent.ACTION_UP:
        			TLOG("ACTION_UP");
        			
        		case MotionEvent.ACTION_POINTER_UP: 
        			TLOG("ACTION_POINTER_UP");
        			mode = NONE;  
                    break; 
        		case MotionEvent.ACTION_POINTER_DOWN:
        			oldDist = spacing(event);
        			// Pinch mode starts only when the fingers are more than 10 px apart by the
        			// |dx|+|dy| measure. This also sets the baseline that zoom() compares against.
        			if (oldDist > 10f) { 
        				midPoint(mMiddlePoint, event); 
        				mode = ZOOM;  
        			} 
        			oldSpaceX = spaceX; 
        			oldSpaceY = spaceY; 
        			break; 
        		case MotionEvent.ACTION_MOVE: 
	        		TLOG("ACTION_MOVE");
	        		// In pinch mode the move is consumed here and never reaches the gesture
	        		// detector, so a pinch cannot also be read as a fling.
	        		if (mode == ZOOM) {
	        			zoom(event);
	        			return true;
	        		} 	  			        			

        		}
        	}
        	return mDetector.onTouchEvent(event);

		}
	}; 

	/**
	 * The bar is split into thirds by the x of the release. The left third saves the next frame
	 * with the frame bitmap, the right third does the same and then shares it, and the middle
	 * hides the windows. Example: a bar 360 wide gives left for x≤120 and right for x≥240.
	 */
	private View.OnTouchListener mViewUITouchListener = new View.OnTouchListener() {
        
		@Override
		public boolean onTouch(View v, MotionEvent event) {
           switch (event.getAction() & MotionEvent.ACTION_MASK) 
    		{ 
    		case MotionEvent.ACTION_DOWN: 
    			break;
    		case MotionEvent.ACTION_POINTER_UP: 
    			TLOG("ACTION_POINTER_UP");
    			// falls through to ACTION_UP
    		case MotionEvent.ACTION_UP:
    			TLOG("ACTION_UP");
    			if (event.getX() <= mUIParams.width/3)
    			{
    				// The left-third save is requested only while a camera is open. The right
    				// third sets its flags even when no camera is open.
    				if (null!=mCamera )
    				{
    					((Vibrator) mCon.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(300);
    					mWithMirror = true;
    	                mSavePreview = true;
    				}
    			}else if (event.getX() >= mUIParams.width*2/3)
				{
    				Vibrator vi =(Vibrator) mCon.getSystemService(Context.VIBRATOR_SERVICE);  
    				vi.vibrate(200);
    				vi.vibrate(200);                   
    				mWithShare = true;
				 	mWithMirror = true;
	                mSavePreview = true;
				}
				else
				{
				 	// Hiding goes through the service's own "com.smirror.cameraIntent" receiver
				 	// with value ACTION_SCREEN_OFF. onSafetyView is then cleared so the next shake
				 	// shows the windows again.
				 	Intent i=new Intent("com.smirror.cameraIntent");
					i.putExtra("value","ACTION_SCREEN_OFF");
 		           	mCon.sendBroadcast(i);  
    				SharedPreferences.Editor editor=mSettings.edit();
    				editor.putBoolean("onSafetyView", false);
    				editor.commit(); 
					
				}
    			break;
    		case MotionEvent.ACTION_MOVE: 
    			break;

    		}
			// Every bar event is also passed to the gesture detector, so taps and flings on the
			// bar trigger the same gesture actions.
			return  mDetector.onTouchEvent(event); 

		}
	}; 



	/* SurfaceView View */
	  class Preview extends SurfaceView implements SurfaceHolder.Callback {
	 	  /**
	 	   * Cache of the last layout type and orientation applied. surfaceChanged recomputes the
	 	   * window position only when one of them changes, and the starting -1 forces that on the
	 	   * first call.
	 	   */
	 	  String currentLayoutType = "";
		  int currentOrientation = -1;
	  	  Preview(Context context) {
	        super(context);
	        TLOG("Preveiw1");

			// mHolder has no initializer and is still null here, so the view always registers
			// itself as the holder's callback. Keep-screen-on holds while the surface is visible.
			if (mHolder == null) {
				TLOG("Preveiw2");
	            mHolder = getHolder();
				  mHolder.addCallback(this);
				  mHolder.setKeepScreenOn(true);
			}	
			TLOG("Preveiw3");       
	    }
	  	SurfaceHolder mHolder;
		@SuppressWarnings("deprecation")
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// All camera setup is skipped when Build.BRAND is "generic", leaving mCamera null.
			if (Build.BRAND.equalsIgnoreCase("generic")) return;
			
			TLOG("surfaceCreated 1");

			int mirrorSize=0;

            if (mCamera!=null) {
                TLOG("surfaceCreated 1-1 never call this line");
                mCamera=null;
            }
				
			try {
				// Opening can throw RuntimeException, for example when the camera is busy or
				// absent. mCamera then stays null and the rest of setup is skipped.
				mCamera = Camera.open(1);
			} catch (RuntimeException e) {
				mCamera = null;
			}
			
			TLOG("surfaceCreated 2");
			if (mCamera!=null) 
			{
				// The "currentMirror" preference picks the frame bitmap in MainActivity.mBitmap,
				// scaled to a square the size of the shorter display side. Example: a 720x1280
				// display gives 720x720. 0 clears it and 1 always loads. 2 to 10 load only with
				// the premium flag; otherwise, like any unknown index, the previous bitmap stays.
				int position=mSettings.getInt("currentMirror", 0);
				Display display = mWindowManager.getDefaultDisplay();
				Point outSize = new Point();
				display.getSize(outSize);
				if (outSize.x>outSize.y) mirrorSize=outSize.y;
				else mirrorSize=outSize.x;

			switch(position) {
			case 0:

				MainActivity.mBitmap = null;
				
				break;

			case 1:  // mirror 01

				MainActivity.mBitmap = BitmapFactory.decodeResource(
									getResources(), R.drawable.mirror01);
				MainActivity.mBitmap=Bitmap.createScaledBitmap( MainActivity.mBitmap, mirrorSize, mirrorSize, true);
						
				break;
			case 2: // mirror 02
				if(InAppActivity.mPremiumUpgrade) 
				{
					MainActivity.mBitmap = BitmapFactory.decodeResource(
							getResources(), R.drawable.mirror02);
					MainActivity.mBitmap=Bitmap.createScaledBitmap(MainActivity.mBitmap, mirrorSize, mirrorSize, true);				
				}
				
				break;
			case 3: // mirror 03
				if(InAppActivity.mPremiumUpgrade) 
				{
					MainActivity.mBitmap = BitmapFactory.decodeResource(
							getResources(), R.drawable.mirror03);
					MainActivity.mBitmap=Bitmap.createScaledBitmap(MainActivity.mBitmap, mirrorSize, mirrorSize, true);																
				}
				break;
			case 4: // mirror 04
				if(InAppActivity.mPremiumUpgrade) 
				{
										
					MainActivity.mBitmap = BitmapFactory.decodeResource(
							getResources(), R.drawable.mirror04);
					MainActivity.mBitmap=Bitmap.createScaledBitmap(MainActivity.mBitmap, mirrorSize, mirrorSize, true);
														
				}
				break;
			case 5: // mirror 05
				if(InAppActivity.mPremiumUpgrade) 
				{										
					MainActivity.mBitmap = BitmapFactory.decodeResource(
							getResources(), R.drawable.mirror05);
					MainActivity.mBitmap=Bitmap.createScaledBitmap(MainActivity.mBitmap, mirrorSize, mirrorSize, true);																				
				}
				break;
			case 6: // mirror 06
				if(InAppActivity.mPremiumUpgrade) 
				{										
					MainActivity.mBitmap = BitmapFactory.decodeResource(
							getResources(), R.drawable.mirror06);
					MainActivity.mBitmap=Bitmap.createScaledBitmap(MainActivity.mBitmap, mirrorSize, mirrorSize, true);																				
				}
				break;
			case 7: // mirror 07
				if(InAppActivity.mPremiumUpgrade) 
				{										
					MainActivity.mBitmap = BitmapFactory.decodeResource(
							getResources(), R.drawable.mirror07);
					MainActivity.mBitmap=Bitmap.createScaledBitmap(MainActivity.mBitmap, mirrorSize, mirrorSize, true);																				
				}
				break;
			case 8: // mirror 08
				if(InAppActivity.mPremiumUpgrade) 
				{										
					MainActivity.mBitmap = BitmapFactory.decodeResource(
							getResources(), R.drawable.mirror08);
					MainActivity.mBitmap=Bitmap.createScaledBitmap(MainActivity.mBitmap, mirrorSize, mirrorSize, true);  																		 
				}
				break;
			case 9: // mirror 09
				if(InAppActivity.mPremiumUpgrade) 
				{										
					MainActivity.mBitmap = BitmapFactory.decodeResource(
							getResources(), R.drawable.mirror09);
					MainActivity.mBitmap=Bitmap.createScaledBitmap(MainActivity.mBitmap, mirrorSize, mirrorSize, true);  																																
				}
				break;
			case 10: // mirror 10
				if(InAppActivity.mPremiumUpgrade) 
				{										
					MainActivity.mBitmap = BitmapFactory.decodeResource(
							getResources(), R.drawable.mirror10);
					MainActivity.mBitmap=Bitmap.createScaledBitmap(MainActivity.mBitmap, mirrorSize, mirrorSize, true);																																
				}
				break;
			}	

			TLOG("surfaceCreated 3");

				// mPreviewList is static, so supported sizes and the maximum zoom are read only on
				// the first surface creation in the process. The list is written to the private
				// file "previewlist.bin", one line per size such as "1280 x 720".
				if (mPreviewList==null)
				{

					Camera.Parameters parameters = mCamera.getParameters();
					mPreviewList=parameters.getSupportedPreviewSizes();

					ZOOM_MAX_LEVEL=parameters.getMaxZoom();

					if (mPreviewList!=null)
					{
						FileOutputStream fOut;
						try {
							fOut = mCon.openFileOutput("previewlist.bin",
							        Context.MODE_PRIVATE);
							if (fOut!=null)
							{
								for (int i = 0; i < mPreviewList.size(); i++) {
								    Camera.Size s = mPreviewList.get(i);
								    fOut.write((s.width+" x "+s.height+"\n").getBytes());

								}
								fOut.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

				// Runs for every preview frame but acts only while mSavePreview is set. If the
				// frame cannot be decoded, the flag stays set and the next frame is tried.
				mCamera.setPreviewCallback(new Camera.PreviewCallback() {

		            @Override
		            public void onPreviewFrame(byte[] data, Camera camera) { 
		            	
		            	if (mSavePreview)
		            	{

							if (camera!= null)
							{
								Camera.Parameters parameters = camera.getParameters();
								int sFormat=parameters.getPreviewFormat();
								Bitmap bitmap=null;
								
								// NV21 frames go through YuvImage to a JPEG at quality 100 and are
								// then decoded to a bitmap. JPEG and RGB_565 data is decoded
								// directly. Any other format leaves bitmap null.
								if (sFormat==ImageFormat.NV21)
								{
									int w=parameters.getPreviewSize().width;
									int h=parameters.getPreviewSize().height;

									YuvImage yuv = new YuvImage(data, sFormat, w, h, null);
									ByteArrayOutputStream out = new ByteArrayOutputStream();
									Rect rect = new Rect(0,0,w, h);
									yuv.compressToJpeg(rect, 100, out);
									bitmap = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());

								}		
								else if (sFormat==ImageFormat.JPEG || sFormat==ImageFormat.RGB_565 )
								{
									bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
								}
								if (bitmap!=null)
								{
									mFileName = null;
									try {
										Time t=new Time();
										t.setToNow();
										
										FileOutputStream out = null;
				            			// Time.format2445 gives a compact local timestamp
				            			// (YYYYMMDDTHHMMSS), so two saves in the same second write
				            			// to the same path.
				            			String filePath = Environment.getExternalStorageDirectory()+ File.separator + PREFS_DIR+File.separator+t.format2445()+".jpg";
										// The watermark flag is read from preferences only while
										// it is still false, so once true it is not read again.
										if (false==InAppActivity.mWatermarkUpgrade)
											InAppActivity.mWatermarkUpgrade = mSettings.getBoolean("watermarkUpgrade", false);								
										
										// With the mirror option, the frame bitmap is rotated 90°
										// and stretched over the whole frame. Without it, and
										// without the watermark upgrade, the watermark icon is
										// drawn at (10,10): mWatermark in landscape and
										// mWatermarkLeft otherwise.
										if (mWithMirror)
										{
											Bitmap ic=MainActivity.mBitmap;
					            			if (ic != null )
											{
												Matrix matrix = new Matrix();
										        matrix.postRotate(90);
										        ic = Bitmap.createBitmap(ic , 0, 0, ic.getWidth(), ic.getHeight(), matrix, true);
										        if (ic == null) return; 

												Bitmap bmOverlay = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
												Canvas canvas = new Canvas(bmOverlay);
												
												canvas.drawBitmap(bitmap, new Matrix(), null);
												Rect src = new Rect(0, 0, ic.getWidth(), ic.getHeight());
												Rect dst = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
												canvas.drawBitmap(ic, src, dst, null);
												
												bitmap = bmOverlay;
											}																													
										}
										else 
										{
											if (!InAppActivity.mWatermarkUpgrade && mWatermark != null)
											{
												Bitmap ic = mWatermark;
												
												if (Configuration.ORIENTATION_LANDSCAPE != mCon.getApplicationContext().getResources().getConfiguration().orientation) 
													ic = mWatermarkLeft;

												Bitmap bmOverlay = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
												Canvas canvas = new Canvas(bmOverlay);
												canvas.drawBitmap(bitmap, new Matrix(), null);
												canvas.drawBitmap(ic, 10f, 10f, null);
												bitmap = bmOverlay;		
											}
										}
										
										File photoFile = new File(filePath);

			            			    out = new FileOutputStream(photoFile);
			            			    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			            			    out.flush();
			            			    out.close();
			            			    
			            			    // In any orientation other than landscape, the saved JPEG
			            			    // is tagged as rotated 270° so readers that honour EXIF
			            			    // show it in portrait.
			            			    if (Configuration.ORIENTATION_LANDSCAPE != mCon.getApplicationContext().getResources().getConfiguration().orientation) {
										    ExifInterface exif=null;
			            			    	try {
											    exif = new ExifInterface(filePath);
											} catch (IOException e) {
												e.printStackTrace();
											}
			            			    	exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_270));
			            			    	
			            					exif.saveAttributes();
			            			    }

				            			// Set only after the file and EXIF writes succeed. After
				            			// an I/O failure it stays null and the scan and share
				            			// steps are skipped.
				            			mFileName = filePath;

									} catch (FileNotFoundException e) {
										Log.e("Log", e.toString());
									} catch (IOException e) {
										Log.e("Log", e.toString());
									}
									bitmap.recycle();
									
			            			// Cleared after any decoded frame, even if saving failed, so
			            			// each request produces at most one save attempt.
			            			mSavePreview = false;
			            			Vibrator v = (Vibrator) mCon
			            					.getSystemService(Context.VIBRATOR_SERVICE);
			            			v.vibrate(300);
			            			if (mFileName == null) { mWithShare = false; return; } // not saved: nothing to scan or share
			                        
			         			   File photoFile = new File(mFileName);

									// Asks the media scanner to index the file so it appears in
									// the media store and galleries.
									Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
									Uri contentUri = Uri.fromFile(photoFile);
									mediaScanIntent.setData(contentUri);
									sendBroadcast(mediaScanIntent);
		            				
		            		 		// Sharing first hides the windows through the service's own
		            		 		// broadcast and clears onSafetyView. It then starts an
		            		 		// ACTION_SEND for the image, which needs
		            		 		// FLAG_ACTIVITY_NEW_TASK because it starts from a service
		            		 		// context.
		            		 		if (mWithShare)
		            		 		{
		            		 		  	Intent i=new Intent("com.smirror.cameraIntent");
		            					i.putExtra("value","ACTION_SCREEN_OFF");
		            		           	mCon.sendBroadcast(i);  
		                				SharedPreferences.Editor editor=mSettings.edit();
		                				editor.putBoolean("onSafetyView", false);
		                				editor.commit(); 

	    					    		Uri bmpUri = contentUri;

	    					    	    Intent shareIntent = new Intent(Intent.ACTION_SEND);
	    					    	    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    					    	    shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
	    					    	    shareIntent.setType("image/*");
	    					    	    shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text1));
	    					    	    mCon.startActivity(shareIntent);

		            		 			mWithShare=false; 	

		            		 		}                      					                            				

									}

		            		Log.e("Log", "onPreviewFrame");
							}
							else
							{
							Log.e("Log", "Camera is null");
							}
		            	}
		            } 
		        });

				// Handles a full camera capture. It writes the raw JPEG bytes, then, if a frame
				// bitmap exists, decodes the file, stretches the frame over it without rotation
				// and rewrites it. It then applies the portrait EXIF tag and requests a media
				// scan.
				jpegCallback = new Camera.PictureCallback() {

					@Override
					public void onPictureTaken(byte[] data, Camera camera) {

						try {
				            		Time t=new Time();
				            		t.setToNow();
				            		mFileName = Environment.getExternalStorageDirectory()+ File.separator + PREFS_DIR+File.separator+t.format2445()+".jpg";
				            		FileOutputStream outStream = null;

				                    // Write to SD Card
					                    outStream = new FileOutputStream(mFileName);
					                    outStream.write(data);
					                    outStream.close(); 
				            		
									Bitmap ic = MainActivity.mBitmap;
					            			if (ic != null )
									{
												Bitmap bitmap = BitmapFactory.decodeFile(mFileName);
												Bitmap bmOverlay = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
												Canvas canvas = new Canvas(bmOverlay);
												
												canvas.drawBitmap(bitmap, new Matrix(), null);
												Rect src = new Rect(0, 0, ic.getWidth(), ic.getHeight());
												Rect dst = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
												canvas.drawBitmap(ic, src, dst, null);
												
												bitmap = bmOverlay;

												File photoFile = new File(mFileName);

												FileOutputStream out;
												try {
													out = new FileOutputStream(photoFile);
												    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
												    out.flush();
													out.close();
												} catch (IOException e) {
													e.printStackTrace();
												}
					            			}
	            			    if (Configuration.ORIENTATION_LANDSCAPE != mCon.getApplicationContext().getResources().getConfiguration().orientation) {
								    ExifInterface exif=null;
	            			    	try {
									    exif = new ExifInterface(mFileName);
									} catch (IOException e) {
										e.printStackTrace();
									}
	            			    	exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_270));
	            					exif.saveAttributes();
	            			    }
	            			    File photoFile = new File(mFileName);
								  Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
								  Uri contentUri = Uri.fromFile(photoFile);
								  mediaScanIntent.setData(contentUri);
								  sendBroadcast(mediaScanIntent);
							} catch (IOException e) {
								e.printStackTrace();
							}

					}
					
				};	
		            			
				    mHolder = getHolder();
					mHolder.addCallback(this);
					TLOG("surfaceCreated 2");
					try {
						// Binds the preview to this surface. On IOException the camera is released
						// and nulled, so surfaceChanged later skips setup.
						mCamera.setPreviewDisplay(holder);
						TLOG("surfaceCreated 3");
					} catch (IOException exception) {
						TLOG("surfaceCreated err");
				        mCamera.release();
				        mCamera = null;
					}					
					TLOG("surfaceCreated 4");

	            }
		}	
	  
	    @Override
	    public void surfaceDestroyed(SurfaceHolder holder) {
	        // Surface will be destroyed when we return, so stop the preview.
	        if (mCamera != null) {
TLOG("surfaceDestroyed 1");
	        	  try {
	                  // The order matters. The display is detached and the frame callback removed
	                  // before stopPreview, so no late frame reaches the save code. The camera is
	                  // then released and nulled so other code sees it is gone.
	                  mCamera.setPreviewDisplay(null);
	              } catch (IOException e) {
	                  e.printStackTrace();
	              }
					mCamera.setPreviewCallback(null);
					mCamera.stopPreview();
	            mCamera.release();
	            mCamera = null;
TLOG("surfaceDestroyed 2");
	        }
	    }

		
	    @Override
	    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {	    	

	        // Now that the size is known, set up the camera parameters and begin
	        // the preview.
	        if (mCamera != null) {

TLOG("surfaceChanged 1 w:"+w+"-"+h);

	        	Camera.Parameters parameters = mCamera.getParameters();

	        	// The preview size comes from preferences, defaulting to 736x736, and is passed to
	        	// the camera as it is.
	        	int pw=mSettings.getInt("previewWidth", 736);
	        	int ph=mSettings.getInt("previewHeight", 736);

				parameters.setPreviewSize(pw, ph);

				String type=mSettings.getString("layoutType", "");
				
				int orientation = getApplicationContext().getResources().getConfiguration().orientation;
				// The window position is recomputed from "layoutType" only when the type or the
				// orientation has changed. Example: CENTER on a 1080x1920 display with a 1080
				// square gives px=0 and py=420. An unknown or empty type gives 0,0.
				if (!currentLayoutType.equals(type) ||orientation!=currentOrientation)
				{
					int px=0,py=0;
					Display display = mWindowManager.getDefaultDisplay();
					Point outSize = new Point();

    				display.getSize(outSize);
					switch (type) 
					{
			      		case "CENTER":
			      			px = outSize.x/2 - SVIEW_SIZE_W/2;
							py = outSize.y/2 - SVIEW_SIZE_H/2;            
			      			break;
			      		case "RIGHT TOP":
			      			px = outSize.x - SVIEW_SIZE_W;
							py = 0;            
			      			break;
			      		case "LEFT TOP":
			      			px = 0;
							py = 0;           
			      			break;
			      		case "RIGHT BOTTOM":
			      			px = outSize.x - SVIEW_SIZE_W;
							py = outSize.y - SVIEW_SIZE_H;
			      			break;
			      		case "LEFT BOTTOM":
			      			px = 0;
							py = outSize.y - SVIEW_SIZE_H;           
			      			break;

					}

					SVIEW_X = px;
					SVIEW_Y = py;

							mParams.x = SVIEW_X;
							mParams.y = SVIEW_Y;

							mParams.width = SVIEW_SIZE_W;
							mParams.height = SVIEW_SIZE_H;
							
							// Windows that are already attached get the new position in place with
							// updateViewLayout. Otherwise it is used at the next ShowCameraWindow.
							if (mShow)
							{
								mWindowManager.updateViewLayout(mCameraView, mParams);
								mWindowManager.updateViewLayout(mOverlayView, mParams);		
								mWindowManager.updateViewLayout(mBarView, mUIParams);		
							}

					currentLayoutType = type;
					currentOrientation = orientation;
				}
TLOG("surfaceChanged 2->"+parameters);
				// Applies the zoom level chosen by ResizeWindow or by pinching, together with the
				// preview size.
				parameters.setZoom(mZoomLevel);
	        	mCamera.setParameters(parameters);
TLOG("surfaceChanged 3->"+mCamera);	        		        	
				
				// Rotates the preview 90° in portrait and 0° in landscape.
				int result=90;
                if (Configuration.ORIENTATION_LANDSCAPE == mCon.getApplicationContext().getResources().getConfiguration().orientation) result=0;
				
				 mCamera.setDisplayOrientation(result);
				 mCamera.startPreview();
				 TLOG("startPreview");

	        	// Face detection starts only when the camera reports at least one detectable face
	        	// and the faceDetecting preference is on.
	        	if (parameters.getMaxNumDetectedFaces()>0)
	   			{
	        		TLOG("startFaceDetection");
	   		  		boolean b=mSettings.getBoolean("faceDetecting", false);
	   		  		if (b)
	   		  		{
	   					 mCamera.startFaceDetection();
	   					 mCamera.setFaceDetectionListener(new MyFaceDetectionListener());
	   		  		}
	   			 }     
	   			 
	        	TLOG("surfaceChanged 4");
	        	
	        }
	 
	    } 
	  }	
	
	/**
	 * Stores each face array for OverlayView.onDraw and redraws the overlay. An empty array also
	 * replaces mFaces, which clears the rectangles drawn before.
	 */
	class MyFaceDetectionListener implements Camera.FaceDetectionListener {

	    @Override
	    public void onFaceDetection(Camera.Face[] faces, Camera camera) {
	        if (faces.length > 0){
	            Log.d("FaceDetection", "face detected: "+ faces.length +
	                    " Face 1 Location X: " + faces[0].rect.centerX() +
	                    "Y: " + faces[0].rect.centerY() );
	        }
	        mFaces = faces;
	        mOverlayView.invalidate();
	    }
	}

	  /**
	   * Draws the uibar image stretched to the bar window's size, which comes from mUIParams.
	   * mViewUITouchListener splits that area into thirds.
	   */
	  public class BarView extends View {
		  private Paint mPaint=new Paint();
		  private Bitmap  mBitmap;
		  Rect src;
		  Rect dst;

		  public BarView(Context context) {
	        super(context);
	        mPaint.setTextSize(20);
	        mPaint.setARGB(200,100,100,100);
	        mBitmap = BitmapFactory.decodeResource(getResources(),
	                R.drawable.uibar);
	    	// Images wider than 256 px are scaled to exactly 256x32, whatever their aspect ratio.
	    	if (mBitmap.getWidth()>256)
	    	    mBitmap=Bitmap.createScaledBitmap( mBitmap, 256, 32, true);
	        src=new Rect(0,0,mBitmap.getWidth(),mBitmap.getHeight());
	        dst=new Rect(0,0,0,0);

	    }

	        @Override
	      protected void onDraw(Canvas canvas) {

			// dst is updated on each draw so the image follows any change to mUIParams.
			dst.right=mUIParams.width;
			dst.bottom=mUIParams.height;
			
			canvas.drawBitmap(mBitmap,src,dst,mPaint);
	        super.onDraw(canvas);
	      }

	      @Override
	      protected void onAttachedToWindow() {
	          super.onAttachedToWindow();
	      }

	      @Override
	      protected void onDetachedFromWindow() {
	          super.onDetachedFromWindow();
	      }

	      @Override
	      protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	      }
	  }

 /**
  * Transparent layer over the preview. It draws the size label, the frame bitmap except in Rider
  * mode, and rectangles for detected faces, and it turns volume keys into mode changes.
  */
 public class OverlayView extends View {
	private String mText="SMirror";
    private Rect r = new Rect(0, 0,720,720);

    private Paint mPaint=new Paint();
  
    public OverlayView(Context context) {
        super(context);
         mPaint.setTextSize(20);
        mPaint.setARGB(200,100,100,255);
     	int pw=mSettings.getInt("previewWidth", 736);
    	int ph=mSettings.getInt("previewHeight", 736);
    	// The label shows the preview size preference as it was when the view was built, and does
    	// not update later.
    	mText="SMirror("+pw+"x"+ph+")";
    }

    
    /**
     * Camera.Face rectangles use -1000..1000 on both axes. Shifting them by 1000 gives 0..2000,
     * which is then scaled to the view size. Outside landscape the rectangle is also turned 90°.
     * Example: in a 720x720 view, face (-100,-200,100,200) maps to (288,324,432,396).
     */
    private Rect mappingToViewCoordinates(Rect rect) {
        Rect newRect = new Rect();  

        if (Configuration.ORIENTATION_LANDSCAPE == mCon.getApplicationContext().getResources().getConfiguration().orientation) 
        {
	        newRect.left = rect.left + 1000;
	        newRect.top = rect.top + 1000;
	        newRect.right = rect.right + 1000;
	        newRect.bottom = rect.bottom + 1000;
	        float rate= (float)getWidth()/2000;
	        newRect.left = (int) (newRect.left * rate);
	        newRect.right = (int) (newRect.right * rate);
	        rate = (float)getHeight()/2000;
	        newRect.top = (int) (newRect.top * rate);
	        newRect.bottom = (int) (newRect.bottom * rate);
        }
        else
        {
	        newRect.left = 2000 - (rect.bottom + 1000);
	        newRect.top = rect.left + 1000;
	        newRect.right = 2000 - (rect.top + 1000);
	        newRect.bottom = rect.right + 1000;
	        float rate= (float)getWidth()/2000;
	        newRect.left = (int) (newRect.left * rate);
	        newRect.right =  (int)(newRect.right * rate);
	        rate = (float)getHeight()/2000;
	        newRect.top = (int) (newRect.top * rate);
	        newRect.bottom = (int) (newRect.bottom * rate);
        }
        return newRect;
    }
    
	/**
	 * Acts only on ACTION_DOWN, so holding or releasing a key does not advance the mode again.
	 * Volume up moves the mode forward and volume down moves it backward. Both volume keys are
	 * reported as handled on every action, and other keys go to the default dispatch.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result;
		int action=event.getAction();
		int keyCode=event.getKeyCode();

		switch(keyCode) {
			case  KeyEvent.KEYCODE_VOLUME_UP:
				if (action==KeyEvent.ACTION_DOWN)
				{
					String m=mSettings.getString("mirrorMode","Mr");
				   	SharedPreferences.Editor editor=mSettings.edit();

					switch(m) {
					case "Mr":
		   	 			editor.putString("mirrorMode", "Miss");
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
					}
					ResizeWindow();
				}
				result=true;
				break;

			case  KeyEvent.KEYCODE_VOLUME_DOWN:
				if (action==KeyEvent.ACTION_DOWN)
				{
				
					String m=mSettings.getString("mirrorMode","Mr");
				   	SharedPreferences.Editor editor=mSettings.edit();

					switch(m) {
					case "Mr":
		   	 			editor.putString("mirrorMode", "Rider");
						 editor.commit();
						break;
					case "Miss":
				 	  	editor.putString("mirrorMode", "Mr");
						 editor.commit();
						break;
					case "Rider":
				 	  	editor.putString("mirrorMode", "Miss");
						 editor.commit();
						break;
					}
					ResizeWindow();
				}
				result=true;
				break;
				
			default:
				result=super.dispatchKeyEvent(event);
		}
		return result;
	}    

    @Override
    protected void onDraw(Canvas canvas) {
    	 canvas.drawText(mText, 0, 100, mPaint); 

    	  if  (MainActivity.mBitmap!=null)
    	  {
    		  String m=mSettings.getString("mirrorMode","Mr");
  			// In Rider mode the frame bitmap is not drawn, but the label and face rectangles still
  			// are.
  			if (!m.equals("Rider"))
  			  canvas.drawBitmap(MainActivity.mBitmap,0f, 0f, mPaint); 
      	  }

	    if (mFaces!=null)
	    {
	    	TLOG("onDraw "+ mFaces.length);
	    	for (Camera.Face face: mFaces)
	 	        canvas.drawRect(mappingToViewCoordinates(face.rect), mPaint);
	    }
        super.onDraw(canvas);
    }
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

  /**
   * The preview view placed in the camera window. It consumes both volume keys so they do nothing
   * while it handles them.
   */
  public class CameraView extends Preview {

    private Rect r = new Rect(0, 0,640,480);

	@SuppressWarnings("deprecation")
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result;
		int action=event.getAction();
		int keyCode=event.getKeyCode();

		// volume keys are consumed here
		switch(keyCode) {
		case  KeyEvent.KEYCODE_VOLUME_DOWN:
		case  KeyEvent.KEYCODE_VOLUME_UP:
			result=true;
			break;
		default:
			result=super.dispatchKeyEvent(event);
		}
		return result;
	}
    public CameraView(Context context) {
        super(context);        
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

/**
 * Binder for clients in the same process. getService returns this service instance.
 */
public  class LocalBinder  extends Binder {
        SService  getService() {
            return SService.this;
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private final IBinder mBinder = new LocalBinder();
	/**
	 * Static cache of the camera's supported preview sizes. Being non-null makes surfaceCreated
	 * skip the one-time size and zoom query.
	 */
	public static List<Camera.Size> mPreviewList=null;
	/**
	 * Request flags set by gestures and the bar, and read and cleared by the preview callback.
	 * mWithMirror picks the frame overlay over the watermark, and mWithShare adds the share step
	 * after saving.
	 */
	boolean mSavePreview	= false;
	boolean mWithMirror	= false;
	boolean mWithShare	= false;
	public Camera.Face[] mFaces=null;
	private static String mFileName;
	static String mOwner;
	static int mZoomLevel=0;
	static int ZOOM_MAX_LEVEL=0;
	static String id=null;
	static String server=null;
	static String farm=null;
	static String secret=null;
	static String mImagePath=null;
	static Context mCon=null;
	/**
	 * Number of direction reversals counted by AccListener toward the shake threshold.
	 */
	int count;
	GestureDetectorCompat mDetector;
	long preEventTime;
	boolean flagInPocket = false;

	/**
	 * Size and screen position of the preview square. ResizeWindow sets the size and
	 * surfaceChanged the position, and both are copied into mParams.
	 */
	public  static int SVIEW_SIZE_W = 360;
	public  static int SVIEW_SIZE_H = 360;
	public  static int SVIEW_X = 0;
	public  static int SVIEW_Y = 0;
		
	Bitmap  mWatermark,mWatermarkLeft;
	private float[] mValuesAccel = new float[3];

	

	@SuppressWarnings("deprecation")
@Override
    public void onCreate() {

		// Preferences must be opened first, because the OverlayView constructor and all listeners
		// read mSettings.
		mSettings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		// Lifts all thread-policy checks for the main thread, so disk and network work there is
		// not flagged.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
		    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		    StrictMode.setThreadPolicy(policy);
		}
	
			// Static Show and Hide use this context to reach the window and vibrator services.
			mCon=this.getBaseContext();
			IntentFilter iFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			iFilter.addAction(Intent.ACTION_SCREEN_OFF);
			iFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			iFilter.addAction(Intent.ACTION_TIME_TICK);
			iFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
			mScreenReceiver = new SBroadReceiver();
			mCon.registerReceiver(mScreenReceiver, iFilter);
 
			// 최상단에 보이기 위해서 WindowManager 를 사용한다.
			mCameraView = new CameraView(this);
			// Initial window params. ResizeWindow replaces mParams later with the size and type
			// for the current mode.
			mParams = new WindowManager.LayoutParams(
			    		WindowManager.LayoutParams.MATCH_PARENT, 
			    		WindowManager.LayoutParams.MATCH_PARENT, 
			    		WindowManager.LayoutParams.TYPE_PHONE,
			    		WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
			    		PixelFormat.RGBA_8888);
					// 화면 가장 좌측상단에 부착시킨다. 
			 mParams.gravity= Gravity.LEFT | Gravity.TOP;
			 mParams.setTitle("Window test");
			 
			 mUIParams = new WindowManager.LayoutParams(
			    		WindowManager.LayoutParams.MATCH_PARENT, 
			    		WindowManager.LayoutParams.MATCH_PARENT, 
			    		WindowManager.LayoutParams.TYPE_PHONE,
			    		WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
			    		PixelFormat.RGBA_8888);
			 mUIParams.gravity= Gravity.LEFT | Gravity.TOP;
			 mUIParams.setTitle("UI");
	
			 mWindowManager =  (WindowManager)getSystemService(WINDOW_SERVICE);
			 Display display = mWindowManager.getDefaultDisplay();
			 Point outSize = new Point();
			 display.getSize(outSize);

			     // Starting layout is a 360x360 preview with a 360x60 bar (width/6) at x=0, y=370.
			     // ResizeWindow later moves the bar 20 px below the preview instead of 10.
			     mParams.width = SVIEW_SIZE_W;
				 mParams.height = SVIEW_SIZE_H;
				 mUIParams.width = SVIEW_SIZE_W;
				 mUIParams.height = mUIParams.width/6;
				 mUIParams.x =  SVIEW_SIZE_W/2 - mUIParams.width/2;
				 mUIParams.y = SVIEW_SIZE_H+10;

				 
			mOverlayView = new OverlayView(this);
			mBarView = new BarView(this);

			// The camera and overlay views share one touch listener and its pinch state, so either
			// layer can take the gesture.
			mCameraView.setOnTouchListener(mViewTouchListener);
			mOverlayView.setOnTouchListener(mViewTouchListener);
			mBarView.setOnTouchListener(mViewUITouchListener);
			mAd = new AdView(mCon);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
			         RelativeLayout.LayoutParams.WRAP_CONTENT,
			         RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			 
			mAd.setLayoutParams(params);
			mAd.setAdSize(AdSize.BANNER);
			mAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			AdRequest adRequest = new AdRequest.Builder().build();
			mAd.loadAd(adRequest);
			

			mAdParams = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.TYPE_PHONE, 
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
							PixelFormat.RGBA_8888);
			// The ad window is as tall as the initial preview square and anchored at the bottom of
			// the screen.
			mAdParams.height = SVIEW_SIZE_H;
			mAdParams.gravity= Gravity.BOTTOM;
	    
				am = (ActivityManager) mCon.getSystemService(Context.ACTIVITY_SERVICE);

				// This receiver reads the "value" extra. ACTION_CONFIGURATION_CHANGED re-adds the
				// windows, ACTION_SCREEN_OFF hides, ACTION_SCREEN_ON shows and ACTION_RESIZE calls
				// ResizeWindow. Other values are ignored.
				IntentFilter filter = new IntentFilter("com.smirror.cameraIntent");
				  receiver = new BroadcastReceiver() {
					  @Override
					  public void onReceive(Context context, Intent intent) {
						
						  String value=intent.getExtras().getString("value");
						  
						  if (value.equals("ACTION_CONFIGURATION_CHANGED"))
							{// 설정이 바뀌면 새로 다시 hide, show  
								 HideCameraWindow();
								 ShowCameraWindow(); 
							}
							else if (value.equals("ACTION_SCREEN_OFF"))
				  			{// hide on 
								 HideCameraWindow();
				            	
				  			}
							else if (value.equals("ACTION_SCREEN_ON"))
							{// show on
								 ShowCameraWindow();   
							}
							else if (value.equals("ACTION_RESIZE"))
							{
								  ResizeWindow();
							}

					  }
				  };
				registerReceiver(receiver, filter);              

		 // The same listener is registered for double taps, which onDoubleTap and
		 // onSingleTapConfirmed need in order to fire.
		 mDetector = new GestureDetectorCompat(mCon,listener);
		 mDetector.setOnDoubleTapListener(listener);
		 mDetector.setIsLongpressEnabled(true);
				  
		mWatermark = BitmapFactory.decodeResource(
				getResources(),
                 R.drawable.icon_sview128g);

		mWatermarkLeft = BitmapFactory.decodeResource(
				getResources(),
                 R.drawable.icon_sview128gleft);

		// Only mWatermark's height is checked. When it is taller than 128, both images are scaled
		// to 128x128.
		if (mWatermark.getHeight() > 128) {
			mWatermark=Bitmap.createScaledBitmap(mWatermark, 128 , 128, true);
			mWatermarkLeft=Bitmap.createScaledBitmap(mWatermarkLeft, 128 , 128, true);
		}
		  sensorManager = (SensorManager) getApplicationContext().
		            getSystemService(SENSOR_SERVICE);

		    // Either sensor may be missing, and only those present are registered. Without an
		    // accelerometer, shakes never trigger.
		    Sensor accel = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		    Sensor proximity = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

		    listen= new AccListener();
		    if (accel != null) {
		    		sensorManager.registerListener(listen, accel,SensorManager.SENSOR_DELAY_NORMAL );
		    }
		    if(proximity != null) {

		        sensorManager.registerListener(listen, proximity,
		            SensorManager.SENSOR_DELAY_NORMAL);

		    }
	        // Opens InAppActivity with purpose "init" once the service is set up. A new task flag
	        // is needed when starting an activity from a service.
	        Intent i= new Intent(this,InAppActivity.class);
		     i.putExtra("filePath", "");
			 i.putExtra("purpose", "init");
			 i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		     startActivity(i);
		     			  
		 	mOnWorking = true;

    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.i("LocalService", "Received start id " + startId + ": " + intent);

        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
      // Schedules this service to start again 10 s after the task is removed, with an RTC_WAKEUP
      // alarm that can wake the device.
      super.onTaskRemoved(rootIntent);

      Intent myIntent =new Intent(getApplicationContext(), SService.class);
      PendingIntent pendingIntent =PendingIntent.getService(getApplicationContext(), 0, myIntent, 0);

      AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(System.currentTimeMillis());
      calendar.add(Calendar.SECOND, 10);

      alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);

      Toast.makeText(getApplicationContext(), "Start Alarm", Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onDestroy() {
      // The windows are removed while the view fields are still set, and only then are the
      // references dropped.
      HideCameraWindow();
      mCameraView = null;
      mOverlayView = null;
      mBarView = null;
     
	      
      if (mScreenReceiver!=null)
      {
    	  unregisterReceiver(mScreenReceiver);
		  mScreenReceiver=null;
      }
      // Receivers and the sensor listener are unregistered before the restart is scheduled. The
      // identical PendingIntent means this alarm replaces any pending one from onTaskRemoved
      // rather than adding a second.
      unregisterReceiver(receiver);
      sensorManager.unregisterListener(listen);
		// schedule a restart of the service in 10 seconds
		Intent myIntent =new Intent(getApplicationContext(), SService.class);
		PendingIntent pendingIntent =PendingIntent.getService(getApplicationContext(), 0, myIntent, 0);

		AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.SECOND, 10);

		alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);

		Toast.makeText(getApplicationContext(), "Start Alarm", Toast.LENGTH_SHORT).show();
	}  
  
}
