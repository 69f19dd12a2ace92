/*
 * Native half of org.freedesktop.gstreamer.VideoProxy: opens a URI with GStreamer and, while the stream is
 * open, serves its bytes over HTTP at 127.0.0.1:45566 for the video view to play.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>
#include <gst/gst.h>
#include <gio/gio.h>

#define PROXY_PORT 45566
#define HTTP_HEADER "HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\nConnection: close\r\n\r\n"

typedef struct {
  jobject app;                  /* the VideoProxy, a global reference */
  GMutex lock;                  /* guards the stream's fields below */
  GMainContext *context;        /* the proxy's own main context, run by its own thread */
  GMainLoop *main_loop;
  gchar *uri;
  GstElement *pipeline;
  GstElement *sink;
  GSocket *listener;
  GSource *bus_source;
  GSource *accept_source;
} CustomData;

static JavaVM *java_vm;
static jfieldID custom_data_field_id;
static jmethodID set_message_method_id;
static jmethodID on_gstreamer_initialized_method_id;
static jmethodID on_state_changed_method_id;
static jmethodID on_error_method_id;

static CustomData *
get_custom_data (JNIEnv * env, jobject thiz)
{
  return (CustomData *) (intptr_t) (*env)->GetLongField (env, thiz, custom_data_field_id);
}

/* The calling thread's JNIEnv; the proxy's thread is attached on its first call */
static JNIEnv *
get_jni_env (void)
{
  JNIEnv *env;

  if ((*java_vm)->GetEnv (java_vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK)
    (*java_vm)->AttachCurrentThreadAsDaemon (java_vm, (void **) &env, NULL);
  return env;
}

static void
check_exception (JNIEnv * env)
{
  if ((*env)->ExceptionCheck (env)) {
    (*env)->ExceptionDescribe (env);
    (*env)->ExceptionClear (env);
  }
}

static void
call_with_string (CustomData * data, jmethodID method, const gchar * text)
{
  JNIEnv *env = get_jni_env ();
  jstring jtext = (*env)->NewStringUTF (env, text);

  (*env)->CallVoidMethod (env, data->app, method, jtext);
  check_exception (env);
  (*env)->DeleteLocalRef (env, jtext);
}

static void
report_error (CustomData * data, gint code, const gchar * message)
{
  JNIEnv *env = get_jni_env ();
  jstring jmessage;

  call_with_string (data, set_message_method_id, message);
  jmessage = (*env)->NewStringUTF (env, message);
  (*env)->CallVoidMethod (env, data->app, on_error_method_id, code, jmessage);
  check_exception (env);
  (*env)->DeleteLocalRef (env, jmessage);
}

/* A source that nativeStop destroyed while its callback waited for the lock is not run */
static gboolean
lock_current_source (CustomData * data)
{
  g_mutex_lock (&data->lock);
  if (g_source_is_destroyed (g_main_current_source ())) {
    g_mutex_unlock (&data->lock);
    return FALSE;
  }
  return TRUE;
}

/* Closes the open stream, if any, and frees the port; the lock is held */
static void
close_stream (CustomData * data)
{
  if (data->pipeline == NULL)
    return;
  g_source_destroy (data->bus_source);
  g_source_unref (data->bus_source);
  g_source_destroy (data->accept_source);
  g_source_unref (data->accept_source);
  g_socket_close (data->listener, NULL);
  g_object_unref (data->listener);
  gst_element_set_state (data->pipeline, GST_STATE_NULL);
  gst_object_unref (data->pipeline);
  data->pipeline = NULL;
  data->sink = NULL;
}

static gboolean
bus_cb (GstBus * bus, GstMessage * msg, gpointer user_data)
{
  CustomData *data = user_data;
  GError *err;
  gchar *debug, *text;
  GstState new_state;

  if (!lock_current_source (data))
    return G_SOURCE_REMOVE;
  switch (GST_MESSAGE_TYPE (msg)) {
    case GST_MESSAGE_STATE_CHANGED:
      if (GST_MESSAGE_SRC (msg) == GST_OBJECT (data->pipeline)) {
        gst_message_parse_state_changed (msg, NULL, &new_state, NULL);
        call_with_string (data, on_state_changed_method_id, gst_element_state_get_name (new_state));
      }
      break;
    case GST_MESSAGE_ERROR:
      gst_message_parse_error (msg, &err, &debug);
      text = g_strdup_printf ("Error received from element %s: %s", GST_OBJECT_NAME (msg->src), err->message);
      report_error (data, err->code, text);
      g_free (text);
      g_free (debug);
      g_error_free (err);
      close_stream (data);
      g_mutex_unlock (&data->lock);
      return G_SOURCE_REMOVE;
    default:
      break;
  }
  g_mutex_unlock (&data->lock);
  return G_SOURCE_CONTINUE;
}

/* Each client that connects gets the HTTP header, then the stream's bytes from the sink */
static gboolean
accept_cb (GSocket * listener, GIOCondition condition, gpointer user_data)
{
  CustomData *data = user_data;
  GSocket *client = g_socket_accept (listener, NULL, NULL);

  if (client == NULL)
    return G_SOURCE_CONTINUE;
  if (g_socket_send (client, HTTP_HEADER, strlen (HTTP_HEADER), NULL, NULL) > 0 && lock_current_source (data)) {
    g_signal_emit_by_name (data->sink, "add", client);
    g_mutex_unlock (&data->lock);
  }
  g_object_unref (client);
  return G_SOURCE_CONTINUE;
}

static gboolean
initialized_cb (gpointer user_data)
{
  CustomData *data = user_data;
  JNIEnv *env = get_jni_env ();

  (*env)->CallVoidMethod (env, data->app, on_gstreamer_initialized_method_id);
  check_exception (env);
  return G_SOURCE_REMOVE;
}

static GSource *
attach_source (GSource * source, GSourceFunc func, CustomData * data)
{
  g_source_set_callback (source, func, data, NULL);
  g_source_attach (source, data->context);
  return source;
}

static gpointer
app_function (gpointer user_data)
{
  CustomData *data = user_data;

  g_source_unref (attach_source (g_idle_source_new (), initialized_cb, data));
  g_main_loop_run (data->main_loop);
  return NULL;
}

static GSocket *
listen_on_proxy_port (GError ** err)
{
  GSocket *socket = g_socket_new (G_SOCKET_FAMILY_IPV4, G_SOCKET_TYPE_STREAM, G_SOCKET_PROTOCOL_TCP, err);
  GInetAddress *loopback = g_inet_address_new_loopback (G_SOCKET_FAMILY_IPV4);
  GSocketAddress *address = g_inet_socket_address_new (loopback, PROXY_PORT);
  gboolean ok = socket != NULL && g_socket_bind (socket, address, TRUE, err) && g_socket_listen (socket, err);

  g_object_unref (address);
  g_object_unref (loopback);
  if (!ok && socket != NULL) {
    g_object_unref (socket);
    socket = NULL;
  }
  return socket;
}

JNIEXPORT jboolean JNICALL
Java_org_freedesktop_gstreamer_VideoProxy_nativeClassInit (JNIEnv * env, jclass klass)
{
  (*env)->GetJavaVM (env, &java_vm);
  custom_data_field_id = (*env)->GetFieldID (env, klass, "native_custom_data", "J");
  set_message_method_id = (*env)->GetMethodID (env, klass, "setMessage", "(Ljava/lang/String;)V");
  on_gstreamer_initialized_method_id = (*env)->GetMethodID (env, klass, "onGStreamerInitialized", "()V");
  on_state_changed_method_id = (*env)->GetMethodID (env, klass, "onStateChanged", "(Ljava/lang/String;)V");
  on_error_method_id = (*env)->GetMethodID (env, klass, "onError", "(ILjava/lang/String;)V");
  return custom_data_field_id && set_message_method_id && on_gstreamer_initialized_method_id
      && on_state_changed_method_id && on_error_method_id;
}

JNIEXPORT void JNICALL
Java_org_freedesktop_gstreamer_VideoProxy_nativeInit (JNIEnv * env, jobject thiz)
{
  CustomData *data = g_new0 (CustomData, 1);

  data->app = (*env)->NewGlobalRef (env, thiz);
  g_mutex_init (&data->lock);
  data->context = g_main_context_new ();
  data->main_loop = g_main_loop_new (data->context, FALSE);
  (*env)->SetLongField (env, thiz, custom_data_field_id, (jlong) (intptr_t) data);
  g_thread_unref (g_thread_new ("gstplayer", app_function, data));
}

JNIEXPORT void JNICALL
Java_org_freedesktop_gstreamer_VideoProxy_nativeSetUri (JNIEnv * env, jobject thiz, jstring uri)
{
  CustomData *data = get_custom_data (env, thiz);
  const gchar *chars = (*env)->GetStringUTFChars (env, uri, NULL);

  g_mutex_lock (&data->lock);
  g_free (data->uri);
  data->uri = g_strdup (chars);
  g_mutex_unlock (&data->lock);
  (*env)->ReleaseStringUTFChars (env, uri, chars);
}

JNIEXPORT void JNICALL
Java_org_freedesktop_gstreamer_VideoProxy_nativePlay (JNIEnv * env, jobject thiz)
{
  CustomData *data = get_custom_data (env, thiz);
  GError *err = NULL;
  GstElement *source;
  GstBus *bus;

  g_mutex_lock (&data->lock);
  close_stream (data);
  source = gst_element_make_from_uri (GST_URI_SRC, data->uri, NULL, &err);
  if (source == NULL || (data->listener = listen_on_proxy_port (&err)) == NULL) {
    if (source != NULL)
      gst_object_unref (source);
    report_error (data, err->code, err->message);
    g_error_free (err);
    g_mutex_unlock (&data->lock);
    return;
  }
  data->pipeline = gst_pipeline_new ("proxy");
  data->sink = gst_element_factory_make ("multisocketsink", NULL);
  g_object_set (data->sink, "sync", FALSE, NULL);
  gst_bin_add_many (GST_BIN (data->pipeline), source, data->sink, NULL);
  gst_element_link (source, data->sink);

  bus = gst_element_get_bus (data->pipeline);
  data->bus_source = attach_source (gst_bus_create_watch (bus), (GSourceFunc) bus_cb, data);
  gst_object_unref (bus);
  data->accept_source = attach_source (g_socket_create_source (data->listener, G_IO_IN, NULL),
      (GSourceFunc) accept_cb, data);
  gst_element_set_state (data->pipeline, GST_STATE_PLAYING);
  g_mutex_unlock (&data->lock);
}

JNIEXPORT void JNICALL
Java_org_freedesktop_gstreamer_VideoProxy_nativeStop (JNIEnv * env, jobject thiz)
{
  CustomData *data = get_custom_data (env, thiz);

  g_mutex_lock (&data->lock);
  close_stream (data);
  g_mutex_unlock (&data->lock);
}
