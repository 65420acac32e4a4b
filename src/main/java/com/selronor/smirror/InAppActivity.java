package com.selronor.smirror;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.android.vending.billing.AppStore;

/**
 * Asks the app store about the upgrades, with no screen of its own. Purpose "init" takes the
 * owned upgrades from the store; "premiumupgrade" asks the store to buy the premium upgrade.
 */
public class InAppActivity extends Activity {
	static final String SKU_PREMIUM = "premium_upgrade";
	static final String SKU_WATERMARK = "watermark_upgrade";

	public static boolean mPremiumUpgrade = false;
	public static boolean mWatermarkUpgrade = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String purpose = getIntent().getStringExtra("purpose");

		if ("init".equals(purpose)) {
			mPremiumUpgrade = AppStore.isOwned(SKU_PREMIUM);
			mWatermarkUpgrade = AppStore.isOwned(SKU_WATERMARK);
			SharedPreferences.Editor e = getSharedPreferences(SService.PREFS_NAME, MODE_PRIVATE).edit();
			e.putBoolean("watermarkUpgrade", mWatermarkUpgrade);
			e.commit();
		} else if ("premiumupgrade".equals(purpose)) {
			if (AppStore.purchase(SKU_PREMIUM))
				mPremiumUpgrade = true;
			else
				Toast.makeText(this, R.string.not_paid, Toast.LENGTH_SHORT).show();
		}
		finish();
	}
}
