/*
 * Drives MainActivity's ad bridge under Robolectric and judges each case from two sources: the
 * scripts sent to the page and the log lines of the stub ad and consent SDKs. The cases cover how
 * consent, provider fallback, the cooldown between breaks, ad expiry, pausing and shutdown decide
 * whether an ad shows. Each test sets static flags on ConsentInformation, InterstitialAd or
 * StartAppAd before launching, and AppTest clears them afterwards. The page resumes only when
 * done(level) arrives, so every break test checks that script. It must come at once when no ad
 * shows, and only after the looper has run the ad's close when one does.
 */
package net.selrivio.platformadventure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.ump.ConsentInformation;
import com.startapp.sdk.adsbase.StartAppAd;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class AdsTest extends AppTest {
    /**
     * The page's resume script after a break; the && guard makes it a no-op where the page lacks
     * the handler. Tests compare whole script strings, so this text must match the app's exactly.
     */
    static String done(int level) {
        return "window.onJumixAdBreakDone&&window.onJumixAdBreakDone(" + level + ")";
    }

    MainActivity.AdsBridge ads() {
        return bridge("JumixAds");
    }

    /**
     * Counts shows from both providers, so an expected 1 means exactly one break reached the
     * screen, whichever provider served it.
     */
    long shown() {
        return logs("StartIo", "Ad shown") + logs("AdMob", "Interstitial shown");
    }

    @Test
    public void requiredConsentBlursThePageAndShowsTheFormBeforeAdsStart() {
        ConsentInformation.required = true;
        launchWithAds();
        assertEquals(1, logs("UMP", "Consent form shown"));
        // The blur must precede the last privacy(true) script, so the page is paused before it
        // learns privacy choices are required.
        int blur = scripts().indexOf(BLUR);
        assertTrue(blur >= 0 && scripts().lastIndexOf(privacy(true)) > blur);
    }

    @Test
    public void aFailedConsentUpdateStillStartsAdsWhereAllowed() {
        // With the update failing and consent not required by default, the stub's canRequestAds is
        // true, so ads still start and the page hears privacy(false).
        ConsentInformation.updateFails = true;
        launchWithAds();
        assertTrue(scripts().contains(privacy(false)));
    }

    @Test
    public void noAdLoadsWhenTheConsentFormFailsAndAdsMayNotBeRequested() {
        ConsentInformation.required = true;
        ConsentInformation.formFails = true;
        launch();
        // launch, not launchWithAds, since no load log ever comes; after the policy fetch ends and
        // the page hears privacy(true), one more idle gives any late load the chance to be logged.
        settle(() -> logs("JumixAds", "Remote ad settings unavailable") == 1 && scripts().contains(privacy(true)));
        idle();
        assertEquals(0, logs("AdMob", "") + logs("StartIo", ""));
    }

    @Test
    public void privacyChoicesOpenTheFormDropCachedAdsAndReloadAfter() {
        ConsentInformation.required = true;
        launchWithAds();
        ads().privacyChoices();
        // A second load from each provider shows both cached ads were dropped and reloaded after
        // the form.
        settle(() -> logs("AdMob", "Interstitial load") == 2 && logs("StartIo", "Ad load") == 2);
        assertEquals(1, logs("UMP", "Privacy options form shown"));
        // The page is told privacy(true) again, and last.
        assertEquals(privacy(true), scripts().get(scripts().size() - 1));
    }

    @Test
    public void privacyChoicesAreOnlyOfferedWhereRequiredAndAFormErrorShowsAToast() {
        // Consent is not required by default, so privacyChoices shows no form here.
        launchWithAds();
        ads().privacyChoices();
        idle();
        assertEquals(0, logs("UMP", "Privacy options form shown"));
        ConsentInformation.required = true;
        ConsentInformation.formFails = true;
        // A second launch in the same test; launch replaces web, so ads() now reaches the new
        // activity's bridge.
        launch();
        settle(() -> scripts().contains(privacy(true)));
        ads().privacyChoices();
        idle();
        assertEquals("Privacy options are currently unavailable. Please try again later.",
            ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aConfiguredLevelShowsStartIoFirstAndThePageResumesWhenTheAdCloses() {
        launchWithAds();
        // Every test passes the level as both arguments. The done script must be absent before
        // idle, because the page resumes only from the ad's close callback, which the stub posts
        // to the looper.
        ads().nextLevel(2, 2);
        assertFalse(scripts().contains(done(2)));
        idle();
        assertEquals(1, logs("StartIo", "Ad shown"));
        assertEquals(0, logs("AdMob", "Interstitial shown"));
        assertTrue(scripts().contains(done(2)));
    }

    @Test
    public void otherLevelsTheCooldownOverlapsAndPausesResumeThePageAtOnce() {
        launchWithAds();
        // Level 3 is not a break level (see adBreakPolicyRules), so the page resumes at once.
        ads().nextLevel(3, 3);
        assertTrue(scripts().contains(done(3)));
        ads().nextLevel(2, 2);
        // Level 2 has just started an ad, so level 5 falls inside the cooldown and resumes at
        // once; only one ad shows.
        ads().nextLevel(5, 5);
        assertTrue(scripts().contains(done(5)));
        idle();
        assertEquals(1, shown());
        settle(() -> logs("StartIo", "Ad load") == 2);
        // With 89 s gone since the show, the 90 s cooldown still holds, so level 5 shows nothing.
        pass(Duration.ofSeconds(89));
        ads().nextLevel(5, 5);
        idle();
        assertEquals(1, shown());
        // While paused, level 8 resumes the page at once with no ad, though 89 + 1 = 90 s have now
        // passed.
        controller.pause();
        pass(Duration.ofSeconds(1));
        ads().nextLevel(8, 8);
        assertTrue(scripts().contains(done(8)));
        controller.resume();
        // After resume the cooldown is over, so level 11 brings the second show.
        ads().nextLevel(11, 11);
        idle();
        assertEquals(2, shown());
        assertTrue(scripts().contains(done(11)));
    }

    @Test
    public void adMobShowsWhenStartIoHasNoAdAndNothingShowsWithNoAdCached() {
        // StartIo never fills, so AdMob's cached interstitial serves level 2.
        StartAppAd.noFill = true;
        launchWithAds();
        ads().nextLevel(2, 2);
        idle();
        assertEquals(1, logs("AdMob", "Interstitial shown"));
        assertTrue(scripts().contains(done(2)));
        // The cooldown has passed for level 5, but no provider has an ad cached, so the page
        // resumes at once and the count stays 1.
        pass(Duration.ofSeconds(90));
        ads().nextLevel(5, 5);
        assertTrue(scripts().contains(done(5)));
        idle();
        assertEquals(1, shown());
    }

    @Test
    public void adsInitialiseOnceAndAdMobLoadsNonPersonalisedAtMostOncePerMinute() {
        // AdMob never fills, so every retry shows up as another load log.
        InterstitialAd.noFill = true;
        launchWithAds();
        // Exactly one request carries npa=1, the non-personalised flag in the request extras.
        assertEquals(1, logs("AdMob", "npa=1"));
        List<String> startIo = ShadowLog.getLogsForTag("StartIo").stream().map(item -> item.msg)
            .collect(Collectors.toList());
        // StartIo must log consent, initialisation and a single load, in that order and nothing
        // more.
        assertEquals(List.of("Consent pas=false", "Initialized YOUR_STARTIO_APP_ID", "Ad load"), startIo);
        controller.pause().resume();
        ads().nextLevel(3, 3);
        // 59 s after the first load, a resume has not brought a second AdMob load; one more second
        // and the next resume does.
        pass(Duration.ofSeconds(59));
        assertEquals(1, logs("AdMob", "Interstitial load"));
        pass(Duration.ofSeconds(1));
        controller.pause().resume();
        assertEquals(2, logs("AdMob", "Interstitial load"));
        // Initialisation happens once, however many pause and resume cycles follow.
        assertEquals(1, logs("AdMob", "MobileAds initialized"));
    }

    @Test
    public void cachedAdsExpireAfterAnHour() {
        launchWithAds();
        // An hour after loading, both cached ads count as expired, so level 2 resumes the page
        // without a show.
        pass(Duration.ofHours(1));
        ads().nextLevel(2, 2);
        assertTrue(scripts().contains(done(2)));
        idle();
        assertEquals(0, shown());
    }

    @Test
    public void noAdShowsAfterShutdown() {
        launchWithAds();
        // The bridge is fetched before shutdown and called after it, as the page could still do.
        MainActivity.AdsBridge ads = ads();
        controller.pause().stop().destroy();
        ads.nextLevel(2, 2);
        idle();
        assertEquals(0, shown());
    }

    @Test
    public void adBreakPolicyRules() {
        // Under the defaults, level 2 may break at time 0 but level 3 may not.
        AdBreakPolicy policy = new AdBreakPolicy(0L);
        assertTrue(policy.canShow(2, 0L));
        assertFalse(policy.canShow(3, 0L));
        // A show at 1 000 ms starts a 90 s cooldown: 90 999 is refused, 91 000 allowed, and 999
        // (earlier than the show) refused.
        policy.recordShown(1_000L);
        assertFalse(policy.canShow(5, 90_999L));
        assertTrue(policy.canShow(5, 91_000L));
        assertFalse(policy.canShow(5, 999L));
        // A 10 s cooldown acts as 30 s: 31 000 - 1 000 = 30 000. Only level 7 now breaks, so level
        // 2 is refused.
        policy.configure(new int[] {7}, 10);
        assertFalse(policy.canShow(7, 30_999L));
        assertTrue(policy.canShow(7, 31_000L));
        assertFalse(policy.canShow(2, 31_000L));
        // A 7 200 s cooldown acts as one hour: 3 601 000 - 1 000 = 3 600 000.
        policy.configure(new int[] {7}, 7200);
        assertFalse(policy.canShow(7, 3_600_999L));
        assertTrue(policy.canShow(7, 3_601_000L));
        // With null levels, level 7 no longer breaks, even an hour past the show.
        policy.configure(null, 90);
        assertFalse(policy.canShow(7, 3_601_000L));
    }
}
