package com.selronor.smirror;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The app's start. Robolectric is its host, and this class plays the rest of Android's part: it
 * launches the manifest's launcher activity, builds the services and activities the app asks to
 * start, and as the phone's accelerometer shakes it once, so that the mirror comes up. It prints
 * what came up. The README's start command runs it; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /** The service built last. */
    static Service service;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(accel);
        MainActivity main = launch();
        System.out.println("launched " + main.getLocalClassName() + ", settings:");
        for (String key : MainActivity.OPTION_KEYS) {
            CheckBox box = (CheckBox) main.getWindow().getDecorView().findViewWithTag(key);
            System.out.println("  " + box.getText() + " [" + key + "=" + box.isChecked() + "]");
        }
        System.out.println("  sensitivity " + ((SeekBar) main.findViewById(R.id.sensitivity)).getProgress()
                + ", mirror mode " + ((Spinner) main.findViewById(R.id.mirror_mode)).getSelectedItem()
                + ", window position " + ((Spinner) main.findViewById(R.id.layout_type)).getSelectedItem()
                + ", preview sizes " + ((Spinner) main.findViewById(R.id.preview_size)).getCount());
        GridView grid = (GridView) main.getFragmentManager().findFragmentById(R.id.mirror_grid).getView();
        for (int i = 0; i < grid.getCount(); i++)
            System.out.print((i == 0 ? "mirror frames: " : ", ")
                    + ((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.textView1)).getText());
        System.out.println();
        for (int i = 0; i < 5; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(500));
            shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(SensorEventBuilder
                    .newBuilder().setSensor(accel).setValues(new float[] {i % 2 == 0 ? 12 : -12, 0, 0}).build());
        }
        for (View v : WindowManagerGlobal.getInstance().getWindowViews())
            System.out.println("window: " + v.getClass().getName());
        surfaceReady();
        System.out.println("camera preview list: " + new String(
                java.nio.file.Files.readAllBytes(app.getFileStreamPath("previewlist.bin").toPath())).trim());
    }

    /** Launches the manifest's launcher activity, then what it asks to start. */
    static MainActivity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = (MainActivity) Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        runStarted();
        return main;
    }

    /** Builds the services, then the activities, that the app has asked to start. */
    static void runStarted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication host = shadowOf(app);
        for (Intent i; (i = host.getNextStartedService()) != null;) {
            String name = app.getPackageManager().resolveService(i, 0).serviceInfo.name;
            service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create().startCommand(0, 1).get();
            System.out.println("service started: " + name);
        }
        for (Intent i; (i = host.getNextStartedActivity()) != null;) {
            Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup();
            System.out.println("activity started: " + i.getComponent().getShortClassName() + " " + i.getStringExtra("purpose"));
        }
    }

    /** As the system does once the preview window shows: the surface is created, then sized. */
    static void surfaceReady() {
        for (View v : WindowManagerGlobal.getInstance().getWindowViews())
            if (v instanceof SurfaceView) {
                ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) v).getFakeSurfaceHolder();
                for (SurfaceHolder.Callback c : holder.getCallbacks()) {
                    c.surfaceCreated(holder);
                    c.surfaceChanged(holder, 0, v.getWidth(), v.getHeight());
                }
            }
    }
}
