// Stand-in for Firebase Remote Config (not served here): what the instance tells of itself.
package com.google.firebase.remoteconfig;

/**
 * The settings in force.
 */
public class FirebaseRemoteConfigInfo {

    /**
     * Settings given to the instance; developer mode off until then.
     */
    FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings(false);

    public FirebaseRemoteConfigSettings getConfigSettings() {
        return settings;
    }
}
