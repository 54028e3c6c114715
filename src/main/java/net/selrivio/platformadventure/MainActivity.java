/*
 * Runs an HTML game inside a full-screen WebView that may only load files bundled in the app's
 * assets, served through an intercepted https host, and gives the page three JavaScript bridges:
 * ad breaks and privacy options, sound effects played through a SoundPool, and opening legal pages
 * in an external browser. The bridge methods post their work to the UI thread, so the sound map
 * and sets are only touched there. The foreground flag, set in onResume and cleared in onPause,
 * gates every sound playback and is what the ad host reports as resumed. Immersive mode is
 * reapplied on create, on focus, on resume, when the page finishes and shortly after the system
 * bars reappear.
 */
package net.selrivio.platformadventure;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MainActivity extends Activity {
    private WebView game;
    private SoundPool effects;
    private JumixAds ads;
    /**
     * Effect name to SoundPool id, filled once in prepareSound; the names are the ones
     * GameAudio.play chooses from.
     */
    private final Map<String,Integer> sounds = new HashMap<>();
    /**
     * Ids whose load finished with status 0; only these are played at once.
     */
    private final Set<Integer> loaded = new HashSet<>();
    /**
     * Ids requested before loading finished; onPause and stop empty it so a late load can't play a
     * sound the game no longer wants.
     */
    private final Set<Integer> pending = new HashSet<>();
    /**
     * True only between onResume and onPause.
     */
    private boolean foreground = false;

    private void prepareSound(){
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AudioAttributes attrs = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
        // At most six effects sound at the same time.
        effects = new SoundPool.Builder().setMaxStreams(6).setAudioAttributes(attrs).build();
        // Sounds requested before they finished loading are played once ready
        effects.setOnLoadCompleteListener((pool,id,status)->runOnUiThread(()->{
            // A callback from a pool that has since been released is dropped; after onDestroy
            // effects is null, so the test fails and nothing is touched.
            if(effects!=pool){return;}
            if(status==0){
                loaded.add(id);
                // remove returns true only if the id was waiting, so a loaded sound nobody asked
                // for stays silent.
                if(pending.remove(id) && foreground){pool.play(id,0.9f,0.9f,1,0,1f);}
            }
        }));
        // Each load returns the id later used by play and by the load listener; the listener is
        // set first so no completion is missed.
        sounds.put("start",effects.load(this,R.raw.fx_start,1));
        sounds.put("jump",effects.load(this,R.raw.fx_jump,1));
        sounds.put("gem",effects.load(this,R.raw.fx_gem,1));
        sounds.put("hit",effects.load(this,R.raw.fx_hit,1));
        sounds.put("win",effects.load(this,R.raw.fx_win,1));
        sounds.put("bounce",effects.load(this,R.raw.fx_bounce,1));
    }

    @Override public void onCreate(Bundle state){
        super.onCreate(state);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        immersive();
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(visibility->{
            // When the fullscreen flag is cleared, for example after a swipe shows the bars, the
            // bars are hidden again 300 ms later.
            if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN)==0 && game!=null){
                game.postDelayed(this::immersive,300);
            }
        });
        prepareSound();
        game = new WebView(this);
        game.setOverScrollMode(View.OVER_SCROLL_NEVER);
        game.setVerticalScrollBarEnabled(false);
        game.setHorizontalScrollBarEnabled(false);
        game.setOnTouchListener((v,e)->{
            // Focus is taken on touch-down so key and input events go to the game; returning false
            // lets the WebView still handle the touch.
            if(e.getActionMasked()==MotionEvent.ACTION_DOWN) v.requestFocus();
            return false;
        });
        game.setFocusableInTouchMode(true);
        setContentView(game);
        game.requestFocus();
        ads = new JumixAds(this,new JumixAds.Host(){
            // The ad code sees the game as resumed exactly while the foreground flag is set.
            @Override public boolean isResumed(){return foreground;}
            @Override public void runJs(String script){
                if(game!=null)game.evaluateJavascript(script,null);
            }
        });
        game.addJavascriptInterface(new AdsBridge(),"JumixAds");
        game.addJavascriptInterface(new GameAudio(),"AndroidGameAudio");
        game.addJavascriptInterface(new LegalPages(),"EkoLegalPages");
        WebSettings settings = game.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setMediaPlaybackRequiresUserGesture(true);
        game.setWebViewClient(new WebViewClient(){
            // Only bundled assets under the virtual asset host are served; everything else gets an empty response
            @Override public WebResourceResponse shouldInterceptRequest(WebView view,WebResourceRequest request){
                Uri uri=request.getUrl();
                if(!"https".equals(uri.getScheme()) || !"appassets.androidplatform.net".equals(uri.getHost())){
                    return blocked();
                }
                String path=uri.getPath();
                // A path must start with "/assets/" and contain no "..", so a request can't climb
                // out of the asset folder.
                if(path==null || !path.startsWith("/assets/") || path.contains("..")){
                    return blocked();
                }
                try{
                    // Drops the 8-character "/assets/" prefix: "/assets/js/game.js" opens
                    // "js/game.js" and is sent as application/javascript; any other extension is
                    // sent as application/octet-stream.
                    String asset=path.substring(8);
                    String type=asset.endsWith(".html")?"text/html":asset.endsWith(".css")?"text/css":asset.endsWith(".js")?"application/javascript":asset.endsWith(".png")?"image/png":"application/octet-stream";
                    return new WebResourceResponse(type,"UTF-8",getAssets().open(asset));
                }catch(Exception ignored){
                    // A missing asset gives the same empty response as a blocked host instead of
                    // an error.
                    return blocked();
                }
            }
            // Returning true cancels every navigation the page starts, so the WebView never leaves
            // the game page.
            @Override public boolean shouldOverrideUrlLoading(WebView view,WebResourceRequest request){return true;}
            @Override public void onPageFinished(WebView view,String url){
                immersive();
                // The privacy state is published only after the page has loaded.
                if(ads!=null)ads.publishPrivacy();
            }
        });
        game.loadUrl("https://appassets.androidplatform.net/assets/index.html");
        // Consent starts after the page load is queued, so the ad code and the page load begin
        // together.
        ads.startConsent();
    }

    private WebResourceResponse blocked(){
        return new WebResourceResponse("text/plain","UTF-8",new ByteArrayInputStream(new byte[0]));
    }

    private void immersive(){
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    @Override public void onWindowFocusChanged(boolean focused){
        super.onWindowFocusChanged(focused);
        if(focused){immersive();if(game!=null)game.requestFocus();}
    }

    @Override protected void onPause(){
        foreground=false;
        // Pending requests are dropped so they don't play after the game returns.
        pending.clear();
        if(effects!=null)effects.autoPause();
        if(game!=null){
            // Tells the page it lost focus before the WebView is paused.
            game.evaluateJavascript("window.dispatchEvent(new Event('blur'))",null);
            game.onPause();
        }
        super.onPause();
    }

    @Override protected void onResume(){
        super.onResume();
        foreground=true;
        if(ads!=null)ads.onResume();
        if(game!=null)game.onResume();
        immersive();
    }

    @Override public void onBackPressed(){
        // "Play" only closes the dialog; only "Quit" ends the activity.
        new AlertDialog.Builder(this).setTitle("Quit the game?").setNegativeButton("Play",(d,w)->{}).setPositiveButton("Quit",(d,w)->finish()).show();
    }

    public final class AdsBridge{
        /**
         * JavaScript bridge calls arrive off the UI thread, so the work is posted to it.
         */
        @JavascriptInterface public void nextLevel(final int completedLevel,final int level){
            runOnUiThread(()->{
                Runnable resume=()->{
                    // Tells the page the break is over by calling window.onJumixAdBreakDone(level)
                    // if the page defines it.
                    if(game!=null)game.evaluateJavascript("window.onJumixAdBreakDone&&window.onJumixAdBreakDone("+level+")",null);
                };
                // With no ad object the game continues at once; otherwise showAtBreak is given the
                // callback to run.
                if(ads==null)resume.run();
                else ads.showAtBreak(completedLevel,resume);
            });
        }
        @JavascriptInterface public void privacyChoices(){
            runOnUiThread(()->{if(ads!=null)ads.showPrivacyOptions();});
        }
    }

    public final class GameAudio{
        // The game requests tones by frequency; each maps to a sound effect
        @JavascriptInterface public void play(int frequency){
            // Frequencies below 250 mean "hit"; 440, 520, 780 and 720 mean jump, start, win and
            // bounce; any other value, such as 300, means "gem".
            final String name=frequency<250?"hit":frequency==440?"jump":frequency==520?"start":frequency==780?"win":frequency==720?"bounce":"gem";
            runOnUiThread(()->{
                if(effects==null || !foreground)return;
                Integer id=sounds.get(name);
                // A missing name or an id of 0 is skipped.
                if(id==null || id==0)return;
                if(loaded.contains(id))effects.play(id,0.9f,0.9f,1,0,1f);
                else pending.add(id);
            });
        }
        @JavascriptInterface public void stop(){
            // Pauses all active streams and forgets waiting requests, but keeps the loaded sounds.
            runOnUiThread(()->{if(effects!=null){effects.autoPause();pending.clear();}});
        }
    }

    public final class LegalPages{
        /**
         * Returns false for an unknown target, for a network without validated internet, or when
         * the check throws; true means the browser launch was queued.
         */
        @JavascriptInterface public boolean open(String target){
            final String address;
            if("privacy".equals(target))address="https://studio.example/games/platform-adventure/privacy.php";
            else if("terms".equals(target))address="https://studio.example/games/platform-adventure/terms.php";
            else if("about".equals(target))address="https://studio.example/about.php";
            else return false;
            try{
                ConnectivityManager manager=(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
                NetworkCapabilities capabilities=manager.getNetworkCapabilities(manager.getActiveNetwork());
                if(capabilities==null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))return false;
            }catch(Exception ignored){
                return false;
            }
            runOnUiThread(()->{
                try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(address)));}
                catch(Exception ignored){
                    // A failed launch is reported to the page through window.legalWebsiteFailed,
                    // since the method has already returned true.
                    if(game!=null)game.evaluateJavascript("window.legalWebsiteFailed&&window.legalWebsiteFailed()",null);
                }
            });
            return true;
        }
    }

    @Override protected void onDestroy(){
        // Each field is set to null after release so later callbacks, which all check for null, do
        // nothing.
        if(ads!=null){ads.destroy();ads=null;}
        if(effects!=null){effects.release();effects=null;}
        if(game!=null){game.destroy();game=null;}
        super.onDestroy();
    }
}
