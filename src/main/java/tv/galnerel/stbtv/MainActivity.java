/*
 * Connects the portal page to the video player in one activity. onCreate finds the Browser and
 * Player in the layout, gives the browser its portal and error URLs, exposes JsInterface to the
 * page as aStb and forwards every player state to the page. Page commands travel from JsInterface
 * onto the player's handler. onStart reloads the portal and onStop stops playback and finishes the
 * activity.
 */
package tv.galnerel.stbtv;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

public class MainActivity extends Activity {

    private Browser browser;
    private Player player;
    private String TAG = "MainActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The hardware-acceleration flag is set on the window before super.onCreate and
        // setContentView build the views.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        browser = findViewById(R.id.webView1);
        // Both URLs are set here because onStart, which runs after onCreate, reloads the portal
        // from them.
        browser.setPortalUrl(getString(R.string.portal_url));
        browser.setLoadErrorUrl(getString(R.string.load_error_url));

        browser.addJsInterface(new JsInterface());

        player = findViewById(R.id.videoView1);
        // Player reports states without a null check, so this listener has to be in place before
        // the page can call Play or Stop.
        player.setOnStateChangeListener(new Player.OnStateChangeListener() {
            @Override
            public void onStateChange(String state) {
            browser.sendPlayerState(state);
            Log.d(TAG, "player.onStateChange > " + state);
            }
        });

    }
    @Override
    public void onStop(){
        super.onStop();
            player.Stop();
            // Finishing on stop means a return to the app creates the activity again instead of
            // resuming it.
            finish();
    }

    @Override
    public void onStart(){
        super.onStart();
        browser.reloadPortal();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }


    /**
     * Methods the page calls through aStb. WebView runs them on a background thread, so each
     * playback command is posted to the player's handler; View.getHandler is null until the player
     * is attached to a window.
     */
    public class JsInterface{
        @JavascriptInterface
        public void Play(final String url){
            player.getHandler().post(new Runnable(){
                @Override
                public void run() {
                player.Play(url, false);
                }
            });

        }

        @JavascriptInterface
        public void PlaySync(final String url){
            player.getHandler().post(new Runnable(){
                @Override
                public void run() {
                player.Play(url, true);
                }
            });
        }

        @JavascriptInterface
        public void Stop(){
            player.getHandler().post(new Runnable(){
                @Override
                public void run() {
                player.Stop();
                }
            });
        }

        @JavascriptInterface
        public void Seek(final int seek){
            player.getHandler().post(new Runnable(){
                @Override
                public void run() {
                player.seekTo(seek);
                }
            });
        }

        @JavascriptInterface
        public void Pause(){
            player.getHandler().post(new Runnable(){
                @Override
                public void run() {
                player.Pause();
                }
            });
        }
        @JavascriptInterface
        public void Continue(){
            player.getHandler().post(new Runnable(){
                @Override
                public void run() {
                player.Continue();
                }
            });
        }
        /**
         * The getters read the player's cached values on the calling thread without posting,
         * widening int to float.
         */
        @JavascriptInterface
        public float getCurrentPosition(){
            return player.getCurrentPosition();
        }
        @JavascriptInterface
        public float getDuration(){
            return player.getDuration();
        }

        @JavascriptInterface
        public String stbInfoJson(){
            return StbInfo.GetJson();
        }
    }

}
