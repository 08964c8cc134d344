// Stand-in for the Facebook Audience Network SDK, an ad service: no ad server, nothing is shown.
package com.facebook.ads;

/**
 * An ad unit, handed back to its listener.
 */
public interface Ad {
}
