// Stand-in for Firebase Remote Config (not served here): its settings.
package com.google.firebase.e;

/**
 * Settings; a() tells whether developer mode is on.
 */
public class f {

    /**
     * Developer mode: fetches skip the cache.
     */
    private final boolean developerMode;

    f(boolean developerMode) {
        this.developerMode = developerMode;
    }

    public boolean a() {
        return developerMode;
    }

    /**
     * Builder: a(boolean) sets developer mode, a() builds.
     */
    public static class a_2 {

        /**
         * Developer mode to build with.
         */
        private boolean developerMode;

        public a_2 a(boolean developerMode) {
            this.developerMode = developerMode;
            return this;
        }

        public f a() {
            return new f(developerMode);
        }
    }
}
