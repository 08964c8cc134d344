// Stand-in for the AppLovin SDK (not served here): no ad server, nothing is shown.
package com.applovin.adview;

import android.content.Context;

import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

/**
 * Ad view that would load ads one after another.
 */
public class AppLovinAdView {

    /**
     * All three arguments are ignored and the class is not a view, unlike the AppLovin SDK, where
     * AppLovinAdView is a layout that uses them to load and show ads.
     */
    public AppLovinAdView(AppLovinSdk sdk, AppLovinAdSize size, Context context) {
    }

    /**
     * Asks for the next ad: none comes.
     */
    public void loadNextAd() {
    }
}
