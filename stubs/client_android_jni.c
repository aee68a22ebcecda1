/*
 * Stand-in for the native core libclient_android-jni, which is not part of this repository.
 * It implements every native that PhoneAndroidService declares and appends one line per call,
 * the native's name and its arguments (a byte[] as its length), to core_events.txt in the files
 * directory of the Context given to setThis (to stderr before that). It starts no web server and
 * calls nothing back. prepareCameraImage does the core's real frame work: NV21 in, I420 or NV12
 * out at the encoder's frame size.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>

#define COLOR_FormatYUV420Planar 19

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char events_path[4096];

static void put_text(FILE *f, const char *s)
{
    for (; *s; s++) {
        if (*s == '\n')
            fputs("\\n", f);
        else if (*s != '\r')
            fputc(*s, f);
    }
}

static void put_jstring(JNIEnv *env, FILE *f, jstring s)
{
    if (s == NULL) {
        fputs("null", f);
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    put_text(f, chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

static void put_object(JNIEnv *env, FILE *f, jobject o)
{
    if (o == NULL) {
        fputs("null", f);
        return;
    }
    jclass bytes = (*env)->FindClass(env, "[B");
    if ((*env)->IsInstanceOf(env, o, bytes)) {
        fprintf(f, "%d", (int)(*env)->GetArrayLength(env, (jarray)o));
        return;
    }
    jclass object = (*env)->FindClass(env, "java/lang/Object");
    jmethodID to_string = (*env)->GetMethodID(env, object, "toString", "()Ljava/lang/String;");
    jstring s = (jstring)(*env)->CallObjectMethod(env, o, to_string);
    put_jstring(env, f, s);
    (*env)->DeleteLocalRef(env, s);
}

static FILE *open_events(void)
{
    pthread_mutex_lock(&lock);
    FILE *f = events_path[0] ? fopen(events_path, "a") : NULL;
    return f ? f : stderr;
}

static void close_events(FILE *f)
{
    fputc('\n', f);
    if (f != stderr)
        fclose(f);
    else
        fflush(f);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_pridebex_clientandroid_PhoneAndroidService_setThis(JNIEnv *env, jclass cls,
    jobject instance, jobject context, jbyteArray dynOpenSLES, jobject handler, jobject runnable,
    jstring tunes, jstring tones, jstring exceptionXml)
{
    jclass context_class = (*env)->GetObjectClass(env, context);
    jmethodID get_files_dir = (*env)->GetMethodID(env, context_class, "getFilesDir", "()Ljava/io/File;");
    jobject dir = (*env)->CallObjectMethod(env, context, get_files_dir);
    jclass file_class = (*env)->GetObjectClass(env, dir);
    jmethodID get_path = (*env)->GetMethodID(env, file_class, "getPath", "()Ljava/lang/String;");
    jstring path = (jstring)(*env)->CallObjectMethod(env, dir, get_path);
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    pthread_mutex_lock(&lock);
    snprintf(events_path, sizeof events_path, "%s/core_events.txt", chars);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, path, chars);

    FILE *f = open_events();
    fputs("setThis ", f);
    put_object(env, f, dynOpenSLES);
    fputc(' ', f);
    put_jstring(env, f, tunes);
    fputc(' ', f);
    put_jstring(env, f, tones);
    fputc(' ', f);
    put_jstring(env, f, exceptionXml);
    close_events(f);
}

JNIEXPORT void JNICALL Java_com_pridebex_clientandroid_PhoneAndroidService_enqueueEvent(JNIEnv *env, jclass cls,
    jint cmd, jobjectArray args)
{
    FILE *f = open_events();
    fprintf(f, "enqueueEvent %d", (int)cmd);
    jsize n = args ? (*env)->GetArrayLength(env, args) : 0;
    for (jsize i = 0; i < n; i++) {
        jobject o = (*env)->GetObjectArrayElement(env, args, i);
        fputc(' ', f);
        put_object(env, f, o);
        (*env)->DeleteLocalRef(env, o);
    }
    close_events(f);
}

static void simple_event(const char *name)
{
    FILE *f = open_events();
    fputs(name, f);
    close_events(f);
}

JNIEXPORT void JNICALL Java_com_pridebex_clientandroid_PhoneAndroidService_dequeueAsync(JNIEnv *env, jclass cls)
{
    simple_event("dequeueAsync");
}

JNIEXPORT void JNICALL Java_com_pridebex_clientandroid_PhoneAndroidService_timerExpiry(JNIEnv *env, jclass cls)
{
    simple_event("timerExpiry");
}

JNIEXPORT void JNICALL Java_com_pridebex_clientandroid_PhoneAndroidService_doShutdown(JNIEnv *env, jclass cls)
{
    simple_event("doShutdown");
}

JNIEXPORT jbyteArray JNICALL Java_com_pridebex_clientandroid_PhoneAndroidService_getDynOpenSLES(JNIEnv *env, jclass cls)
{
    simple_event("getDynOpenSLES");
    return NULL;
}

JNIEXPORT void JNICALL Java_com_pridebex_clientandroid_PhoneAndroidService_connectivity(JNIEnv *env, jclass cls,
    jboolean up, jboolean fast)
{
    FILE *f = open_events();
    fprintf(f, "connectivity %s %s", up ? "true" : "false", fast ? "true" : "false");
    close_events(f);
}

JNIEXPORT void JNICALL Java_com_pridebex_clientandroid_PhoneAndroidService_wifiInfoChange(JNIEnv *env, jclass cls,
    jstring ssid, jstring supplicantState, jint rssiLevel, jint ipAddress)
{
    FILE *f = open_events();
    fputs("wifiInfoChange ", f);
    put_jstring(env, f, ssid);
    fputc(' ', f);
    put_jstring(env, f, supplicantState);
    fprintf(f, " %d %d", (int)rssiLevel, (int)ipAddress);
    close_events(f);
}

/* Source pixel of the NV21 frame (w x h) for output pixel (x, y) of the frame turned counter-clockwise
   by rotation, the angle that ActiveCamera.cameraDisplayOrientation gives. */
static void source_xy(int rotation, int w, int h, int x, int y, int *sx, int *sy)
{
    switch (rotation) {
    case 90:  *sx = w - 1 - y; *sy = x;         break;
    case 180: *sx = w - 1 - x; *sy = h - 1 - y; break;
    case 270: *sx = y;         *sy = h - 1 - x; break;
    default:  *sx = x;         *sy = y;         break;
    }
}

JNIEXPORT jint JNICALL Java_com_pridebex_clientandroid_PhoneAndroidService_prepareCameraImage(JNIEnv *env, jclass cls,
    jint width, jint height, jbyteArray data, jbyteArray dst, jint previewImageFormat, jint encoderColorFormat,
    jint rotation, jboolean blankOut)
{
    int rotated = rotation == 90 || rotation == 270;
    /* the encoder frame: rotated by 90 or 270 it is cut to half its height, around the middle */
    int out_w = rotated ? height : width;
    int out_h = rotated ? width / 2 : height;
    int top = rotated ? width / 4 : 0;
    int size = out_w * out_h * 3 / 2;
    jsize dst_len = (*env)->GetArrayLength(env, dst);
    jsize src_len = (*env)->GetArrayLength(env, data);

    FILE *f = open_events();
    fprintf(f, "prepareCameraImage %d %d %d %d %d %d %d %s", (int)width, (int)height, (int)src_len, (int)dst_len,
            (int)previewImageFormat, (int)encoderColorFormat, (int)rotation, blankOut ? "true" : "false");
    close_events(f);
    if (size > dst_len || width * height * 3 / 2 > src_len)
        return 0;

    jbyte *in = (*env)->GetByteArrayElements(env, data, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, dst, NULL);
    unsigned char *y_out = (unsigned char *)out;
    unsigned char *uv_out = y_out + out_w * out_h;
    const unsigned char *y_in = (const unsigned char *)in;
    const unsigned char *vu_in = y_in + width * height;
    int planar = encoderColorFormat == COLOR_FormatYUV420Planar;
    int cw = out_w / 2, ch = out_h / 2;

    for (int y = 0; y < out_h; y++)
        for (int x = 0; x < out_w; x++) {
            int sx, sy;
            source_xy(rotation, width, height, x, y + top, &sx, &sy);
            y_out[y * out_w + x] = blankOut ? 16 : y_in[sy * width + sx];
        }
    for (int y = 0; y < ch; y++)
        for (int x = 0; x < cw; x++) {
            int sx, sy;
            source_xy(rotation, width / 2, height / 2, x, y + top / 2, &sx, &sy);
            unsigned char v = blankOut ? 128 : vu_in[(sy * (width / 2) + sx) * 2];
            unsigned char u = blankOut ? 128 : vu_in[(sy * (width / 2) + sx) * 2 + 1];
            if (planar) {
                uv_out[y * cw + x] = u;
                uv_out[cw * ch + y * cw + x] = v;
            } else {
                uv_out[(y * cw + x) * 2] = u;
                uv_out[(y * cw + x) * 2 + 1] = v;
            }
        }
    (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, dst, out, 0);
    return size;
}
