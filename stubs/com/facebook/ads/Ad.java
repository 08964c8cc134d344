// Stand-in for the Facebook Audience Network SDK (not served here): no ad server, nothing is shown.
package com.facebook.ads;

/**
 * An ad unit, handed back to its listener.
 */
public interface Ad {
}
