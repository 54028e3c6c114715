// Stand-in for the AdMob SDK's interstitial ad: a load answers with a new ad, or with no fill
// when a test sets noFill; showing one logs it and the user closes it at once.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public final class InterstitialAd {
    public static boolean noFill;

    private FullScreenContentCallback callback;

    private InterstitialAd() {}

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        Log.i("AdMob", "Interstitial load " + adUnitId + " " + request);
        boolean fill = !noFill;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (fill) callback.onAdLoaded(new InterstitialAd());
            else callback.onAdFailedToLoad(new LoadAdError(LoadAdError.NO_FILL));
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) { this.callback = callback; }

    public void show(Activity activity) {
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            Log.i("AdMob", "Interstitial shown");
            if (callback != null) callback.onAdShowedFullScreenContent();
        });
        // Dismissal is posted right after the show, with no user step, unlike the AdMob SDK, where
        // it waits for the user to close the ad.
        main.post(() -> { if (callback != null) callback.onAdDismissedFullScreenContent(); });
    }
}
