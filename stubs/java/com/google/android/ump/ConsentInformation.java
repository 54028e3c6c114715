// Stand-in for the consent SDK's consent state, one per app. By default consent is not required;
// the static settings are for tests' own calls.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class ConsentInformation {
    public enum ConsentStatus { NOT_REQUIRED, REQUIRED, OBTAINED }
    public enum PrivacyOptionsRequirementStatus { NOT_REQUIRED, REQUIRED }

    public interface OnConsentInfoUpdateSuccessListener { void onConsentInfoUpdateSuccess(); }
    public interface OnConsentInfoUpdateFailureListener { void onConsentInfoUpdateFailure(FormError formError); }

    /** Consent (and with it privacy options) is required in the user's region. */
    public static boolean required;
    public static boolean updateFails;
    public static boolean formFails;

    final Context app;
    boolean obtained;

    ConsentInformation(Context app) { this.app = app; }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener success,
                                         OnConsentInfoUpdateFailureListener failure) {
        Handler main = new Handler(Looper.getMainLooper());
        if (updateFails) main.post(() -> failure.onConsentInfoUpdateFailure(new FormError(2)));
        else main.post(success::onConsentInfoUpdateSuccess);
    }

    public ConsentStatus getConsentStatus() {
        return obtained ? ConsentStatus.OBTAINED : required ? ConsentStatus.REQUIRED : ConsentStatus.NOT_REQUIRED;
    }

    /**
     * True whenever consent is not required, even before any update, unlike the UMP SDK, which
     * gives false while its status is still unknown.
     */
    public boolean canRequestAds() { return !required || obtained; }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        return required ? PrivacyOptionsRequirementStatus.REQUIRED : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
    }
}
