// Stand-in for the Facebook Audience Network SDK, an ad service: no ad server, so a load
// answers onError later on the main looper, isAdLoaded() stays false and show() shows nothing.
package com.facebook.ads;

import android.content.Context;

import java.util.EnumSet;

/**
 * Full-screen ad.
 */
public class InterstitialAd implements Ad {

    /**
     * Who hears of the load; null when none or after destroy().
     */
    private InterstitialAdListener listener;

    /**
     * Context and placement id are ignored here, so nothing is requested.
     */
    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(EnumSet<CacheFlag> flags) {
        AdView.failLater(this, listener);
    }

    /**
     * Destroys the ad: no callback reaches the listener after this.
     */
    public void destroy() {
        listener = null;
    }

    /**
     * Loaded: never, with no ad server.
     */
    public boolean isAdLoaded() {
        return false;
    }

    /**
     * Shows the ad: nothing to show.
     */
    public void show() {
    }
}
