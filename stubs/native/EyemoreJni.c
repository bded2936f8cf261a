/* Stand-in for libEyemoreJni (the camera maker's ffmpeg-based decoder, not available): decodes nothing; it reads the JPEG's size and hands back a mid-grey YUV420P frame of that size through EyemoreJni's callbacks. */

/*
 * jni/EyemoreJni declares:
 *   init(), startDecodeBuffer(byte[] jpeg, int len), startRecordVideo(byte[] jpeg, int len),
 *   stopDecodeBuffer(), initRecordVideo(String), startRecord(String, byte[], int, byte[], int).
 * The real library decodes each camera JPEG to YUV420P (I420) and calls back
 *   callBackVideoData(byte[] yuv, int len, int width, int height)   (live view -> PlayRender.writeSample)
 *   callRecordVideoData(byte[] yuv, int len, int width, int height) (download -> MediaMuxerRunnable).
 * Both receivers expect width*height Y bytes followed by the U and V planes of
 * ((width+1)/2)*((height+1)/2) bytes each, so this stand-in hands back a frame of that layout,
 * filled with 128 (mid grey), sized from the JPEG's SOFn marker. Data without a JPEG size gives
 * no callback, as a failed decode would.
 */

#include <jni.h>
#include <string.h>

/* Reads width and height from the first SOFn segment; returns 0 when there is none. */
static int jpeg_size(const unsigned char *p, jsize len, int *width, int *height)
{
    jsize i = 2;

    if (len < 4 || p[0] != 0xFF || p[1] != 0xD8) {
        return 0;
    }
    while (i + 4 <= len) {
        unsigned char marker;
        int seglen;

        if (p[i] != 0xFF) {
            return 0;
        }
        marker = p[i + 1];
        if (marker == 0xFF) {           /* fill byte */
            i++;
            continue;
        }
        if (marker == 0x01 || (marker >= 0xD0 && marker <= 0xD8)) {   /* no length */
            i += 2;
            continue;
        }
        if (marker == 0xD9 || marker == 0xDA) {   /* end of image, start of scan */
            return 0;
        }
        seglen = (p[i + 2] << 8) | p[i + 3];
        if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
            if (i + 9 > len) {
                return 0;
            }
            *height = (p[i + 5] << 8) | p[i + 6];
            *width = (p[i + 7] << 8) | p[i + 8];
            return *width > 0 && *height > 0;
        }
        i += 2 + seglen;
    }
    return 0;
}

/* Builds the grey frame for the JPEG in data and calls method (byte[], int, int, int) on thiz. */
static void hand_back(JNIEnv *env, jobject thiz, jbyteArray data, const char *method)
{
    jsize len;
    jbyte *jpeg;
    int width = 0, height = 0, found;
    jsize frame_len;
    jbyteArray frame;
    jbyte *pixels;
    jclass cls;
    jmethodID mid;

    if (data == NULL) {
        return;
    }
    len = (*env)->GetArrayLength(env, data);
    jpeg = (*env)->GetByteArrayElements(env, data, NULL);
    if (jpeg == NULL) {
        return;
    }
    found = jpeg_size((const unsigned char *) jpeg, len, &width, &height);
    (*env)->ReleaseByteArrayElements(env, data, jpeg, JNI_ABORT);
    if (!found) {
        return;
    }

    frame_len = (jsize) width * height + 2 * (jsize) ((width + 1) / 2) * ((height + 1) / 2);
    frame = (*env)->NewByteArray(env, frame_len);
    if (frame == NULL) {
        return;
    }
    pixels = (*env)->GetPrimitiveArrayCritical(env, frame, NULL);
    if (pixels == NULL) {
        return;
    }
    memset(pixels, 128, (size_t) frame_len);
    (*env)->ReleasePrimitiveArrayCritical(env, frame, pixels, 0);

    cls = (*env)->GetObjectClass(env, thiz);
    mid = (*env)->GetMethodID(env, cls, method, "([BIII)V");
    if (mid != NULL) {
        /* an exception thrown by the Java receiver stays pending for the caller */
        (*env)->CallVoidMethod(env, thiz, mid, frame, frame_len, width, height);
    }
    (*env)->DeleteLocalRef(env, frame);
    (*env)->DeleteLocalRef(env, cls);
}

JNIEXPORT void JNICALL
Java_camera_local_com_cameraapplication_jni_EyemoreJni_init(JNIEnv *env, jobject thiz)
{
}

JNIEXPORT void JNICALL
Java_camera_local_com_cameraapplication_jni_EyemoreJni_startDecodeBuffer(JNIEnv *env, jobject thiz,
        jbyteArray jpeg, jint len)
{
    hand_back(env, thiz, jpeg, "callBackVideoData");
}

JNIEXPORT void JNICALL
Java_camera_local_com_cameraapplication_jni_EyemoreJni_startRecordVideo(JNIEnv *env, jobject thiz,
        jbyteArray jpeg, jint len)
{
    hand_back(env, thiz, jpeg, "callRecordVideoData");
}

JNIEXPORT void JNICALL
Java_camera_local_com_cameraapplication_jni_EyemoreJni_stopDecodeBuffer(JNIEnv *env, jobject thiz)
{
}

/* Nothing is recorded natively here (and no Java code calls these two). */
JNIEXPORT jboolean JNICALL
Java_camera_local_com_cameraapplication_jni_EyemoreJni_initRecordVideo(JNIEnv *env, jobject thiz,
        jstring videoPath)
{
    return JNI_FALSE;
}

JNIEXPORT void JNICALL
Java_camera_local_com_cameraapplication_jni_EyemoreJni_startRecord(JNIEnv *env, jobject thiz,
        jstring videoPath, jbyteArray extradata, jint extrasize, jbyteArray videobuf, jint len)
{
}
