// Stand-in for the AppLovin SDK (not served here): no ad server, nothing is shown.
package com.applovin.adview;

import android.content.Context;

/**
 * Full-screen ad.
 */
public class AppLovinInterstitialAd {

    /**
     * Shows the loaded ad: there is none.
     */
    public static void show(Context context) {
    }
}
