/*
 * Serves as the base of the app's tests. Before each test it resets the app's static fields and
 * the store's ownership to their starting values, so that no state carries over from the previous
 * test. After each test it hides the service's window. Its helpers list the overlay windows, let
 * the main looper's clock run, send the camera intent, dispatch single touches, and preset the
 * front camera's parameters.
 */
package com.selronor.smirror;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import com.android.vending.billing.AppStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystem;

/** Each test runs the app as a new process, on a phone that Robolectric and these helpers play. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    Application app;
    SharedPreferences settings;

    @Before
    public void newProcess() {
        app = RuntimeEnvironment.getApplication();
        // Mode 0 is MODE_PRIVATE, which opens the same preferences file the app uses.
        settings = app.getSharedPreferences(SService.PREFS_NAME, 0);
        // the app's statics, as when its classes load
        SService.mOnWorking = false;
        SService.mPreviewList = null;
        // The chained assignment sets all four fields to 0, and the window size below starts at
        // 360 by 360.
        SService.mZoomLevel = SService.ZOOM_MAX_LEVEL = SService.SVIEW_X = SService.SVIEW_Y = 0;
        SService.SVIEW_SIZE_W = SService.SVIEW_SIZE_H = 360;
        MainActivity.mBitmap = null;
        InAppActivity.mPremiumUpgrade = InAppActivity.mWatermarkUpgrade = false;
        SBroadReceiver.onScreen = true;
        SBroadReceiver.screenCount = 0;
        // Both times are set to the current clock, so power-key counting in a test starts from its
        // own start.
        SBroadReceiver.preCountTime = SBroadReceiver.lastScreenOnTime = ShadowSystem.currentTimeMillis();
        AppStore.setOwned(InAppActivity.SKU_PREMIUM, false);
        AppStore.setOwned(InAppActivity.SKU_WATERMARK, false);
    }

    @After
    public void hideWindow() {
        // Runs after every test, so no overlay stays shown into the next one.
        SService.HideCameraWindow();
    }

    /** The windows the app shows, its activities' own left out. */
    static List<View> windows() {
        List<View> shown = new ArrayList<View>();
        // Windows whose class name ends in DecorView belong to activities; only the service's
        // overlays are kept.
        for (View v : WindowManagerGlobal.getInstance().getWindowViews())
            if (!v.getClass().getName().endsWith("DecorView"))
                shown.add(v);
        return shown;
    }

    /** Lets the phone's time pass, running what falls due. */
    static void idle(long millis) {
        // Advances the main looper's clock, running each message and delayed post that falls due
        // in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    void send(String value) {
        app.sendBroadcast(new Intent("com.smirror.cameraIntent").putExtra("value", value));
        // idle(0) runs the broadcast delivery that sendBroadcast queued on the main looper.
        idle(0);
    }

    static boolean touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Sends a single-pointer event whose down time and event time are both now.
        return v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** The front camera's parameters, as the device gives them. */
    static void frontCamera(String key, String value) {
        // Camera id 1 is the one the service opens, so parameters set here are what it later
        // reads.
        Camera camera = Camera.open(1);
        Camera.Parameters parameters = camera.getParameters();
        parameters.set(key, value);
        camera.setParameters(parameters);
        camera.release();
    }
}
