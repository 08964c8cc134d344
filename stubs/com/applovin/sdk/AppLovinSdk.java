// Stand-in for the AppLovin SDK (not served here): no ad server, nothing is shown.
package com.applovin.sdk;

import android.content.Context;

/**
 * The SDK handle.
 */
public class AppLovinSdk {

    /**
     * The one handle.
     */
    private static final AppLovinSdk INSTANCE = new AppLovinSdk();

    /**
     * Empty in this stub, while AppLovin's call starts initializing the SDK.
     */
    public static void initializeSdk(Context context) {
    }

    public static AppLovinSdk getInstance(Context context) {
        return INSTANCE;
    }
}
