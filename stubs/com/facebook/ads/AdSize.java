// Stand-in for the Facebook Audience Network SDK, an ad service: no ad server, nothing is shown.
package com.facebook.ads;

/**
 * Banner size.
 */
public class AdSize {

    /**
     * The 50 dp high banner.
     */
    public static final AdSize BANNER_HEIGHT_50 = new AdSize();
}
