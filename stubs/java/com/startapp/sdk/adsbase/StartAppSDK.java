// Stand-in for the Start.io SDK (not served by any registry here): it records the consent it is
// given and initialises at once.
package com.startapp.sdk.adsbase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class StartAppSDK {
    private StartAppSDK() {}

    /**
     * Only logs: the context and timestamp are ignored and nothing is kept.
     */
    public static void setUserConsent(Context context, String type, long timestamp, boolean enabled) {
        Log.i("StartIo", "Consent " + type + "=" + enabled);
    }

    public static InitParams initParams(Context context, String appId) { return new InitParams(appId); }

    public static final class InitParams {
        private final String appId;
        private Runnable callback;

        InitParams(String appId) { this.appId = appId; }

        /**
         * The flag is ignored and changes nothing, unlike the Start.io setting.
         */
        public InitParams setReturnAdsEnabled(boolean enabled) { return this; }

        public InitParams setCallback(Runnable callback) {
            this.callback = callback;
            return this;
        }

        public void init() {
            Log.i("StartIo", "Initialized " + appId);
            if (callback != null) new Handler(Looper.getMainLooper()).post(callback);
        }
    }
}
