// Stand-in for Firebase Remote Config (not served here): its settings.
package com.google.firebase.remoteconfig;

/**
 * Settings.
 */
public class FirebaseRemoteConfigSettings {

    /**
     * Developer mode: fetches skip the cache.
     */
    private final boolean developerMode;

    FirebaseRemoteConfigSettings(boolean developerMode) {
        this.developerMode = developerMode;
    }

    public boolean isDeveloperModeEnabled() {
        return developerMode;
    }

    /**
     * Builds the settings.
     */
    public static class Builder {

        /**
         * Developer mode to build with.
         */
        private boolean developerMode;

        public Builder setDeveloperModeEnabled(boolean developerMode) {
            this.developerMode = developerMode;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(developerMode);
        }
    }
}
