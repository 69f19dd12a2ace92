/*
 * Plays video either directly or through the native VideoProxy, and reports each step to one
 * listener as a state string: opening, play, pause, continue, stop or error. In direct mode, Play
 * hands the path to the view, onPrepared caches the MediaPlayer and duration and starts playback,
 * and a handler loop copies the current position into a field that getCurrentPosition returns. In
 * proxy mode, Play gives the source to VideoProxy. Its open event makes the view play a local HTTP
 * address, and its open error reports error.
 */
package tv.galnerel.stbtv;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.VideoView;

import org.freedesktop.gstreamer.VideoProxy;

public class Player extends VideoView implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {

    private VideoProxy vProxy;
    private String TAG = "VideoView";
    /**
     * Set by the last Play call; Stop, Pause and Continue touch the proxy only when it is true.
     */
    private Boolean use_proxy = false;
    /**
     * Address the view plays in proxy mode once the proxy reports the stream open.
     */
    private String proxy_out_uri = "http://127.0.0.1:45566";
    private OnStateChangeListener onStateChangeListener;
    private Handler handler;
    private MediaPlayer mp_instance;
    /**
     * Milliseconds from the last onPrepared, 0 before any; a value of 0 or less turns position
     * polling off.
     */
    private Integer duration = 0;
    private Integer position = 0;

    public Player(Context ctx, AttributeSet attrs)
    {
        super(ctx, attrs);

        setMediaController(null);
        handler = new Handler();
        // The poller first runs after 2 seconds and then reschedules itself every 500 ms until the
        // view is detached.
        handler.postDelayed(updatePosition, 2000);
        vProxy = new VideoProxy(ctx);
        vProxy.setOnOpenListener(new VideoProxy.OnOpenListener() {
            @Override
            public void onOpen() {
                if(use_proxy) {
                    // setVideoURI is posted so it runs on the thread that built the Player.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Uri uri = Uri.parse(proxy_out_uri);
                            setVideoURI(uri);
                        }
                    });
                }
            }
        });
        vProxy.setOnOpenErrorListener(new VideoProxy.OnOpenErrorListener() {
            @Override
            public void onOpenError() {
                if(use_proxy) {
                    onStateChangeListener.onStateChange("error");
                }
            }
        });
        this.setOnPreparedListener(this);
        this.setOnCompletionListener(this);
        setOnErrorListener(this);
        setOnInfoListener(this);
    }


    private Runnable updatePosition = new Runnable() {
        public void run() {
            if(use_proxy){ // for proxy...
            }else{
                // duration is only positive after onPrepared has stored mp_instance, so the poll
                // never reads a null player; if the player has been released it throws, and
                // position keeps its last value.
                if ( duration > 0){
                    try{
                        position = mp_instance.getCurrentPosition();
                    }catch(Exception e){
                        // mp released
                    }
                }
            }
            handler.postDelayed(updatePosition, 500);
        }
    };


    @Override
    public void onPrepared(MediaPlayer mp) {

        // The MediaPlayer is cached so the poller can read its position outside this callback.
        mp_instance = mp;
        duration = mp.getDuration();
        // Playback starts as soon as the source is prepared, with no separate play step.
        start();
        mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mPlayer, int percent) {
            }
        });
    }

    @Override
    public void onCompletion(MediaPlayer mp){
        Log.d(TAG, "onCompletion");
        onStateChangeListener.onStateChange("stop");
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra){
        Log.d(TAG, "onError");
        onStateChangeListener.onStateChange("error");
        if(use_proxy){   // for proxy...

        }
        // Returning true marks the error as handled, so MediaPlayer does not follow it with
        // onCompletion and a second state report.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        switch(what) {
            case MediaPlayer.MEDIA_INFO_UNKNOWN:
                Log.d(TAG, "onInfo > MEDIA_INFO_UNKNOWN");
                break;
            // Only the first rendered frame reports play; buffering and the other info codes are
            // just logged.
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                // Playback started
                onStateChangeListener.onStateChange("play");
                Log.d(TAG, "onInfo > MEDIA_INFO_VIDEO_RENDERING_START");
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                Log.d(TAG, "onInfo > MEDIA_INFO_BUFFERING_START");
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                Log.d(TAG, "onInfo > MEDIA_INFO_BUFFERING_END");
                break;
            case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                Log.d(TAG, "onInfo > MEDIA_INFO_BAD_INTERLEAVING");
                break;
            case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                Log.d(TAG, "onInfo > MEDIA_INFO_NOT_SEEKABLE");
                break;
            case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                Log.d(TAG, "onInfo > MEDIA_INFO_METADATA_UPDATE");
                break;
            case MediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE:
                Log.d(TAG, "onInfo > MEDIA_INFO_UNSUPPORTED_SUBTITLE");
                break;
            case MediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT:
                Log.d(TAG, "onInfo > MEDIA_INFO_SUBTITLE_TIMED_OUT");
                break;
            case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                Log.d(TAG, "onInfo > MEDIA_INFO_VIDEO_TRACK_LAGGING");
                break;
            default:
                Log.d(TAG, "onInfo: " + what);
        }
        return false;
    }

    public void Play(String uri){
        this.Play(uri, false);
    }
    /**
     * Reports opening first, then stops both the proxy and the view whatever the previous mode
     * was, so neither path keeps playing an old source.
     */
    public void Play(String uri, Boolean _use_proxy){
        onStateChangeListener.onStateChange("opening");

        use_proxy = _use_proxy;
        vProxy.Stop();
        stopPlayback();
        if(!use_proxy) {
            setVideoPath(uri);
        }else{
            vProxy.OpenUri(uri);
        }
    }

    public void Stop(){
        // A stop is reported even when nothing was playing.
        if(use_proxy) {
        vProxy.Stop();
        }
        stopPlayback();
        onStateChangeListener.onStateChange("stop");
    }

    public void Seek(int seek){
        seekTo(seek);
    }
    public void Pause(){
        // In proxy mode, pausing stops the proxy outright. Continue then reopens the last URI
        // through VideoProxy.OpenUri, so the stream restarts instead of resuming.
        if(use_proxy) {
            vProxy.Stop();
        }
        pause();
        onStateChangeListener.onStateChange("pause");
    }
    public void Continue(){
        if(use_proxy) {
            vProxy.Continue();
        }
        start();
        onStateChangeListener.onStateChange("continue");
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacks(updatePosition);
    }

    /**
     * Returns the poller's cached position in milliseconds rather than asking the MediaPlayer; in
     * proxy mode the poller leaves it unchanged.
     */
    public int getCurrentPosition(){
        return position;
    }

    public int getDuration(){

        // Keeps the value of the last prepared stream until the next onPrepared, since Play does
        // not reset it.
        return duration;
    }

    public interface OnStateChangeListener{
        void onStateChange(String state);
    }
    /**
     * Play, Stop, Pause, Continue and the MediaPlayer callbacks all call this listener without a
     * null check, so it must be set before any of them runs.
     */
    public void setOnStateChangeListener(OnStateChangeListener listener) {
        onStateChangeListener = listener;
    }
}
