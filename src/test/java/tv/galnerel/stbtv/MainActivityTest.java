/*
 * Robolectric tests that drive MainActivity the way the portal page and the remote would, then
 * check what reached each side. setUp builds a fresh activity per test and picks out the Browser
 * view, the Player view and the object registered under the JavaScript name "aStb". Each test
 * calls that object, the WebView client or the player's listeners. It then checks the last URL
 * loaded into the browser (the javascript: calls that carry player states and keys to the portal)
 * and the shadow video view's state. Work posted to the main looper only shows after lastUrl has
 * run the looper.
 */
package tv.galnerel.stbtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Only the string matters: tests compare it with the path the shadow video view records.
     */
    private static final String VIDEO = "http://127.0.0.1/video.ts";

    /**
     * Kept so a test can drive the activity through pause and stop.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Browser browser;
    private Player player;
    /**
     * Tests call this object's methods directly, as the portal's scripts would.
     */
    private MainActivity.JsInterface aStb;

    @Before
    public void setUp() {
        // setup() carries the activity through creation and resume, so the views exist and the
        // first portal load has been asked for.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        browser = activity.findViewById(R.id.webView1);
        player = activity.findViewById(R.id.videoView1);
        // Null if nothing is registered as "aStb", which the first test checks.
        aStb = (MainActivity.JsInterface) shadowOf(browser).getJavascriptInterface("aStb");
    }

    /** What the portal was sent last, once the main looper has run what was posted. */
    private String lastUrl() {
        // Loads posted from listeners or other threads appear only after the main looper has run
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(browser).getLastLoadedUrl();
    }

    private static String state(String state) {
        // For example, state("stop") gives "javascript:aStb.onPlayerStateChange('stop');".
        return "javascript:aStb.onPlayerStateChange('" + state + "');";
    }

    /** Runs the main looper until the proxy's thread has made the portal hear the state. */
    private void waitForState(String state) throws InterruptedException {
        // The proxy reports from its own thread, so this polls every 20 ms for up to 10 s. The
        // final assert then names the mismatch if the state never arrived.
        long deadline = System.currentTimeMillis() + 10000;
        while (!state(state).equals(lastUrl()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(state(state), lastUrl());
    }

    /**
     * Minimal request in which only the URL and the main-frame flag vary; headers come back null.
     */
    private static WebResourceRequest request(final String url, final boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void startShowsThePortalWithTheAStbInterface() {
        assertTrue(browser.isShown());
        assertTrue(player.isShown());
        assertTrue(browser.getSettings().getJavaScriptEnabled());
        assertTrue(browser.getSettings().getDomStorageEnabled());
        assertTrue(browser.getSettings().getDatabaseEnabled());
        assertNotNull(aStb);
        assertTrue(lastUrl().matches(Pattern.quote(activity.getString(R.string.portal_url)) + "\\?x=\\d+"));

        browser.setPortalUrl("http://127.0.0.1:8080/portal/?mac=1");
        browser.reloadPortal();
        // When the URL already has a query, the digits are joined with "&x=" instead.
        assertTrue(lastUrl().matches(Pattern.quote("http://127.0.0.1:8080/portal/?mac=1") + "&x=\\d+"));
    }

    @Test
    public void loadErrorsShowTheErrorPageAndLinksStayInTheBrowser() {
        WebViewClient client = shadowOf(browser).getWebViewClient();
        String errorPage = Pattern.quote(activity.getString(R.string.load_error_url)) + "\\?x=\\d+";

        // The older four-argument callback, failing on the portal URL, brings up the error page.
        client.onReceivedError(browser, -2, "host lookup", "http://127.0.0.1:8080/portal/");
        assertTrue(lastUrl().matches(errorPage));
        String shownErrorPage = lastUrl();
        // about:blank marks the browser, so an assert can tell whether anything loaded afterwards.
        browser.loadUrl("about:blank");
        // An error reported for the error page's own URL leaves the browser where it is.
        client.onReceivedError(browser, -1, "unknown", shownErrorPage);
        assertEquals("about:blank", lastUrl());
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "host lookup"; }
        };
        // Errors on non-main-frame requests, such as an image, are ignored; only main-frame errors
        // show the error page.
        client.onReceivedError(browser, request("http://127.0.0.1:8080/portal/logo.png", false), error);
        assertEquals("about:blank", lastUrl());
        client.onReceivedError(browser, request("http://127.0.0.1:8080/portal/", true), error);
        assertTrue(lastUrl().matches(errorPage));

        // Both overloads claim the link (true) and load it in the browser itself.
        assertTrue(client.shouldOverrideUrlLoading(browser, "http://127.0.0.1:8080/portal/a.html"));
        assertEquals("http://127.0.0.1:8080/portal/a.html", lastUrl());
        assertTrue(client.shouldOverrideUrlLoading(browser, request("http://127.0.0.1:8080/portal/b.html", true)));
        assertEquals("http://127.0.0.1:8080/portal/b.html", lastUrl());
        // A link to another host is still claimed but not loaded, so b.html stays the last URL.
        assertTrue(client.shouldOverrideUrlLoading(browser, "http://example.com/"));
        assertTrue(client.shouldOverrideUrlLoading(browser, request("http://example.com/", true)));
        assertEquals("http://127.0.0.1:8080/portal/b.html", lastUrl());
    }

    @Test
    public void remoteKeysReachThePortalOnce() {
        // Key code 23 is DPAD_CENTER; the portal gets the code and Android's name for it.
        String center = "javascript:aStb.dispatchKeyEvent(23,'" + KeyEvent.keyCodeToString(23) + "');";
        browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals(center, lastUrl());

        browser.loadUrl("about:blank");
        // The up event following a forwarded down is dropped, so one press reaches the portal
        // once.
        browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals("about:blank", lastUrl());

        // An up event with no down before it is still forwarded.
        browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals("javascript:aStb.dispatchKeyEvent(21,'" + KeyEvent.keyCodeToString(21) + "');", lastUrl());

        browser.loadUrl("about:blank");
        // Volume keys never reach the portal.
        browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals("about:blank", lastUrl());
    }

    @Test
    public void playReportsEachStageOfPlayback() {
        aStb.Play(VIDEO);
        assertEquals(state("opening"), lastUrl());
        assertEquals(VIDEO, shadowOf(player).getVideoPath());

        // Player itself takes the info callback; rendering start reports "play", completion "stop"
        // and an error "error".
        player.onInfo(null, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        assertEquals(state("play"), lastUrl());
        shadowOf(player).getOnCompletionListener().onCompletion(null);
        assertEquals(state("stop"), lastUrl());
        shadowOf(player).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(state("error"), lastUrl());
    }

    @Test
    public void controlsReachTheVideoViewAndThePortal() {
        aStb.Play(VIDEO);
        aStb.Pause();
        assertEquals(state("pause"), lastUrl());
        assertEquals(ShadowVideoView.PAUSE, shadowOf(player).getCurrentVideoState());
        aStb.Continue();
        assertEquals(state("continue"), lastUrl());
        assertEquals(ShadowVideoView.START, shadowOf(player).getCurrentVideoState());
        aStb.Seek(1500);
        // Called only to run the looper, so the posted seek has happened. Its position is then
        // read from the shadow's private field.
        lastUrl();
        assertEquals(1500, (int) ReflectionHelpers.getField(shadowOf(player), "currentPosition"));
        aStb.Stop();
        assertEquals(state("stop"), lastUrl());
        assertEquals(ShadowVideoView.STOP, shadowOf(player).getCurrentVideoState());
    }

    @Test
    public void durationAndPositionFollowThePreparedPlayer() {
        // A one-element array lets the anonymous player return a value the test changes later.
        final int[] position = {1234};
        MediaPlayer mediaPlayer = new MediaPlayer() {
            public int getDuration() { return 60000; }
            public int getCurrentPosition() { return position[0]; }
        };
        aStb.Play(VIDEO);
        lastUrl();
        // Duration is read from the prepared player handed to the listener, giving 60000.
        shadowOf(player).getOnPreparedListener().onPrepared(mediaPlayer);
        assertEquals(60000f, aStb.getDuration(), 0f);

        // The reported position follows the player only as looper time passes: 1234 after 2000 ms,
        // then 1734 within a further 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(1234f, aStb.getCurrentPosition(), 0f);
        position[0] = 1734;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1734f, aStb.getCurrentPosition(), 0f);
    }

    @Test
    public void stbInfoHoldsTheBoxAndTheAppVersion() throws Exception {
        // The JSON carries the app's version code and name and the device model.
        JSONObject info = new JSONObject(aStb.stbInfoJson());
        assertEquals(BuildConfig.VERSION_CODE, info.getInt("version_code"));
        assertEquals(BuildConfig.VERSION_NAME, info.getString("version_name"));
        assertEquals(Build.MODEL, info.getString("model"));
    }

    @Test
    public void playSyncServesTheStreamThroughTheProxy() throws Exception {
        byte[] payload = "MPEG-TS datagram".getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        long deadline = System.currentTimeMillis() + 10000;
        try (DatagramSocket udp = new DatagramSocket()) {
            int port;
            // Binding port 0 yields a free loopback port. It is closed again so PlaySync can
            // listen on it.
            try (DatagramSocket free = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
                port = free.getLocalPort();
            }
            DatagramPacket datagram = new DatagramPacket(payload, payload.length, InetAddress.getLoopbackAddress(), port);
            aStb.PlaySync("udp://127.0.0.1:" + port);
            // Keeps the looper running and datagrams flowing until the player has a URI or the 10
            // s deadline passes.
            while (shadowOf(player).getVideoURIString() == null && System.currentTimeMillis() < deadline) {
                lastUrl();
                udp.send(datagram);
                Thread.sleep(20);
            }
            // The proxy serves HTTP on the fixed local port 45566.
            assertEquals("http://127.0.0.1:45566", shadowOf(player).getVideoURIString());

            try (Socket http = new Socket("127.0.0.1", 45566)) {
                http.getOutputStream().write("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                InputStream in = http.getInputStream();
                // Reads only what is available, so the loop never blocks while it waits for the
                // payload text.
                while (!received.toString("US-ASCII").contains("MPEG-TS") && System.currentTimeMillis() < deadline) {
                    udp.send(datagram);
                    Thread.sleep(20);
                    received.write(in.readNBytes(in.available()));
                }
            }
            // After pause and continue, a new connection still gets a status line; 15 bytes is the
            // length of "HTTP/1.0 200 OK".
            aStb.Pause();
            aStb.Continue();
            assertEquals(state("continue"), lastUrl());
            try (Socket again = new Socket("127.0.0.1", 45566)) {
                assertEquals("HTTP/1.0 200 OK", new String(again.getInputStream().readNBytes(15), StandardCharsets.US_ASCII));
            }
        } finally {
            // Stop runs even when an assert fails and must still report "stop".
            aStb.Stop();
            assertEquals(state("stop"), lastUrl());
        }
        String response = received.toString("US-ASCII");
        // Expected shape: HTTP/1.0 status line, headers, a blank line, then the datagram bytes
        // unchanged.
        assertTrue(response, response.startsWith("HTTP/1.0 200 OK\r\n"));
        assertTrue(response, response.contains("\r\n\r\nMPEG-TS datagram"));
    }

    @Test
    public void playSyncReportsSourcesThatCantBeOpened() throws Exception {
        // Both an unknown scheme and a missing file must end in "error", reported from the proxy's
        // thread.
        aStb.PlaySync("nosuchscheme://127.0.0.1/stream");
        waitForState("error");
        // Resetting the browser keeps the second wait from passing on the first error.
        browser.loadUrl("about:blank");
        aStb.PlaySync("file:///nonexistent/stream.ts");
        waitForState("error");
    }

    @Test
    public void leavingTheAppStopsPlaybackAndFinishes() {
        aStb.Play(VIDEO);
        lastUrl();
        // Pausing then stopping the activity stops playback, reports "stop" and finishes the
        // activity.
        controller.pause().stop();
        assertEquals(state("stop"), lastUrl());
        assertEquals(ShadowVideoView.STOP, shadowOf(player).getCurrentVideoState());
        assertTrue(activity.isFinishing());
    }
}
