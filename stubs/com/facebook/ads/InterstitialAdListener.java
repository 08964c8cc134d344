// Stand-in for the Facebook Audience Network SDK (not served here): no ad server, nothing is shown.
package com.facebook.ads;

/**
 * Callbacks of an ad: onError after a failed load, a loaded, b clicked, c impression,
 * d displayed, e dismissed.
 */
public interface InterstitialAdListener {

    void onError(Ad ad, AdError error);

    void a(Ad ad);

    void b(Ad ad);

    void c(Ad ad);

    void d(Ad ad);

    void e(Ad ad);
}
