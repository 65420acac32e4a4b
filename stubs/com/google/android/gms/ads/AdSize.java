/*
 * Stand-in for Google Mobile Ads' banner size (not served here): only the BANNER size SService
 * asks for.
 */
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
