/*
 * Checks both purposes of InAppActivity against the store's ownership flags. "init" copies
 * ownership into the statics and the saved watermark flag. "premiumupgrade" sets the premium flag
 * only when the purchase succeeds and shows the not-paid toast otherwise.
 */
package com.selronor.smirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import com.android.vending.billing.AppStore;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class InAppActivityTest extends AppTest {
    InAppActivity run(String purpose) {
        Intent intent = new Intent(app, InAppActivity.class).putExtra("filePath", "").putExtra("purpose", purpose);
        // setup runs the activity through create, start and resume; onCreate calls finish, which
        // isFinishing then reports.
        return Robolectric.buildActivity(InAppActivity.class, intent).setup().get();
    }

    @Test
    public void initFollowsWhatTheStoreSaysIsOwned() throws Exception {
        // Launching runs "init" through the activities the app starts, which is why the watermark
        // key exists even though nothing is owned.
        Launcher.launch();
        assertFalse(InAppActivity.mPremiumUpgrade);
        assertFalse(InAppActivity.mWatermarkUpgrade);
        assertTrue(settings.contains("watermarkUpgrade"));

        AppStore.setOwned(InAppActivity.SKU_PREMIUM, true);
        AppStore.setOwned(InAppActivity.SKU_WATERMARK, true);
        assertTrue(run("init").isFinishing());
        assertTrue(InAppActivity.mPremiumUpgrade);
        assertTrue(InAppActivity.mWatermarkUpgrade);
        assertTrue(settings.getBoolean("watermarkUpgrade", false));
    }

    @Test
    public void premiumUpgradeUnpaidLeavesFramesLocked() throws Exception {
        MainActivity main = Launcher.launch();
        // Grid position 2 is a premium frame, so the click starts the upgrade activity; runStarted
        // then builds it against a store that has not been paid.
        MainActivityTest.click(main, 2);
        Launcher.runStarted();
        assertFalse(InAppActivity.mPremiumUpgrade);
        assertEquals(app.getString(R.string.not_paid), ShadowToast.getTextOfLatestToast());
        MainActivityTest.click(main, 2);
        // A second click while still unpaid stores no frame.
        assertFalse(settings.contains("currentMirror"));

        AppStore.setOwned(InAppActivity.SKU_PREMIUM, true);
        run("premiumupgrade");
        assertTrue(InAppActivity.mPremiumUpgrade);
        MainActivityTest.click(main, 2);
        // Once the purchase has succeeded, the same click stores frame 2.
        assertEquals(2, settings.getInt("currentMirror", 0));
    }
}
