/*
 * Runs PolicyServer on a temporary folder and checks how MainActivity fetches, validates, saves
 * and applies the remote ad policy. serve writes jumix.json into that folder. An accepted policy's
 * provider, levels and cooldown go into the jumix_ads_policy preferences, and they rule breaks in
 * this launch and the next. A rejected policy must leave the saved values untouched while ads
 * still start, and a resume refetches only fifteen minutes after the last fetch.
 */
package net.selrivio.platformadventure;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowLog;

import policyserver.PolicyServer;

public class PolicyTest extends AppTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    HttpsServer server;

    @Before
    public void startPolicyServer() throws Exception {
        // A fresh folder and server for each test, stopped after it.
        server = PolicyServer.start(folder.getRoot());
    }

    @After
    public void stopPolicyServer() {
        server.stop(0);
    }

    void serve(String policy) throws Exception {
        Files.writeString(new File(folder.getRoot(), "jumix.json").toPath(), policy);
    }

    /**
     * Builds the JSON by hand; levels go into the array unquoted, so "3,6" gives [3,6].
     */
    static String policy(String game, int schema, String provider, String levels, int cooldown) {
        return "{\"game\":\"" + game + "\",\"schema\":" + schema + ",\"provider\":\"" + provider
            + "\",\"ad_levels\":[" + levels + "],\"cooldown_seconds\":" + cooldown + "}";
    }

    /**
     * idle lets the posted show and close callbacks run, so show counts are final on return.
     */
    void breakAt(int level) {
        ((MainActivity.AdsBridge) bridge("JumixAds")).nextLevel(level, level);
        idle();
    }

    @Test
    public void aServedPolicyIsAppliedSavedAndRulesTheBreaksOfThisAndTheNextStart() throws Exception {
        serve(policy("jumix", 1, "startio", "3,6", 120));
        launch();
        settle(() -> logs("StartIo", "Ad load") == 1);
        // Exactly three keys must be saved, with the levels as the text 3,6 and the cooldown as an
        // int.
        assertEquals(Map.of("provider", "startio", "ad_levels", "3,6", "cooldown_seconds", 120), saved().getAll());
        // Level 2, a default break level, shows nothing now; level 3 from the policy shows one.
        breakAt(2);
        assertEquals(0, logs("StartIo", "Ad shown"));
        breakAt(3);
        assertEquals(1, logs("StartIo", "Ad shown"));
        controller.pause().stop().destroy();
        // The next start reads the saved policy; its fetch finds no policy server.
        server.stop(0);
        // Cleared so the second launch's counts start from zero.
        ShadowLog.clear();
        launch();
        settle(() -> logs("JumixAds", "Remote ad settings unavailable") == 1 && logs("StartIo", "Ad load") == 1);
        breakAt(3);
        assertEquals(1, logs("StartIo", "Ad shown"));
        // No AdMob line at all, so the saved startio still rules the second start.
        assertEquals(0, logs("AdMob", ""));
    }

    @Test
    public void aBadPolicyLeavesTheSavedOneInForceAndAdsStillStart() throws Exception {
        // A valid saved policy that every rejected one must leave unchanged.
        saved().edit().putString("provider", "admob").putString("ad_levels", "4").putInt("cooldown_seconds", 60).commit();
        Map<String, ?> before = saved().getAll();
        String hundredAndOne = IntStream.rangeClosed(1, 101).mapToObj(String::valueOf).collect(Collectors.joining(","));
        // One rule broken per case: wrong game, schema 2, unknown provider, level 0, level 501,
        // 101 levels, cooldown 29, cooldown 3601, and a body padded past 32 768 bytes.
        String[] bad = {policy("other", 1, "auto", "2", 90), policy("jumix", 2, "auto", "2", 90),
            policy("jumix", 1, "banner", "2", 90), policy("jumix", 1, "auto", "0", 90),
            policy("jumix", 1, "auto", "501", 90), policy("jumix", 1, "auto", hundredAndOne, 90),
            policy("jumix", 1, "auto", "2", 29), policy("jumix", 1, "auto", "2", 3601),
            policy("jumix", 1, "auto", "2", 90) + " ".repeat(32769)};
        for (String policy : bad) {
            serve(policy);
            ShadowLog.clear();
            launch();
            // The saved provider is admob, so exactly one AdMob load marks that ads started.
            settle(() -> logs("JumixAds", "Remote ad settings unavailable") == 1 && logs("AdMob", "Interstitial load") == 1);
            // The message is the policy's first 60 characters, enough to tell the cases apart.
            assertEquals(policy.substring(0, 60), before, saved().getAll());
            // Destroyed before the next case; the saved preferences carry over.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void aResumeFetchesThePolicyAgainOnlyFifteenMinutesAfterTheLastFetch() throws Exception {
        serve(policy("jumix", 1, "startio", "3,6", 120));
        launch();
        settle(() -> "startio".equals(saved().getString("provider", null)));
        serve(policy("jumix", 1, "admob", "3,6", 120));
        // 14 minutes on Robolectric's clock: the resume must not fetch, so the saved provider
        // stays startio though the server now offers admob.
        pass(Duration.ofMinutes(14));
        controller.pause().resume();
        // A real sleep gives any stray fetch thread time to finish, so the check below would catch
        // it.
        Thread.sleep(500);
        idle();
        assertEquals("startio", saved().getString("provider", null));
        // One more minute makes 15 since the fetch, so this resume fetches and saves admob.
        pass(Duration.ofMinutes(1));
        controller.pause().resume();
        settle(() -> "admob".equals(saved().getString("provider", null)));
    }

    @Test
    public void providerOffStartsNoAds() throws Exception {
        serve(policy("jumix", 1, "off", "2", 90));
        launch();
        settle(() -> "off".equals(saved().getString("provider", null)));
        idle();
        // Provider off is saved like any other, yet neither SDK logs anything.
        assertEquals(0, logs("AdMob", "") + logs("StartIo", ""));
    }

    @Test
    public void aBadSavedLevelListGivesTheDefaultLevels() {
        // 3,x fails to parse, so the whole list falls back to the defaults: 3 gives no ad, and the
        // default 2 gives one.
        saved().edit().putString("provider", "startio").putString("ad_levels", "3,x").commit();
        launch();
        settle(() -> logs("StartIo", "Ad load") == 1);
        breakAt(3);
        assertEquals(0, logs("StartIo", "Ad shown"));
        breakAt(2);
        assertEquals(1, logs("StartIo", "Ad shown"));
    }
}
