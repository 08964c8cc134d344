// Stand-in for the no-internet alert library (not served here): it checks connectivity every
// few seconds while its activity lives, shows an alert when the connection goes and another
// when it comes back, and hands taps on them to the listeners.
package a.a.a;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.d.a.c;

/**
 * Builder and watcher: a(activity, seconds) starts the builder, b() starts watching.
 */
public class b_2 {

    private final Activity activity;
    /**
     * Seconds between two checks.
     */
    private final int intervalSeconds;
    /**
     * Show an alert when the connection goes / when it comes back.
     */
    private boolean alertOffline, alertOnline;
    /**
     * Drawable shown on the alerts.
     */
    private int icon;
    /**
     * Colour resources of the offline and the online alert.
     */
    private int offlineColor, onlineColor;
    private a.a.a.a.a_2 offlineListener;
    private a.a.a.a.b onlineListener;
    /**
     * Connected at the last check; the watch starts assuming it is.
     */
    private boolean connected = true;
    /**
     * The alert on screen, or null.
     */
    private c alert;

    private b_2(Activity activity, int intervalSeconds) {
        this.activity = activity;
        this.intervalSeconds = intervalSeconds;
    }

    public static b_2 a(Activity activity, int intervalSeconds) {
        return new b_2(activity, intervalSeconds);
    }

    public b_2 a(Boolean alertOffline) {
        this.alertOffline = alertOffline;
        return this;
    }

    public b_2 b(Boolean alertOnline) {
        this.alertOnline = alertOnline;
        return this;
    }

    public b_2 b(int icon) {
        this.icon = icon;
        return this;
    }

    public b_2 c(int offlineColor) {
        this.offlineColor = offlineColor;
        return this;
    }

    public b_2 d(int onlineColor) {
        this.onlineColor = onlineColor;
        return this;
    }

    public b_2 a(a.a.a.a.a_2 offlineListener) {
        this.offlineListener = offlineListener;
        return this;
    }

    public b_2 a(a.a.a.a.b onlineListener) {
        this.onlineListener = onlineListener;
        return this;
    }

    /**
     * Starts watching: a check now, then every intervalSeconds until the activity is gone.
     */
    public void b() {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                check();
                handler.postDelayed(this, intervalSeconds * 1000L);
            }
        });
    }

    private void check() {
        NetworkInfo info = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        boolean now = info != null && info.isConnected();
        if (now == connected) {
            return;
        }
        connected = now;
        if (alert != null) {
            alert.c();
            alert = null;
        }
        if (!now && alertOffline) {
            alert = new c(activity, "No internet connection", icon, offlineColor, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (offlineListener != null) {
                        offlineListener.a(alert);
                    }
                }
            });
        } else if (now && alertOnline) {
            alert = new c(activity, "Back online", icon, onlineColor, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onlineListener != null) {
                        onlineListener.a(alert);
                    }
                }
            });
        }
    }
}
