// Stand-in for the AppLovin SDK (not served here): no ad server, nothing is shown.
package com.applovin.sdk;

/**
 * A loaded ad.
 */
public interface AppLovinAd {
}
