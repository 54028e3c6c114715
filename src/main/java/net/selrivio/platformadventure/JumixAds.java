/*
 * Runs interstitial ads from AdMob and Start.io for a game whose page script is reached through
 * Host.runJs. startConsent starts a forced remote policy fetch and a UMP consent update side by
 * side, and both paths meet in initializeIfAllowed. That method waits until the consent form is
 * closed, ads may be requested and the policy is settled, then initializes the chosen SDKs and
 * preloads at most one ad per provider. showAtBreak asks AdBreakPolicy whether a finished level
 * may show an ad, shows a cached one, and finishBreak runs the caller's continuation and refills
 * the caches. The generation counter makes in-flight loads drop their results after consent,
 * policy or teardown changes; the host should call onResume and destroy.
 */
package net.selrivio.platformadventure;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.startapp.sdk.adsbase.Ad;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.StartAppSDK;
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

final class JumixAds {
    /**
     * Callbacks into the embedding screen: isResumed gates showing an ad, and runJs sends privacy
     * state and a blur event to the page.
     */
    interface Host {
        boolean isResumed();
        void runJs(String js);
    }

    private final Activity activity;
    private final Host host;
    private final ConsentInformation consent;
    /**
     * The break policy starts from the elapsed time at construction and takes its levels and
     * cooldown from loadSavedPolicy and later from applyRemotePolicy.
     */
    private final AdBreakPolicy policy = new AdBreakPolicy(SystemClock.elapsedRealtime());
    private InterstitialAd cached;
    /**
     * loading means an AdMob request is in flight, showing means a full-screen ad is on screen,
     * and formOpen blocks loading and showing while a consent or privacy form is up.
     */
    private boolean loading, showing, sdkReady, formOpen, destroyed;
    private boolean initializing;
    private StartAppAd startIoCached;
    private boolean startIoLoading, startIoInitializing, startIoReady;
    /**
     * Elapsed-realtime stamps of the cached ads, used for the one-hour expiry checks.
     */
    private long loadedAt, startIoLoadedAt;
    // Bumped whenever pending ad loads must be ignored when they complete.
    private int generation;
    /**
     * Continuation of the break in progress; while it is non-null, further showAtBreak calls run
     * their own callback at once without an ad.
     */
    private Runnable completion;
    private String provider = "auto";
    private int[] adLevels = {2, 5, 8, 11, 14};
    private int cooldownSeconds = 90;
    /**
     * -1 means no AdMob load has been tried yet, so the first load is not throttled.
     */
    private long lastLoadAttempt = -1L;
    /**
     * Stays false until the remote fetch has either applied a policy or failed, so nothing is
     * initialized or loaded while the provider may still change.
     */
    private boolean remoteReady;
    private long lastRemoteCheck;
    /**
     * Volatile so that privacyRequired() readers on other threads see the value written by
     * publishPrivacy.
     */
    private volatile boolean privacyRequired;

    JumixAds(Activity activity, Host host) {
        this.activity = activity;
        this.host = host;
        consent = UserMessagingPlatform.getConsentInformation(activity);
        // Loading the saved policy here lets the saved provider, levels and cooldown apply before
        // the remote fetch completes.
        loadSavedPolicy();
    }

    void startConsent() {
        if (destroyed) return;
        // The forced fetch runs in parallel with the consent update; whichever finishes last gets
        // past the checks in initializeIfAllowed.
        refreshRemotePolicy(true);
        // Set before the request so that a policy fetch finishing first cannot start the SDKs
        // while consent is still being decided.
        formOpen = true;
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
        consent.requestConsentInfoUpdate(activity, params, () -> {
            if (destroyed) return;
            publishPrivacy();
            if (consent.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                // When consent is required, a blur event is sent to the page before the form may
                // cover it.
                host.runJs("window.dispatchEvent(new Event('blur'))");
            }
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, formError -> {
                if (destroyed) return;
                formOpen = false;
                if (formError != null) Log.w("JumixAds", "Consent form: " + formError.getErrorCode());
                publishPrivacy();
                // Both the form result and the update failure below end in initializeIfAllowed, so
                // ads can still start on previously stored consent.
                initializeIfAllowed();
            });
        }, formError -> {
            if (destroyed) return;
            formOpen = false;
            Log.w("JumixAds", "Consent update: " + formError.getErrorCode());
            publishPrivacy();
            initializeIfAllowed();
        });
    }

    boolean privacyRequired() { return privacyRequired; }

    void publishPrivacy() {
        if (destroyed) return;
        privacyRequired = consent.getPrivacyOptionsRequirementStatus()
            == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
        // The && guard skips the call when the page has not defined setJumixPrivacyRequired.
        host.runJs("window.setJumixPrivacyRequired&&window.setJumixPrivacyRequired("
            + privacyRequired + ")");
    }

    private void initializeIfAllowed() {
        // Every gate must pass: not torn down, no form open, ads allowed by consent, policy
        // settled, and provider not "off".
        if (destroyed || formOpen || !consent.canRequestAds() || !remoteReady
            || "off".equals(provider)) return;
        // With provider "startio", loadStartIo below returns until the Start.io init callback sets
        // startIoReady and loads from there.
        if (usesStartIo()) initializeStartIoIfAllowed();
        if (!usesAdMob()) {
            loadStartIo();
            return;
        }
        // After the first initialization, later calls just top up both caches.
        if (sdkReady) { load(); loadStartIo(); return; }
        if (initializing) return;
        initializing = true;
        // MobileAds.initialize is started from a background thread, and its completion is posted
        // back to the UI thread before touching fields.
        new Thread(() -> {
            try {
                MobileAds.initialize(activity.getApplicationContext(), status ->
                    activity.runOnUiThread(() -> {
                        if (destroyed) return;
                        initializing = false;
                        sdkReady = true;
                        load();
                    }));
            } catch (RuntimeException e) {
                // Only RuntimeException is caught; clearing initializing lets a later call try
                // again.
                activity.runOnUiThread(() -> {
                    initializing = false;
                    Log.w("JumixAds", "Ads initialization failed");
                });
            }
        }, "JumixAdInit").start();
    }

    private void initializeStartIoIfAllowed() {
        if (destroyed || formOpen || !consent.canRequestAds() || startIoInitializing || startIoReady
            || BuildConfig.STARTIO_APP_ID.trim().isEmpty()) return;
        startIoInitializing = true;
        try {
            StartAppSDK.setUserConsent(
                activity.getApplicationContext(), "pas", System.currentTimeMillis(), false);
            // The init callback is posted to the UI thread, where it marks the SDK ready and
            // starts the first Start.io load.
            StartAppSDK.initParams(activity.getApplicationContext(), BuildConfig.STARTIO_APP_ID)
                .setReturnAdsEnabled(false)
                .setCallback(() -> activity.runOnUiThread(() -> {
                    if (destroyed) return;
                    startIoInitializing = false;
                    startIoReady = true;
                    loadStartIo();
                }))
                .init();
        } catch (RuntimeException e) {
            // Reset so that a later initializeIfAllowed call can retry.
            startIoInitializing = false;
            Log.w("JumixAds", "Start.io initialization failed");
        }
    }

    private void load() {
        // Nothing loads while an ad is showing or one is already cached, so there is at most one
        // AdMob ad in memory.
        if (destroyed || !remoteReady || !usesAdMob() || !sdkReady || formOpen
            || !consent.canRequestAds()
            || loading || showing || cached != null) return;
        long now = SystemClock.elapsedRealtime();
        // At most one AdMob request per 60 seconds: an attempt at 10000 ms blocks a call at 50000
        // ms, and one at 70000 ms goes through. Failures do not reset the stamp, so retries also
        // wait.
        if (lastLoadAttempt >= 0 && now - lastLoadAttempt < 60000L) return;
        lastLoadAttempt = now;
        loading = true;
        // Captured so that a result arriving after the generation was bumped is dropped; the code
        // that bumps it has already cleared the loading flags.
        int requestGeneration = generation;
        Bundle extras = new Bundle();
        // The "npa" extra of 1 asks AdMob for non-personalized ads.
        extras.putString("npa", "1");
        AdRequest request = new AdRequest.Builder()
            .addNetworkExtrasBundle(AdMobAdapter.class, extras)
            .build();
        InterstitialAd.load(activity,
            "ca-app-pub-0000000000000000/0000000000",
            request,
            new InterstitialAdLoadCallback() {
                @Override public void onAdLoaded(InterstitialAd ad) {
                    if (destroyed || requestGeneration != generation) return;
                    loading = false;
                    // If a form opened or consent changed during the load, the ad is discarded,
                    // but loading is still cleared so a later load can start.
                    if (!formOpen && consent.canRequestAds()) {
                        cached = ad;
                        loadedAt = SystemClock.elapsedRealtime();
                    }
                }

                @Override public void onAdFailedToLoad(LoadAdError error) {
                    if (destroyed || requestGeneration != generation) return;
                    loading = false;
                    cached = null;
                    Log.d("JumixAds", "Ad unavailable: " + error.getCode());
                }
            });
    }

    private void loadStartIo() {
        if (destroyed || !remoteReady || !usesStartIo() || !startIoReady || formOpen
            || !consent.canRequestAds()
            || startIoLoading || showing || startIoCached != null
            || BuildConfig.STARTIO_APP_ID.trim().isEmpty()) return;
        startIoLoading = true;
        // Same generation guard as the AdMob load.
        int requestGeneration = generation;
        // The StartAppAd instance that loads is the same object later cached and shown.
        final StartAppAd ad = new StartAppAd(activity);
        ad.loadAd(new AdEventListener() {
            @Override public void onReceiveAd(Ad loaded) {
                if (destroyed || requestGeneration != generation) return;
                startIoLoading = false;
                if (!formOpen && consent.canRequestAds()) {
                    startIoCached = ad;
                    startIoLoadedAt = SystemClock.elapsedRealtime();
                }
            }

            @Override public void onFailedToReceiveAd(Ad failed) {
                if (destroyed || requestGeneration != generation) return;
                startIoLoading = false;
                startIoCached = null;
                Log.d("JumixAds", "Start.io ad unavailable");
            }
        });
    }

    void showAtBreak(int completedLevel, Runnable onComplete) {
        // An ad already showing or a pending continuation means this caller just continues.
        if (showing || completion != null) { onComplete.run(); return; }
        long now = SystemClock.elapsedRealtime();
        // Cached ads expire after one hour or when their provider is no longer in use.
        if (cached != null && (now - loadedAt >= 3600000L || !usesAdMob())) cached = null;
        if (startIoCached != null && (now - startIoLoadedAt >= 3600000L || !usesStartIo()))
            startIoCached = null;
        // Any failed gate, or no usable cached ad for an active provider, skips the ad. The caller
        // continues first, then the caches are refilled.
        if (destroyed || formOpen || !consent.canRequestAds()
            || !host.isResumed() || activity.isFinishing() || activity.isDestroyed()
            || !activity.hasWindowFocus() || !policy.canShow(completedLevel, now)
            || ((!usesAdMob() || cached == null) && (!usesStartIo() || startIoCached == null))) {
            onComplete.run();
            load();
            loadStartIo();
            return;
        }
        completion = onComplete;
        showing = true;
        // When both caches hold an ad in "auto" mode, Start.io is shown first.
        if (usesStartIo() && startIoCached != null) {
            StartAppAd ad = startIoCached;
            // The cache is cleared before showing so the same ad is never shown twice.
            startIoCached = null;
            try {
                ad.showAd(new AdDisplayListener() {
                    @Override public void adDisplayed(Ad shown) {
                        // The cooldown starts only when the ad is actually displayed, so a failed
                        // show does not use up a break.
                        policy.recordShown(SystemClock.elapsedRealtime());
                    }
                    @Override public void adHidden(Ad hidden) { finishBreak(); }
                    @Override public void adNotDisplayed(Ad failed) { finishBreak(); }
                    @Override public void adClicked(Ad clicked) { }
                });
            } catch (RuntimeException e) {
                finishBreak();
            }
            return;
        }
        if (!usesAdMob() || cached == null) { finishBreak(); return; }
        InterstitialAd ad = cached;
        cached = null;
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override public void onAdShowedFullScreenContent() {
                policy.recordShown(SystemClock.elapsedRealtime());
            }
            @Override public void onAdDismissedFullScreenContent() { finishBreak(); }
            @Override public void onAdFailedToShowFullScreenContent(AdError error) {
                finishBreak();
            }
        });
        // show may throw; finishBreak then still runs the caller's continuation.
        try { ad.show(activity); } catch (RuntimeException e) { finishBreak(); }
    }

    private void finishBreak() {
        showing = false;
        // Taking and clearing completion before running it means repeat callbacks for the same ad
        // run it only once.
        Runnable done = completion;
        completion = null;
        // After destroy the continuation is dropped, but the loads below return on their own
        // destroyed checks.
        if (!destroyed && done != null) done.run();
        load();
        loadStartIo();
    }

    void showPrivacyOptions() {
        if (destroyed || showing || formOpen || !privacyRequired) return;
        // The generation bump and cache clearing discard ads fetched under the old choices, and
        // resetting lastLoadAttempt lifts the 60-second throttle for the reload.
        generation += 1;
        cached = null;
        startIoCached = null;
        loading = false;
        startIoLoading = false;
        lastLoadAttempt = -1;
        formOpen = true;
        // The form's result path reopens ad loading through initializeIfAllowed whether or not the
        // form reported an error.
        UserMessagingPlatform.showPrivacyOptionsForm(activity, formError -> {
            if (destroyed) return;
            formOpen = false;
            if (formError != null) {
                Toast.makeText(activity,
                    "Privacy options are currently unavailable. Please try again later.",
                    Toast.LENGTH_LONG).show();
            }
            publishPrivacy();
            initializeIfAllowed();
        });
    }

    void onResume() {
        // The remote policy is refetched at most once per 15 minutes from here.
        refreshRemotePolicy(false);
        // Until AdMob is initialized, nothing is reloaded here, Start.io included.
        if (destroyed || formOpen || !sdkReady) return;
        // Only the AdMob cache is expired here; the Start.io cache expires in showAtBreak.
        if (cached != null && SystemClock.elapsedRealtime() - loadedAt >= 3600000L) {
            cached = null;
        }
        load();
        loadStartIo();
    }

    void destroy() {
        // Background threads and SDK callbacks are not stopped; they see destroyed or the bumped
        // generation and return.
        destroyed = true;
        generation += 1;
        cached = null;
        startIoCached = null;
        completion = null;
    }

    private boolean usesAdMob() {
        return "auto".equals(provider) || "admob".equals(provider);
    }

    private boolean usesStartIo() {
        return "auto".equals(provider) || "startio".equals(provider);
    }

    private void loadSavedPolicy() {
        SharedPreferences saved = activity.getSharedPreferences("jumix_ads_policy", Context.MODE_PRIVATE);
        provider = saved.getString("provider", "auto");
        // An unknown saved provider falls back to "auto".
        if (!"auto".equals(provider) && !"admob".equals(provider) && !"startio".equals(provider) && !"off".equals(provider)) provider = "auto";
        // The saved cooldown is clamped to 30..3600 seconds, so 10 becomes 30 and 7200 becomes
        // 3600.
        cooldownSeconds = Math.max(30, Math.min(3600, saved.getInt("cooldown_seconds", 90)));
        adLevels = parseLevels(saved.getString("ad_levels", "2,5,8,11,14"));
        policy.configure(adLevels, cooldownSeconds);
        remoteReady = false;
    }

    /**
     * Parses a comma list, keeps the first 100 distinct levels in order and drops repeats: "3,
     * 3,7" gives [3, 7]. Any entry outside 1..500 or not a number yields the default list, and so
     * does an empty string, because its single empty part fails to parse.
     */
    private int[] parseLevels(String value) {
        try {
            String[] parts = value.split(",");
            int[] values = new int[Math.min(parts.length, 100)];
            int count = 0;
            for (String part : parts) {
                int level = Integer.parseInt(part.trim());
                if (level < 1 || level > 500) return new int[]{2, 5, 8, 11, 14};
                boolean duplicate = false;
                for (int earlier = 0; earlier < count; earlier++)
                    if (values[earlier] == level) duplicate = true;
                // Entries beyond the 100th are still range-checked but not stored.
                if (!duplicate && count < values.length) values[count++] = level;
            }
            return Arrays.copyOf(values, count);
        } catch (Exception error) {
            return new int[]{2, 5, 8, 11, 14};
        }
    }

    private void refreshRemotePolicy(boolean force) {
        long now = SystemClock.elapsedRealtime();
        // Reads as destroyed || (!force && interval check): forced calls skip only the 15-minute
        // throttle, never the destroyed check.
        if (destroyed || !force && now - lastRemoteCheck < 15 * 60 * 1000) return;
        lastRemoteCheck = now;
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL("https://policy.example/games/banana/ads/api.php?game=jumix").openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(4000);
                connection.setReadTimeout(4000);
                connection.setUseCaches(false);
                connection.setRequestProperty("Accept", "application/json");
                try (InputStream input = connection.getInputStream();
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] chunk = new byte[2048];
                    int read, total = 0;
                    while ((read = input.read(chunk)) != -1) {
                        total += read;
                        // The body is capped at 32768 bytes; a larger reply throws and falls back
                        // to the saved policy.
                        if (total > 32768) throw new IllegalStateException("Policy too large");
                        output.write(chunk, 0, read);
                    }
                    JSONObject policyJson = new JSONObject(output.toString("UTF-8"));
                    if (!"jumix".equals(policyJson.optString("game"))
                        || policyJson.optInt("schema", 0) != 1) {
                        throw new IllegalArgumentException("Unexpected policy");
                    }
                    String loadedProvider = policyJson.getString("provider");
                    if (!"auto".equals(loadedProvider) && !"admob".equals(loadedProvider)
                        && !"startio".equals(loadedProvider) && !"off".equals(loadedProvider))
                        throw new IllegalArgumentException("Invalid provider");
                    JSONArray levelsJson = policyJson.getJSONArray("ad_levels");
                    // Unlike parseLevels, duplicate remote levels are kept here; they are removed
                    // only when the saved string is parsed on a later launch.
                    if (levelsJson.length() > 100) throw new IllegalArgumentException("Too many levels");
                    int[] loadedLevels = new int[levelsJson.length()];
                    StringBuilder saved = new StringBuilder();
                    for (int index = 0; index < levelsJson.length(); index++) {
                        int level = levelsJson.getInt(index);
                        if (level < 1 || level > 500) throw new IllegalArgumentException("Invalid level");
                        loadedLevels[index] = level;
                        if (index > 0) saved.append(',');
                        saved.append(level);
                    }
                    int loadedCooldown = policyJson.getInt("cooldown_seconds");
                    if (loadedCooldown < 30 || loadedCooldown > 3600)
                        throw new IllegalArgumentException("Invalid cooldown");
                    String savedLevels = saved.toString();
                    // Parsing happens on the worker thread, and only validated values are handed
                    // to the UI thread.
                    activity.runOnUiThread(() -> applyRemotePolicy(
                        loadedProvider, loadedLevels, loadedCooldown, savedLevels));
                }
            } catch (Exception error) {
                Log.d("JumixAds", "Remote ad settings unavailable; using saved policy");
                // On any failure the saved policy stays in force, but remoteReady is still set so
                // ads can start.
                activity.runOnUiThread(() -> {
                    if (destroyed) return;
                    remoteReady = true;
                    initializeIfAllowed();
                });
            } finally {
                // The connection is released on success and on every failure path.
                if (connection != null) connection.disconnect();
            }
        }, "JumixAdsPolicy").start();
    }

    private void applyRemotePolicy(String loadedProvider, int[] loadedLevels,
                                   int loadedCooldown, String savedLevels) {
        if (destroyed) return;
        // Computed before the fields are overwritten; only a real change discards caches and
        // pending loads below.
        boolean changed = !provider.equals(loadedProvider) || cooldownSeconds != loadedCooldown
            || !Arrays.equals(adLevels, loadedLevels);
        provider = loadedProvider;
        adLevels = loadedLevels;
        cooldownSeconds = loadedCooldown;
        remoteReady = true;
        policy.configure(adLevels, cooldownSeconds);
        // Persisted so the next launch starts from this policy through loadSavedPolicy.
        activity.getSharedPreferences("jumix_ads_policy", Context.MODE_PRIVATE)
            .edit()
            .putString("provider", provider)
            .putInt("cooldown_seconds", cooldownSeconds)
            .putString("ad_levels", savedLevels)
            .apply();
        if (changed) {
            // The generation bump and cache clearing make ads from a previous provider or schedule
            // unusable, and resetting lastLoadAttempt allows an immediate reload.
            generation += 1;
            cached = null;
            startIoCached = null;
            loading = false;
            startIoLoading = false;
            lastLoadAttempt = -1;
        }
        initializeIfAllowed();
    }
}
