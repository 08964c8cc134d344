// Stand-in for Firebase Remote Config (not served here): there is no config server, so values
// are the defaults read from the app's defaults XML, and a fetch completes with nothing new.
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Remote config: one instance, its settings, defaults read from XML and the values by key.
 */
public class FirebaseRemoteConfig {

    /**
     * The one instance.
     */
    private static FirebaseRemoteConfig instance;

    /**
     * Values by key, as the defaults XML gives them.
     */
    private final Map<String, String> values = new HashMap<>();

    /**
     * Settings given through setConfigSettings.
     */
    private final FirebaseRemoteConfigInfo info = new FirebaseRemoteConfigInfo();

    /**
     * Needs no FirebaseApp here, while Firebase's getInstance throws IllegalStateException when
     * the default app is not initialized.
     */
    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        // The settings are only stored: no fetch here reads them, while in Firebase developer mode
        // lifts fetch throttling.
        info.settings = settings;
    }

    /**
     * Reads a defaultsMap XML: entry elements, each with a key and a value.
     */
    public void setDefaults(int resourceId) {
        XmlResourceParser parser = ActivityThread.currentApplication().getResources().getXml(resourceId);
        try {
            String key = null;
            String tag = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText().trim();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag) && key != null) {
                    values.put(key, parser.getText().trim());
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Unreadable defaults " + resourceId, e);
        } finally {
            parser.close();
        }
    }

    /**
     * Fetches: with no server it completes at once, successfully, with nothing new.
     */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        return Tasks.forResult(null);
    }

    /**
     * Activates the fetched values; true when any changed (none can).
     */
    public boolean activateFetched() {
        return false;
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return info;
    }

    /**
     * The value for key, or "" when it has none.
     */
    public String getString(String key) {
        String value = values.get(key);
        return value == null ? "" : value;
    }
}
