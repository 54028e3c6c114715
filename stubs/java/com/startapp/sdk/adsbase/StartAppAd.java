// Stand-in for the Start.io SDK's interstitial ad: a load answers with the ad, or with no fill
// when a test sets noFill; showing it logs it and the user closes it at once.
package com.startapp.sdk.adsbase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;

public final class StartAppAd extends Ad {
    public static boolean noFill;

    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * The context is ignored.
     */
    public StartAppAd(Context context) {}

    public void loadAd(AdEventListener listener) {
        Log.i("StartIo", "Ad load");
        boolean fill = !noFill;
        main.post(() -> {
            if (fill) listener.onReceiveAd(this);
            else listener.onFailedToReceiveAd(this);
        });
    }

    public void showAd(AdDisplayListener listener) {
        main.post(() -> {
            Log.i("StartIo", "Ad shown");
            listener.adDisplayed(this);
        });
        // Here adClicked and adNotDisplayed are never called.
        main.post(() -> listener.adHidden(this));
    }
}
