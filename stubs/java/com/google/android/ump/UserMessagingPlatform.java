// Stand-in for the consent SDK (not served by any registry here): shows no real form, it records
// the answer a user would give and says so in the log.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class UserMessagingPlatform {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    private static ConsentInformation information;

    private UserMessagingPlatform() {}

    public static ConsentInformation getConsentInformation(Context context) {
        Context app = context.getApplicationContext();
        if (information == null || information.app != app) information = new ConsentInformation(app);
        return information;
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, OnConsentFormDismissedListener listener) {
        ConsentInformation consent = getConsentInformation(activity);
        FormError error = null;
        if (consent.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
            // Any failure here always has code 1, and the static formFails switch forces it even
            // when consent is required.
            if (ConsentInformation.formFails) error = new FormError(1);
            else {
                Log.i("UMP", "Consent form shown; the user consented");
                consent.obtained = true;
            }
        }
        FormError result = error;
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(result));
    }

    public static void showPrivacyOptionsForm(Activity activity, OnConsentFormDismissedListener listener) {
        ConsentInformation consent = getConsentInformation(activity);
        FormError error = null;
        // Both a status that is not REQUIRED and formFails give the same fixed code 1.
        if (consent.getPrivacyOptionsRequirementStatus() != ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
            || ConsentInformation.formFails) error = new FormError(1);
        else Log.i("UMP", "Privacy options form shown");
        FormError result = error;
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(result));
    }
}
