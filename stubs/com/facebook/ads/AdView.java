// Stand-in for the Facebook Audience Network SDK, an ad service: an empty banner view; with
// no ad server a load answers onError later on the main looper.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Banner ad.
 */
public class AdView extends View implements Ad {

    /**
     * Who hears of the load; null when none or after destroy().
     */
    private InterstitialAdListener listener;

    public AdView(Context context, String placementId, AdSize size) {
        super(context);
    }

    /**
     * Takes an InterstitialAdListener here, while Facebook's AdView takes an AdListener.
     */
    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    /**
     * Loads an ad.
     */
    public void loadAd() {
        failLater(this, listener);
    }

    /**
     * Destroys the banner.
     */
    public void destroy() {
        listener = null;
    }

    /**
     * No ad is ever loaded, so the banner takes no room.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }

    /**
     * Answers a load with onError on the main looper, never inside the call.
     */
    static void failLater(final Ad ad, final InterstitialAdListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError(ad, new AdError("No fill: no ad server"));
            }
        });
    }
}
