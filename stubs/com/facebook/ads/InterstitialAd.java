// Stand-in for the Audience Network ads SDK: no ad server. loadAd() reports the ad loaded and show()
// reports it displayed and then closed by the viewer, each posted to the main thread. Nothing is
// reported after destroy(). With the system property ads.nofill set to true, loadAd() reports
// that there is no ad to serve instead.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private InterstitialAdListener listener;
    private boolean destroyed;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        if (Boolean.getBoolean("ads.nofill")) {
            report(() -> listener.onError(this, AdError.NO_FILL));
        } else {
            report(() -> listener.onAdLoaded(this));
        }
    }

    public void show() {
        report(() -> listener.onInterstitialDisplayed(this));
        report(() -> listener.onInterstitialDismissed(this));
    }

    /**
     * Posts one report to the main thread, dropped if the ad is destroyed by then.
     */
    private void report(final Runnable callback) {
        handler.post(() -> {
            if (!destroyed && listener != null) {
                callback.run();
            }
        });
    }

    public void destroy() {
        destroyed = true;
    }
}
