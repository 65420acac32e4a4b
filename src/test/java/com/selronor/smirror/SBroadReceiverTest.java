/*
 * Checks how SBroadReceiver handles system broadcasts. Boot starts the service only when startup
 * is on. The camera button cycles the mode only while the window is shown. Quick power-key presses
 * show the window only when screen activation is on. Screen-off hides the window except shortly
 * after a power-key activation or in Rider mode. A configuration change reshows a shown window,
 * and the recent-apps key shows it when quick activation is on.
 */
package com.selronor.smirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import org.junit.Test;

public class SBroadReceiverTest extends AppTest {
    void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        idle(0);
    }

    /**
     * Each press first waits gap milliseconds, then broadcasts screen-on as a power press would.
     */
    void pressPower(int times, long gap) {
        for (int i = 0; i < times; i++) {
            idle(gap);
            broadcast(Intent.ACTION_SCREEN_ON);
        }
    }

    @Test
    public void bootStartsTheServiceWhenStartupIsOn() throws Exception {
        settings.edit().putBoolean("startup", false).commit();
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        // With startup off, a boot broadcast starts nothing.
        assertNull(shadowOf(app).getNextStartedService());
        settings.edit().putBoolean("startup", true).commit();
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        Launcher.runStarted();
        assertTrue(SService.mOnWorking);
    }

    @Test
    public void cameraButtonCyclesTheModeAndResizesWhileShown() throws Exception {
        Launcher.launch();
        broadcast(Intent.ACTION_CAMERA_BUTTON);
        // While the window is hidden, the camera button stores no mode.
        assertFalse(settings.contains("mirrorMode"));
        settings.edit().putBoolean("onSafetyView", true).commit();
        send("ACTION_SCREEN_ON");
        broadcast(Intent.ACTION_CAMERA_BUTTON);
        // While the window is shown, the camera button moves the mode from the default Mr to Miss.
        assertEquals("Miss", settings.getString("mirrorMode", "Mr"));
        assertEquals(4, windows().size());
        assertEquals(320, windows().get(0).getLayoutParams().width);
    }

    @Test
    public void fourthQuickPowerKeyPressShowsTheWindow() throws Exception {
        Launcher.launch();
        // With screen activation off, four quick presses show nothing.
        pressPower(4, 1000);
        assertTrue(windows().isEmpty());
        settings.edit().putBoolean("screenActivation", true).commit();
        // Presses 2000 ms apart do not show the window.
        pressPower(4, 2000);
        assertTrue(windows().isEmpty());
        // Three more presses 1000 ms apart show the window and record it as shown.
        pressPower(3, 1000);
        assertEquals(4, windows().size());
        assertTrue(settings.getBoolean("onSafetyView", false));
    }

    @Test
    public void screenOffHidesButNotSoonAfterPowerKeyActivation() throws Exception {
        Launcher.launch();
        settings.edit().putBoolean("screenActivation", true).commit();
        pressPower(4, 1000);
        broadcast(Intent.ACTION_SCREEN_OFF);
        // A screen-off right after the power-key activation leaves the window up.
        assertEquals(4, windows().size());
        idle(6000);
        // Six seconds later, a screen-off hides the window and clears onSafetyView.
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertTrue(windows().isEmpty());
        assertFalse(settings.getBoolean("onSafetyView", true));

        settings.edit().putBoolean("onSafetyView", true).putString("mirrorMode", "Rider").commit();
        send("ACTION_SCREEN_ON");
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertTrue(windows().isEmpty());
        // In Rider mode, screen-off hides the window but keeps onSafetyView true.
        assertTrue(settings.getBoolean("onSafetyView", false));
    }

    @Test
    public void configurationChangeReshowsWhileShown() throws Exception {
        Launcher.launch();
        broadcast(Intent.ACTION_CONFIGURATION_CHANGED);
        // A configuration change while the window is hidden shows nothing.
        assertTrue(windows().isEmpty());
        settings.edit().putBoolean("onSafetyView", true).commit();
        broadcast(Intent.ACTION_CONFIGURATION_CHANGED);
        assertEquals(4, windows().size());
    }

    @Test
    public void recentAppsKeyShowsTheWindowWithQuickActivation() throws Exception {
        Launcher.launch();
        settings.edit().putBoolean("quickActivation", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        idle(0);
        // The home-key reason is ignored; only the recent-apps reason shows the window.
        assertTrue(windows().isEmpty());
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
        idle(0);
        assertEquals(4, windows().size());
        assertTrue(settings.getBoolean("onSafetyView", false));
    }
}
