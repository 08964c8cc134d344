// Stand-in for Firebase Remote Config (not served here): what the instance tells of itself.
package com.google.firebase.e;

/**
 * The settings in force.
 */
public class FirebaseRemoteConfigInfo {

    /**
     * Settings given to the instance; developer mode off until then.
     */
    f settings = new f(false);

    public f getConfigSettings() {
        return settings;
    }
}
