/*
 * Stand-in for the class that the GStreamer Android SDK generates (the SDK is served by no registry):
 * init(Context) starts GStreamer through the native library gstreamer_android (stubs/gstreamer_android.c),
 * which hands on to the machine's GStreamer.
 */
package org.freedesktop.gstreamer;

import android.content.Context;

public class GStreamer {

    private static native void nativeInit(Context context) throws Exception;

    public static void init(Context context) throws Exception {
        nativeInit(context);
    }
}
