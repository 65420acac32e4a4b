/*
 * Checks SService on the simulated phone. Starting it registers sensors and receivers and builds
 * the overlay windows; the camera intent shows, hides, resizes and reshows them. The preview opens
 * the front camera with the stored settings and draws faces and frames. Bar taps, single and
 * double taps, flings, pinches, shakes and volume keys each act on the window. A photo is saved
 * from a preview frame sent as JPEG, and task removal or destroy schedules a restart.
 */
package com.selronor.smirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;

public class SServiceTest extends AppTest {
    static Camera camera() {
        // Reads the service's private static camera through reflection.
        return ReflectionHelpers.getStaticField(SService.class, "mCamera");
    }

    /** The app started and its window shown, with the camera's surface ready. */
    SService shown() throws Exception {
        Launcher.launch();
        send("ACTION_SCREEN_ON");
        Launcher.surfaceReady();
        // Launcher keeps the last service it built, which is the running SService.
        return (SService) Launcher.service;
    }

    /**
     * New sensors are made for each test instance; they exist only once launchWithSensors adds
     * them.
     */
    final Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    final Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);

    /** The app started on a phone with an accelerometer and a proximity sensor. */
    SensorManager launchWithSensors() throws Exception {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(accel);
        shadowOf(sensors).addSensor(proximity);
        Launcher.launch();
        return sensors;
    }

    /** The phone lies flat, gravity on z. */
    void sense(Sensor sensor, float x) {
        // Gravity stays at 9.8 on z, so only the x value varies between events.
        shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] { x, 0, 9.8f }).build());
    }

    @Test
    public void startBuildsWindowsAndRegistersReceiversAndSensors() throws Exception {
        SensorManager sensors = launchWithSensors();
        // The service's static listener is registered for both sensors.
        assertTrue(shadowOf(sensors).hasListener(SService.listen, accel));
        assertTrue(shadowOf(sensors).hasListener(SService.listen, proximity));
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent("com.smirror.cameraIntent")));
        // The watermark key shows that the "init" purchase check ran at start.
        assertTrue(settings.contains("watermarkUpgrade"));

        send("ACTION_SCREEN_ON");
        List<View> windows = windows();
        assertEquals(4, windows.size());
        // The fourth window is the ad view; with premium owned, the reshow builds only three
        // windows.
        assertTrue(windows.get(3) instanceof com.google.android.gms.ads.AdView);
        send("ACTION_SCREEN_OFF");
        InAppActivity.mPremiumUpgrade = true;
        send("ACTION_SCREEN_ON");
        assertEquals(3, windows().size());
        // onDestroy removes both the sensor listener and the camera-intent receiver.
        Launcher.service.onDestroy();
        assertFalse(shadowOf(sensors).hasListener(SService.listen));
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("com.smirror.cameraIntent")));
    }

    @Test
    public void cameraIntentShowsHidesResizesAndReshows() throws Exception {
        Launcher.launch();
        send("ACTION_SCREEN_ON");
        assertEquals(4, windows().size());
        settings.edit().putString("mirrorMode", "Rider").commit();
        send("ACTION_RESIZE");
        // In Rider mode the preview is 360 wide and the bar window sits at x 0.
        assertEquals(360, windows().get(0).getLayoutParams().width);
        assertEquals(0, ((WindowManager.LayoutParams) windows().get(2).getLayoutParams()).x);
        send("ACTION_CONFIGURATION_CHANGED");
        assertEquals(4, windows().size());
        send("ACTION_SCREEN_OFF");
        assertTrue(windows().isEmpty());
    }

    @Test
    public void windowSizeAndZoomFollowTheMirrorMode() throws Exception {
        // Set before the camera opens; Mr mode zooms to this maximum, and the other modes to 0.
        frontCamera("max-zoom", "30");
        shown();
        String[] modes = { "Mr", "Miss", "Rider" };
        int[] sizes = { 320, 320, 360 };
        int[] zooms = { 30, 0, 0 };
        for (int i = 0; i < modes.length; i++) {
            settings.edit().putString("mirrorMode", modes[i]).commit();
            // ResizeWindow reports true while the window is shown.
            assertTrue(SService.ResizeWindow());
            assertEquals(sizes[i], SService.SVIEW_SIZE_W);
            assertEquals(sizes[i], windows().get(1).getLayoutParams().height);
            assertEquals(zooms[i], SService.mZoomLevel);
        }
    }

    @Test
    public void previewOpensFrontCameraAndAppliesTheSettings() throws Exception {
        // Reports hardware face detection to the service, so the faceDetecting setting can use it.
        frontCamera("max-num-detected-faces-hw", "2");
        settings.edit().putInt("currentMirror", 1).putString("layoutType", "RIGHT BOTTOM").putBoolean("faceDetecting", true)
                .putInt("previewWidth", 640).putInt("previewHeight", 480).commit();
        SService service = shown();
        assertEquals(320, MainActivity.mBitmap.getWidth());
        // The service writes the camera's sizes one per line in "W x H" form, which is the list
        // the size spinner reads.
        assertEquals("320 x 240\n640 x 480\n", new String(java.nio.file.Files.readAllBytes(
                app.getFileStreamPath("previewlist.bin").toPath())));
        Camera camera = camera();
        // The stored preview height of 480 is applied to the camera.
        assertEquals(480, camera.getParameters().getPreviewSize().height);
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        assertTrue(shadowOf(camera).isPreviewing());
        View overlay = windows().get(1);
        android.graphics.Point display = new android.graphics.Point();
        app.getSystemService(android.view.WindowManager.class).getDefaultDisplay().getSize(display);
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) overlay.getLayoutParams();
        // RIGHT BOTTOM places the 360 by 360 overlay at the display size minus 360 on each axis.
        assertEquals(display.x - 360, at.x);
        assertEquals(display.y - 360, at.y);

        Camera.Face face = new Camera.Face();
        // The face rect spans the whole camera range from -1000 to 1000.
        face.rect = new Rect(-1000, -1000, 1000, 1000);
        Camera.FaceDetectionListener faces = ReflectionHelpers.getField(camera, "mFaceListener");
        faces.onFaceDetection(new Camera.Face[] { face }, camera);
        assertEquals(1, service.mFaces.length);
        Canvas canvas = new Canvas(Bitmap.createBitmap(360, 360, Bitmap.Config.ARGB_8888));
        overlay.draw(canvas);
        // The full-range face is drawn out to the overlay's 360-pixel right edge.
        assertEquals(360, shadowOf(canvas).getDrawnRect(0).right, 0);
    }

    /** The camera sends a white picture as its JPEG preview frame. */
    static void frame() {
        // A 200 by 150 white picture, so any pixel that is not white must come from a frame or a
        // watermark.
        Bitmap picture = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        shadowOf(camera()).invokePreviewCallback(jpeg.toByteArray());
    }

    /** Returns the photo saved from the camera's frame. */
    Bitmap photo() throws Exception {
        frame();
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Cubesugar").listFiles();
        assertEquals(1, saved.length);
        // The saved file must carry the EXIF orientation value the service writes.
        assertEquals("8", new ExifInterface(saved[0].getPath()).getAttribute(ExifInterface.TAG_ORIENTATION));
        // The service must broadcast a media scan for the saved file's path.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE
                .equals(i.getAction()) && saved[0].getPath().equals(i.getData().getPath())));
        Bitmap photo = BitmapFactory.decodeFile(saved[0].getPath());
        // Deleted so that the next call again finds exactly one file.
        saved[0].delete();
        return photo;
    }

    static boolean white(int color) {
        // Counts as white when all three channels are above 240, which allows for JPEG noise.
        return Color.red(color) > 240 && Color.green(color) > 240 && Color.blue(color) > 240;
    }

    /** The window shown with frame 1, and the button bar tapped at x. */
    void barTap(float x) throws Exception {
        // Makes preview frames JPEG, which is the form frame() supplies.
        frontCamera("preview-format", "jpeg");
        settings.edit().putInt("currentMirror", 1).putBoolean("onSafetyView", true).commit();
        shown();
        View bar = windows().get(2);
        // The bar is 360 wide in these tests; x chooses its left, middle or right action.
        touch(bar, MotionEvent.ACTION_DOWN, x, 10);
        touch(bar, MotionEvent.ACTION_UP, x, 10);
    }

    @Test
    public void barLeftSavesPhotoWithTheFrame() throws Exception {
        barTap(10);
        // Pixel 1,1 is not white, so frame 1 was drawn over the photo.
        assertFalse(white(photo().getPixel(1, 1)));
        assertEquals(4, windows().size());
    }

    @Test
    public void barRightSharesThePhotoAndHides() throws Exception {
        barTap(350);
        assertFalse(white(photo().getPixel(1, 1)));
        idle(0);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.share_text1), share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("file", ((android.net.Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        // Sharing also hides the window and clears onSafetyView.
        assertTrue(windows().isEmpty());
        assertFalse(settings.getBoolean("onSafetyView", true));
    }

    @Test
    public void shareWithTheFolderGoneSharesNothing() throws Exception {
        barTap(350);
        // The picture folder is deleted before the next frame, so no file can be saved and no
        // share is started.
        new File(Environment.getExternalStorageDirectory(), "Cubesugar").delete();
        frame();
        idle(0);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void barMiddleHides() throws Exception {
        barTap(180);
        idle(0);
        assertTrue(windows().isEmpty());
        assertFalse(settings.getBoolean("onSafetyView", true));
    }

    @Test
    public void singleTapTakesScreenshotWithoutFrameWatermarkedUnlessUpgraded() throws Exception {
        frontCamera("preview-format", "jpeg");
        settings.edit().putInt("currentMirror", 1).putBoolean("quickScreenShot", true).commit();
        shown();
        View preview = windows().get(0);
        touch(preview, MotionEvent.ACTION_DOWN, 100, 100);
        touch(preview, MotionEvent.ACTION_UP, 100, 100);
        // Lets the tap's delayed handling run before the saved photo is read.
        idle(500);
        // The corner pixel is not checked here; the pixel at 54,74 is not white, so the screenshot
        // is watermarked.
        assertFalse(white(photo().getPixel(54, 74)));

        InAppActivity.mWatermarkUpgrade = true;
        touch(preview, MotionEvent.ACTION_DOWN, 100, 100);
        touch(preview, MotionEvent.ACTION_UP, 100, 100);
        idle(500);
        Bitmap plain = photo();
        // With the upgrade, both pixels stay white: no frame is drawn and no watermark is added.
        assertTrue(white(plain.getPixel(1, 1)));
        assertTrue(white(plain.getPixel(54, 74)));
    }

    @Test
    public void doubleTapHides() throws Exception {
        settings.edit().putBoolean("onSafetyView", true).commit();
        shown();
        View preview = windows().get(0);
        // Two down and up pairs 50 ms apart make a double tap.
        for (int i = 0; i < 2; i++) {
            touch(preview, MotionEvent.ACTION_DOWN, 100, 100);
            idle(50);
            touch(preview, MotionEvent.ACTION_UP, 100, 100);
            idle(50);
        }
        assertTrue(windows().isEmpty());
        assertFalse(settings.getBoolean("onSafetyView", true));
    }

    /**
     * Ends with an up event after two moves, each 10 ms apart at thirds of the path; for example,
     * 10 to 300 passes through about 106.7 and 203.3 before ending at 300.
     */
    static void fling(View v, float fromX, float fromY, float toX, float toY) {
        touch(v, MotionEvent.ACTION_DOWN, fromX, fromY);
        for (int i = 1; i <= 3; i++) {
            idle(10);
            touch(v, i < 3 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP,
                    fromX + (toX - fromX) * i / 3, fromY + (toY - fromY) * i / 3);
        }
    }

    @Test
    public void flingDoublesTheWindowAndBack() throws Exception {
        settings.edit().putBoolean("quickFullscreen", true).commit();
        shown();
        fling(windows().get(0), 10, 100, 300, 100);
        // A rightward fling doubles the width from 360 to 720, and a leftward fling halves it
        // back.
        assertEquals(720, windows().get(0).getLayoutParams().width);
        fling(windows().get(0), 300, 100, 10, 100);
        assertEquals(360, windows().get(0).getLayoutParams().width);
        fling(windows().get(0), 100, 10, 100, 300);
        // A downward fling doubles the overlay's height in the same way.
        assertEquals(720, windows().get(1).getLayoutParams().height);
        fling(windows().get(0), 100, 300, 100, 10);
        assertEquals(360, windows().get(1).getLayoutParams().height);
    }

    static MotionEvent pinch(int action, float distance) {
        // Two pointers with ids 0 and 1; the first stays at 0,0 and the second sits distance along
        // x, so their spacing equals distance.
        MotionEvent.PointerProperties[] pointers = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        pointers[1].id = 1;
        MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
        at[1].x = distance;
        long now = SystemClock.uptimeMillis();
        // Builds an event with two pointers, both at pressure and size 1.
        return MotionEvent.obtain(now, now, action, 2, pointers, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pinchZoomsTheCamera() throws Exception {
        frontCamera("max-zoom", "30");
        settings.edit().putBoolean("zooming", true).commit();
        shown();
        View preview = windows().get(0);
        touch(preview, MotionEvent.ACTION_DOWN, 0, 0);
        // Pointer index 1 is shifted into the action, marking the second finger going down.
        preview.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100));
        preview.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, 200));
        // Spreading from 100 to 200 raises the zoom to 1; closing to 150 lowers it back to 0.
        assertEquals(1, camera().getParameters().getZoom());
        preview.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, 150));
        assertEquals(0, camera().getParameters().getZoom());
    }

    /**
     * Kept outside shake, so the direction keeps alternating across calls.
     */
    int sign = 1;

    void shake(int reversals) {
        for (int i = 0; i < reversals; i++) {
            idle(500);
            sign = -sign;
            // Each reversal swings x by 9 with the opposite sign, 500 ms after the one before.
            sense(accel, 9 * sign);
        }
    }

    @Test
    public void shakeShowsTheWindowThenCyclesTheModeUnlessCovered() throws Exception {
        launchWithSensors();
        // A proximity reading of 0 means the phone is covered, and shakes are then ignored.
        sense(proximity, 0);
        shake(6);
        assertTrue(windows().isEmpty());
        sense(proximity, 5);
        settings.edit().putInt("sensitivity", 100).commit();
        // At sensitivity 100, five reversals show nothing.
        shake(5);
        assertTrue(windows().isEmpty());
        settings.edit().putInt("sensitivity", 50).commit();
        // Back at sensitivity 50, one more reversal is enough to show the window.
        shake(1);
        assertEquals(4, windows().size());
        assertTrue(settings.getBoolean("onSafetyView", false));
        shake(4);
        // Four more reversals while the window is shown move the mode from Mr to Miss.
        assertEquals("Miss", settings.getString("mirrorMode", "Mr"));
    }

    @Test
    public void volumeKeysOnTheOverlayCycleTheModeAndThePreviewSwallowsThem() throws Exception {
        Launcher.launch();
        send("ACTION_SCREEN_ON");
        View overlay = windows().get(1);
        // The overlay consumes volume up and moves Mr to Miss; volume down moves it back to Mr.
        assertTrue(overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals("Miss", settings.getString("mirrorMode", "Mr"));
        overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals("Mr", settings.getString("mirrorMode", "Mr"));
        // The preview consumes volume keys without changing the mode.
        assertTrue(windows().get(0).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals("Mr", settings.getString("mirrorMode", "Mr"));
    }

    @Test
    public void taskRemovalAndDestroyScheduleRestartIn10s() throws Exception {
        Launcher.launch();
        send("ACTION_SCREEN_ON");
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        for (int i = 0; i < 2; i++) {
            // Each pass calls one of the two hooks, then reads the alarm it scheduled.
            if (i == 0) Launcher.service.onTaskRemoved(null);
            else Launcher.service.onDestroy();
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
            // The restart is due about 10 s from now, with a second of slack allowed.
            assertEquals(ShadowSystem.currentTimeMillis() + 10000, alarm.triggerAtTime, 1000);
            assertEquals(SService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
        idle(0);
        // After onDestroy, no overlay window remains.
        assertTrue(windows().isEmpty());
    }
}
