/*
 * Drives a native GStreamer player through JNI and turns its callbacks into two listener events.
 * Loading the class loads both libraries and runs nativeClassInit, and the constructor initializes
 * GStreamer and then the native instance. OpenUri records the URI and raises the opening flag, and
 * the private callbacks onStateChanged and onError check that flag before firing the open listener
 * on PLAYING or the open-error listener on an error.
 */
package org.freedesktop.gstreamer;

import android.content.Context;
import android.util.Log;

public class VideoProxy {

    public String TAG = "GstVideoProxy";
    private String src_uri;
    private String last_status = "";
    private Boolean openning = false;

    static {
        // Both libraries load before nativeClassInit, because a native method can only run once a
        // loaded library provides it.
        System.loadLibrary("gstreamer_android");
        System.loadLibrary("gstplayer");
        nativeClassInit();
    }

    public VideoProxy(Context context){
        try {
            GStreamer.init(context);
        } catch (Exception e) {
            // If GStreamer.init throws, nativeInit is skipped and no native instance is set up.
            Log.e(TAG, "VideoProxy: ", e);
            return;
        }
        nativeInit();
    }

    private long native_custom_data;

    private void setMessage(final String message) {
        Log.d(TAG, "setMessage: " + message);
    }

    public interface OnOpenListener{
        void onOpen();
    }
    public OnOpenListener onOpenListener;
    public void setOnOpenListener(OnOpenListener listener) {
        onOpenListener = listener;
    }

    private void  onStateChanged(String status){
        Log.d(TAG, "onStateChanged:" + status);

        last_status = status;
        // The flag is not cleared here, so while it stays set every later PLAYING report calls
        // onOpen again.
        if(openning && status.equals("PLAYING")){
            if(onOpenListener != null){
                onOpenListener.onOpen();
            }
        }
    }

    public interface OnOpenErrorListener{
        void onOpenError();
    }
    public OnOpenErrorListener onOpenErrorListener;
    public void setOnOpenErrorListener(OnOpenErrorListener listener) {
        onOpenErrorListener = listener;
    }
    private void  onError(int code, String message){
        Log.e(TAG, "onError: " + message + " code: " + code);
        // Errors outside an open are only logged, and clearing the flag lets one error per OpenUri
        // reach the listener.
        if(openning){
            openning = false;
            if(onOpenErrorListener != null) {
                onOpenErrorListener.onOpenError();
            }
        }
    }
    private void onGStreamerInitialized () {
        Log.i (TAG, "Gst initialized. Restoring state, playing");
    }

    public void OpenUri(String src_uri){
        this.src_uri = src_uri;
        openning = true;
        // Stopping before setting the URI lets a new OpenUri replace a stream that is still
        // playing.
        nativeStop();
        nativeSetUri(src_uri);
        nativePlay();
    }

    public void Stop(){
        nativeStop();
    }

    // Opens the last URI again, after Stop
    public void Continue(){
        // Before any OpenUri, src_uri is null and that null goes to nativeSetUri.
        OpenUri(src_uri);
    }

    private native void nativeInit();
    private native void nativeFinalize();
    private native void nativePlay();
    private native void nativePause();
    private native void nativeStop();
    private native void nativeSetUri(String uri);
    private static native boolean nativeClassInit();

}
