/*
 * Base for the Robolectric tests. launch builds MainActivity as a device would and finds its
 * WebView. The helpers then read what the app did from three places: the scripts kept by
 * RecordingWebView, the Robolectric log, and the saved policy preferences. The app's worker
 * threads answer through the main looper, so tests poll with settle, run queued work with idle,
 * and move the fake clock with pass. The static script list and the SDK flags outlive a test, so
 * resetStandIns clears them after each one.
 */
package net.selrivio.platformadventure;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.ump.ConsentInformation;
import com.startapp.sdk.adsbase.StartAppAd;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as the app does and watches what reaches the page and the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.RecordingWebView.class)
public abstract class AppTest {
    static final String BLUR = "window.dispatchEvent(new Event('blur'))";

    /** Keeps every script that the app sends to the page, not only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static, so it collects scripts from every WebView created in a test, relaunches
         * included, until resetStandIns clears it.
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Passes the call on so the shadow's usual handling still runs.
            super.evaluateJavascript(script, callback);
        }
    }

    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView web;

    /** Created, started, resumed and given window focus, as a device does. */
    void launch() {
        // setup() runs create, start, postCreate, resume and visible; window focus is then added
        // as a device gives it.
        controller = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        activity = controller.get();
        // Assumes the WebView is the content view's first child; any other layout makes this cast
        // fail.
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @SuppressWarnings("unchecked")
    <T> T bridge(String name) {
        // Returns the object registered under this name with addJavascriptInterface; because of
        // the unchecked cast, a wrong type fails only where the caller assigns it.
        return (T) shadowOf(web).getJavascriptInterface(name);
    }

    static List<String> scripts() {
        return RecordingWebView.scripts;
    }

    static String privacy(boolean required) {
        return "window.setJumixPrivacyRequired&&window.setJumixPrivacyRequired(" + required + ")";
    }

    /** The ad policy that the app saved. */
    static SharedPreferences saved() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("jumix_ads_policy", Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the app's worker threads have answered and done holds. */
    static void settle(BooleanSupplier done) {
        // Uses wall-clock time, not Robolectric's clock, because it waits on real threads; 10 s
        // without the condition fails the test.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                // The pause gives worker threads time to post before the next idle.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void idle() {
        // Runs only tasks already due on the paused main looper; the clock does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on Robolectric's clock, running what falls due. */
    static void pass(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    static long logs(String tag, String text) {
        // A substring match, so an empty text counts every line under the tag.
        return ShadowLog.getLogsForTag(tag).stream().filter(item -> item.msg.contains(text)).count();
    }

    /** Both providers have an ad cached once the policy fetch has ended and the loads have answered. */
    void launchWithAds() {
        launch();
        // The loads come only after consent and the policy fetch have answered on other threads,
        // hence the polling.
        settle(() -> logs("AdMob", "Interstitial load") > 0 && logs("StartIo", "Ad load") > 0);
    }

    @After
    public void resetStandIns() {
        // These static flags and the script list would otherwise carry into the next test in the
        // same JVM.
        ConsentInformation.required = false;
        ConsentInformation.updateFails = false;
        ConsentInformation.formFails = false;
        InterstitialAd.noFill = false;
        StartAppAd.noFill = false;
        RecordingWebView.scripts.clear();
    }
}
