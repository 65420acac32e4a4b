/*
 * Stand-in for Google Mobile Ads' ad request (not served here): an empty request built by its
 * Builder, as SService does. Nothing is ever sent.
 */
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
