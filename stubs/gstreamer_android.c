/*
 * Stand-in for libgstreamer_android.so of the GStreamer Android SDK (served by no registry):
 * GStreamer.nativeInit initialises the machine's own GStreamer, whose plugins are installed system-wide.
 */
#include <jni.h>
#include <gst/gst.h>

JNIEXPORT void JNICALL
Java_org_freedesktop_gstreamer_GStreamer_nativeInit (JNIEnv *env, jclass klass, jobject context)
{
  GError *error = NULL;

  if (!gst_init_check (NULL, NULL, &error)) {
    (*env)->ThrowNew (env, (*env)->FindClass (env, "java/lang/Exception"),
        error ? error->message : "GStreamer initialization failed");
    g_clear_error (&error);
  }
}
