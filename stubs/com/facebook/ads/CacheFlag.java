// Stand-in for the Facebook Audience Network SDK, an ad service: no ad server, nothing is shown.
package com.facebook.ads;

/**
 * What a load caches ahead.
 */
public enum CacheFlag {
    /**
     * Only VIDEO here, while Facebook's CacheFlag has more constants.
     */
    VIDEO
}
