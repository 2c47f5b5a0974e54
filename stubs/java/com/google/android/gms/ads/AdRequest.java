/*
 * Stand-in for com.google.android.gms.ads.AdRequest (Google Mobile Ads, which no registry
 * serves). It carries nothing; only new AdRequest.Builder().build() is called.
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
