/*
 * Keeps a single AdManager instance, which init creates and getInstance returns.
 */
package garlenix.garlenix.util;

import android.content.Context;

/**
 * Holds the app's ad state once init has run. A plain stand-in: no ad network is reached and
 * nothing is shown.
 */
public class AdManager {

    private static AdManager instance;

    /**
     * Null until init.
     */
    public static AdManager getInstance() {
        return instance;
    }

    public static void init(Context context) {
        // Each call replaces the previous instance.
        instance = new AdManager();
    }
}
