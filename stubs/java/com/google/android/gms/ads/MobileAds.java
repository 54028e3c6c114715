// Stand-in for the AdMob SDK (not served by any registry here): initialising completes at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class MobileAds {
    public interface OnInitializationCompleteListener { void onInitializationComplete(Object status); }

    private MobileAds() {}

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        Log.i("AdMob", "MobileAds initialized");
        // Passes a null status, unlike the AdMob SDK, which passes an InitializationStatus.
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(null));
    }
}
