/*
 * Checks the objects MainActivity exposes to the page and how it handles its lifecycle. GameAudio
 * maps tone frequencies to bundled effects played through the activity's SoundPool, and LegalPages
 * opens fixed pages in a browser only on a validated network. The back key asks before quitting,
 * and pause and resume blur the page and restore full screen. Sound loading is driven by hand: the
 * shadow SoundPool reports a resource loaded only when a test calls notifyResourceLoaded, and the
 * looper must then run. The last test checks that bridges kept after destroy send nothing to the
 * page.
 */
package net.selrivio.platformadventure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

public class BridgesTest extends AppTest {
    ShadowSoundPool pool() {
        // Reads MainActivity's private SoundPool field effects by reflection, so renaming that
        // field breaks these tests.
        return shadowOf((SoundPool) ReflectionHelpers.getField(activity, "effects"));
    }

    @Test
    public void soundsPlayOnceLoadedAndOnlyInFront() {
        launch();
        MainActivity.GameAudio audio = bridge("AndroidGameAudio");
        // Played before fx_jump has loaded, so nothing sounds yet.
        audio.play(440);
        assertFalse(pool().wasResourcePlayed(R.raw.fx_jump));
        pool().notifyResourceLoaded(R.raw.fx_jump, true);
        // Once the load is reported and the looper runs, the waiting play goes through; the next
        // play is immediate, making two.
        idle();
        assertEquals(1, pool().getResourcePlaybacks(R.raw.fx_jump).size());
        audio.play(440);
        assertEquals(2, pool().getResourcePlaybacks(R.raw.fx_jump).size());
    }

    @Test
    public void eachFrequencyPicksItsEffect() {
        launch();
        MainActivity.GameAudio audio = bridge("AndroidGameAudio");
        // Each row pairs a frequency the page may send with the effect it must pick.
        int[][] rules = {{249, R.raw.fx_hit}, {440, R.raw.fx_jump}, {520, R.raw.fx_start},
            {780, R.raw.fx_win}, {720, R.raw.fx_bounce}, {300, R.raw.fx_gem}};
        // Everything is loaded first, so each play below is immediate.
        for (int[] rule : rules) pool().notifyResourceLoaded(rule[1], true);
        idle();
        for (int[] rule : rules) {
            // Clearing per row makes each count cover only that row's play.
            pool().clearPlayed();
            audio.play(rule[0]);
            assertEquals("frequency " + rule[0], 1, pool().getResourcePlaybacks(rule[1]).size());
        }
    }

    @Test
    public void stopAndPauseDropQueuedSoundsAndNothingPlaysInTheBackground() {
        launch();
        MainActivity.GameAudio audio = bridge("AndroidGameAudio");
        // 520 is queued before its effect loads and then dropped by stop.
        audio.play(520);
        audio.stop();
        pool().notifyResourceLoaded(R.raw.fx_start, true);
        // 780 is queued before its load and dropped by the pause, and the later play while paused
        // is ignored though fx_win has loaded.
        audio.play(780);
        controller.pause().resume();
        pool().notifyResourceLoaded(R.raw.fx_win, true);
        controller.pause();
        audio.play(780);
        idle();
        assertFalse(pool().wasResourcePlayed(R.raw.fx_start));
        assertFalse(pool().wasResourcePlayed(R.raw.fx_win));
    }

    void network(int... capabilities) {
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        // No capabilities passes null rather than an empty set, which the app must treat as
        // offline.
        NetworkCapabilities network = capabilities.length == 0 ? null : ShadowNetworkCapabilities.newInstance();
        for (int capability : capabilities) shadowOf(network).addCapability(capability);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), network);
    }

    @Test
    public void legalPagesOpenInTheBrowserOnlyWithAValidatedConnection() {
        launch();
        MainActivity.LegalPages legal = bridge("EkoLegalPages");
        // Internet and validated together allow opening; each known name must start one
        // ACTION_VIEW intent for its fixed page.
        network(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        String[][] pages = {{"privacy", "https://studio.example/games/platform-adventure/privacy.php"},
            {"terms", "https://studio.example/games/platform-adventure/terms.php"},
            {"about", "https://studio.example/about.php"}};
        for (String[] page : pages) {
            assertTrue(legal.open(page[0]));
            Intent browser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(page[1], browser.getDataString());
        }
        // An unknown name, internet without validation, and no network all give false; the final
        // null shows that none of them started anything.
        assertFalse(legal.open("help"));
        network(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        assertFalse(legal.open("privacy"));
        network();
        assertFalse(legal.open("privacy"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aFailedBrowserLaunchTellsThePage() {
        launch();
        network(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // With checkActivities(true), startActivity throws when nothing resolves the intent, as
        // here, where no browser is installed.
        shadowOf(activity.getApplication()).checkActivities(true);
        // open still returns true, and the failure reaches the page through legalWebsiteFailed.
        assertTrue(((MainActivity.LegalPages) bridge("EkoLegalPages")).open("terms"));
        assertTrue(scripts().contains("window.legalWebsiteFailed&&window.legalWebsiteFailed()"));
    }

    @Test
    public void backAsksBeforeQuitting() {
        launch();
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Quit the game?", shadowOf(dialog).getTitle().toString());
        assertEquals("Play", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The negative button, Play, must leave the activity running; the positive one, Quit,
        // finishes it.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Quit", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseBlursAndPausesThePageAndResumeRestoresFullScreen() {
        launch();
        controller.pause();
        // The blur must be the last script sent, and the WebView itself must be paused.
        assertEquals(BLUR, scripts().get(scripts().size() - 1));
        assertTrue(shadowOf(web).wasOnPauseCalled());
        View decor = activity.getWindow().getDecorView();
        // Clearing the flags first proves that resume sets full screen again.
        decor.setSystemUiVisibility(0);
        controller.resume();
        assertTrue(shadowOf(web).wasOnResumeCalled());
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void nothingReachesThePageAfterShutdown() {
        launch();
        MainActivity.GameAudio audio = bridge("AndroidGameAudio");
        MainActivity.AdsBridge ads = bridge("JumixAds");
        controller.pause().stop().destroy();
        assertTrue(shadowOf(web).wasDestroyCalled());
        // Cleared so only calls made after destroy are checked.
        scripts().clear();
        audio.play(440);
        audio.stop();
        ads.nextLevel(2, 2);
        ads.privacyChoices();
        // Waiting for the fetch to end gives any script it might send its chance before the empty
        // check.
        settle(() -> logs("JumixAds", "Remote ad settings unavailable") == 1);
        assertTrue(scripts().isEmpty());
    }
}
