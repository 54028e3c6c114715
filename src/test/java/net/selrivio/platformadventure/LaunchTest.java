/*
 * Checks how MainActivity brings up its page: window flags, WebView settings, the three named
 * bridges, and the one address it loads. The WebViewClient is exercised directly, calling
 * shouldInterceptRequest and shouldOverrideUrlLoading with hand-built GET requests. It must serve
 * bundled assets only from one https host under /assets/, and answer everything else with an empty
 * text/plain response.
 */
package net.selrivio.platformadventure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.util.Map;

import org.junit.Test;

public class LaunchTest extends AppTest {
    /**
     * The one address loaded; its path after /assets/ names a file in the app's assets.
     */
    static final String PAGE = "https://appassets.androidplatform.net/assets/index.html";

    @Test
    public void launchShowsTheGamePageFullScreenWithItsBridges() throws Exception {
        launch();
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        WebSettings settings = web.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        // File and content access must both be off.
        assertFalse(settings.getAllowFileAccess());
        assertFalse(settings.getAllowContentAccess());
        assertTrue(bridge("JumixAds") instanceof MainActivity.AdsBridge);
        assertTrue(bridge("AndroidGameAudio") instanceof MainActivity.GameAudio);
        assertTrue(bridge("EkoLegalPages") instanceof MainActivity.LegalPages);
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        // The intercepted answer must match the bundled index.html byte for byte.
        WebResourceResponse page = serve(PAGE);
        assertEquals("text/html", page.getMimeType());
        try (InputStream bundled = activity.getAssets().open("index.html")) {
            assertArrayEquals(bundled.readAllBytes(), page.getData().readAllBytes());
        }
        // Consent answered and the policy fetch ended (no policy server here), so ads start.
        settle(() -> scripts().contains(privacy(false))
            && logs("JumixAds", "Remote ad settings unavailable") == 1 && logs("AdMob", "Interstitial load") == 1);
    }

    @Test
    public void onlyBundledAssetsAreServedAndNoNavigationIsAllowed() throws Exception {
        launch();
        String assets = "https://appassets.androidplatform.net/assets/";
        assertEquals("text/css", serve(assets + "style.css").getMimeType());
        assertEquals("application/javascript", serve(assets + "game.js").getMimeType());
        assertEquals("image/png", serve(assets + "logo.png").getMimeType());
        // Refused cases: plain http, another host, a path outside /assets/, a path climbing out
        // with .., and a missing file.
        for (String refused : new String[] {"http://appassets.androidplatform.net/assets/index.html",
                "https://example.com/assets/index.html", "https://appassets.androidplatform.net/index.html",
                assets + "../assets/index.html", assets + "missing.js"}) {
            WebResourceResponse response = serve(refused);
            // Each still gets a response, never null, which would let the WebView fetch the
            // address itself; an empty body reads -1 at once.
            assertEquals(refused, "text/plain", response.getMimeType());
            assertEquals(refused, -1, response.getData().read());
        }
        // True cancels navigation, even to the game page itself.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(PAGE)));
    }

    WebResourceResponse serve(String url) {
        WebViewClient client = shadowOf(web).getWebViewClient();
        return client.shouldInterceptRequest(web, request(url));
    }

    /**
     * A minimal main-frame GET with no headers; only the URL differs between calls.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
