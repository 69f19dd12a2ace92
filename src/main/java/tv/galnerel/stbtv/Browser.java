/*
 * Hosts the portal web page in a transparent WebView and links it to the native side. The
 * constructor enables JavaScript, DOM storage and database storage, and installs a client that
 * loads only portal-host pages and sends main-frame load failures to the error page. setPortalUrl
 * and setLoadErrorUrl must run before reloadPortal, any navigation or any error, since those paths
 * read both fields. Native-to-page traffic goes through callJS, which sendPlayerState and
 * dispatchKeyEvent use, while the page reaches Java through the object added as aStb.
 */
package tv.galnerel.stbtv;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class Browser extends WebView {

    private String TAG = "WebView";
    WebSettings settings;
    /**
     * Code of the last key-down, -1 until one arrives; dispatchKeyEvent compares key-ups against
     * it.
     */
    Integer lastKeyCode = -1;
    private String portal_url;
    private String load_error_url;
    /**
     * Bound to the looper of the thread that constructs the view; sendPlayerState posts through
     * it.
     */
    private Handler handler = new Handler();

    public Browser(Context ctx, AttributeSet attrs)
    {
        super(ctx, attrs);
        this.setBackgroundColor(Color.TRANSPARENT);
        setWebViewClient(new MyWebViewClient());
        settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Only below KitKat is an explicit database path set, under the app's own data
            // directory.
            String databasePath = "/data/data/" + getContext().getPackageName() + "/databases/";
            settings.setDatabasePath(databasePath);
        }
        setWebChromeClient(new WebChromeClient());

    }

    public void setPortalUrl(String url){
        portal_url = url;
    }
    public void setLoadErrorUrl(String url){
        load_error_url = url;
    }

    public void reloadPortal(){
        setUrl(portal_url);
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true in every case means the WebView never follows a link itself: a
            // same-host URL is loaded by hand and any other is dropped.
            if (isPortalHost(url)) {
                view.loadUrl(url);
            }
            return true;
        }
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer API levels route through the string overload, so both keep the same host rule.
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }


        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.d(TAG, description);
            // The guard stops a failing error page from redirecting to itself in a loop; the
            // timestamp that setUrl appends still leaves the prefix matching.
            if (!failingUrl.startsWith(load_error_url)) {
                setUrl(load_error_url);
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr)
        {
            // Redirect to deprecated method, so you can use it in all SDK versions;
            // as there, only the page itself failing shows the error page, not a failed image or script
            if (req.isForMainFrame()) {
                onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(),
                        req.getUrl().toString());
            }
        }

    }
    // Only pages of the portal's own host may load in the view that holds the aStb interface
    private boolean isPortalHost(String url){
        // Only hosts are compared, so pages that differ in path, query or scheme still pass when
        // the host matches.
        return Uri.parse(portal_url).getHost().equals(Uri.parse(url).getHost());
    }

    private void setUrl(String url){
        // A seconds timestamp is appended as parameter x: a URL with no query gets ?x=<seconds>,
        // one that already has a query gets &x=<seconds>, so loads in different seconds never
        // share a URL.
        long unixTime = System.currentTimeMillis() / 1000L;
        if (url.contains("?")) {
            url += "&x=" + unixTime;
        } else {
            url += "?x=" + unixTime;
        }
        loadUrl(url);
    }

    @SuppressLint("JavascriptInterface")
    public void addJsInterface(Object JavaScriptInterface){
        addJavascriptInterface(JavaScriptInterface, "aStb");
    }

    /**
     * Builds a JavaScript call and runs it through a javascript: URL. Strings go between single
     * quotes as they are, other values as their string form, with commas between; callJS("f", 19,
     * "KEYCODE_X") loads javascript:f(19,'KEYCODE_X');.
     */
    public void callJS(String method, Object... params){

        StringBuilder cmdBuilder = new StringBuilder();
        cmdBuilder.append(method);
        cmdBuilder.append("(");
        for(int i = 0; i < params.length; i++) {
            Object param = params[i];
            if (param instanceof String) {
                cmdBuilder.append("'");
                cmdBuilder.append(param);
                cmdBuilder.append("'");
            } else {
                cmdBuilder.append(param);
            }
            if(i < (params.length-1)){
                cmdBuilder.append(",");
            }
        }
        cmdBuilder.append(");");
        this.loadUrl("javascript:" + cmdBuilder);
    }

    public void sendPlayerState(final String state){
        // Posting lets callers on any thread report a state, while loadUrl inside callJS runs on
        // the handler's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                callJS("aStb.onPlayerStateChange", state);
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {

        int code = keyEvent.getKeyCode();
        int action = keyEvent.getAction();
        // Volume and mute keys bypass the page and get the default handling.
        if(code != KeyEvent.KEYCODE_VOLUME_UP
                && code != KeyEvent.KEYCODE_VOLUME_DOWN
                && code != KeyEvent.KEYCODE_MUTE
                && code != KeyEvent.KEYCODE_VOLUME_MUTE
        ) {
            // A key-down is recorded and forwarded, and key repeats forward again. A key-up goes
            // on only when its code differs from the last key-down, and any other action returns
            // false without default handling, so pressing and releasing one key reaches the page
            // once, on the down.
            if(action == KeyEvent.ACTION_DOWN){
                lastKeyCode = code;
            }else if(action != KeyEvent.ACTION_UP || code == lastKeyCode){
                // only a key-up without a matching key-down is passed on
                return false;
            }
            // keyCodeToString gives the constant name, such as KEYCODE_DPAD_UP, which is sent with
            // the numeric code.
            String keyName = KeyEvent.keyCodeToString(code);
            callJS("aStb.dispatchKeyEvent", code, keyName);
            return true;
        }
        return super.dispatchKeyEvent(keyEvent);
    }

}
