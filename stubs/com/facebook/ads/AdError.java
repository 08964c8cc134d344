// Stand-in for the Facebook Audience Network SDK, an ad service: no ad server, nothing is shown.
package com.facebook.ads;

/**
 * Why a load failed.
 */
public class AdError {

    /**
     * The reason, readable.
     */
    public final String message;

    /**
     * Takes only a message, while Facebook's AdError also carries an error code.
     */
    public AdError(String message) {
        this.message = message;
    }
}
