// Stand-in for the Facebook Audience Network SDK, an ad service: no ad server, nothing is shown.
package com.facebook.ads;

/**
 * Callbacks of an ad.
 */
public interface InterstitialAdListener {

    void onError(Ad ad, AdError error);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);

    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
