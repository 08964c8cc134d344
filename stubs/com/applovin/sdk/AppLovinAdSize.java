// Stand-in for the AppLovin SDK (not served here): no ad server, nothing is shown.
package com.applovin.sdk;

/**
 * Ad format.
 */
public class AppLovinAdSize {

    public static final AppLovinAdSize INTERSTITIAL = new AppLovinAdSize();
}
