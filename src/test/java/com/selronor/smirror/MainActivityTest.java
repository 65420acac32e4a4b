/*
 * Checks the launcher screen. Launching loads the settings, creates the picture folder, and starts
 * the service only once. Free frames apply at once and premium frames open the upgrade. Every
 * control shows its stored value, or its reader's default, and writes the value the service reads.
 */
package com.selronor.smirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.Spinner;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTest {
    static void click(MainActivity main, int position) {
        GridView grid = (GridView) main.getFragmentManager().findFragmentById(R.id.mirror_grid).getView();
        // Both the position and the id passed with the click equal the grid position.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    static void select(MainActivity main, int spinnerId, int position) {
        ((Spinner) main.findViewById(spinnerId)).setSelection(position);
        // Lets the spinner's posted selection callback run, so the value is stored before the test
        // reads it.
        idle(100);
    }

    @Test
    public void launchLoadsSettingsMakesPictureFolderAndStartsService() throws Exception {
        MainActivity main = Launcher.launch();
        assertSame(settings, MainActivity.mSettings);
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Cubesugar").isDirectory());
        assertTrue(SService.mOnWorking);
        // No preview list file exists yet, so the size spinner has no rows.
        assertEquals(0, ((Spinner) main.findViewById(R.id.preview_size)).getCount());

        // A second launch while the service is working asks for no service.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void freeFramesApplyAtOnce() throws Exception {
        MainActivity main = Launcher.launch();
        click(main, 1);
        // Frame 1 is scaled to 320 by 320, and the service's window width follows it.
        assertEquals(320, MainActivity.mBitmap.getWidth());
        assertEquals(320, MainActivity.mBitmap.getHeight());
        assertEquals(1, settings.getInt("currentMirror", -1));
        assertEquals(320, SService.SVIEW_SIZE_W);

        click(main, 0);
        // Position 0 clears the frame and stores 0.
        assertNull(MainActivity.mBitmap);
        assertEquals(0, settings.getInt("currentMirror", -1));
    }

    @Test
    public void premiumFramesOpenTheUpgradeAndChangeNothing() throws Exception {
        MainActivity main = Launcher.launch();
        // Position 5 is premium; the upgrade request is started and nothing else changes.
        click(main, 5);
        Intent upgrade = shadowOf(app).getNextStartedActivity();
        assertEquals(InAppActivity.class.getName(), upgrade.getComponent().getClassName());
        assertEquals("premiumupgrade", upgrade.getStringExtra("purpose"));
        assertNull(MainActivity.mBitmap);
        assertFalse(settings.contains("currentMirror"));
    }

    @Test
    public void settingsShowAndStoreWhatTheServiceReads() throws Exception {
        // Written before launch so that the size spinner has two rows to choose from.
        try (FileOutputStream out = app.openFileOutput("previewlist.bin", 0)) {
            out.write("320 x 240\n640 x 480\n".getBytes());
        }
        MainActivity main = Launcher.launch();
        // Repeats the defaults here, so any change to OPTION_DEFAULTS makes this test fail.
        boolean[] readerDefaults = { true, true, false, false, false, false, true, false, false };
        for (int i = 0; i < readerDefaults.length; i++) {
            String key = MainActivity.OPTION_KEYS[i];
            CheckBox box = (CheckBox) main.getWindow().getDecorView().findViewWithTag(key);
            assertEquals(key, readerDefaults[i], box.isChecked());
            // performClick toggles the box, and its listener stores the opposite of the default.
            box.performClick();
            assertEquals(key, !readerDefaults[i], settings.getBoolean(key, readerDefaults[i]));
        }
        SeekBar sensitivity = (SeekBar) main.findViewById(R.id.sensitivity);
        assertEquals(50, sensitivity.getProgress());
        // A change made from code is stored as well.
        sensitivity.setProgress(80);
        assertEquals(80, settings.getInt("sensitivity", 50));

        select(main, R.id.mirror_mode, 2);
        assertEquals("Rider", settings.getString("mirrorMode", "Mr"));
        // Choosing Rider also resizes the service's window to 360.
        assertEquals(360, SService.SVIEW_SIZE_W);
        select(main, R.id.layout_type, 3);
        assertEquals("RIGHT BOTTOM", settings.getString("layoutType", ""));
        // Row 1, "640 x 480", is stored as a width and a height.
        select(main, R.id.preview_size, 1);
        assertEquals(640, settings.getInt("previewWidth", 736));
        assertEquals(480, settings.getInt("previewHeight", 736));
    }
}
