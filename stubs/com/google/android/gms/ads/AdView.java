/*
 * Stand-in for Google Mobile Ads' banner view, which is not served here and whose ad service is not
 * rebuilt: a plain empty View with only the members SService calls. It loads and shows no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    /** Nothing reads the size or the unit id: no ad is ever asked for. */
    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /** Loads nothing: there is no ad service behind this stand-in. */
    public void loadAd(AdRequest request) {
    }
}
