/*
 * Stand-in for libdemusifier, the native side that is not part of this project. It holds only the
 * entry points that the project's code calls (NativeBridge.setAudioActive, captureWrite and
 * playbackRead) and does the transport for real, as a pass-through in place of the processing:
 * while audio is active, captureWrite queues the bytes and playbackRead hands them back in order.
 * The queue is bounded and drops the oldest bytes when full; setAudioActive clears it.
 */
#include <jni.h>
#include <pthread.h>

#define QUEUE_BYTES (16000 * 2) /* one second of 16 kHz PCM16 mono */

static unsigned char queue[QUEUE_BYTES];
static size_t head; /* index of the oldest queued byte */
static size_t count;
static int active;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT void JNICALL
Java_com_pelmeza_demusifier_NativeBridge_setAudioActive(JNIEnv *env, jclass cls, jboolean on) {
    pthread_mutex_lock(&lock);
    active = on ? 1 : 0;
    head = 0;
    count = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_pelmeza_demusifier_NativeBridge_captureWrite(JNIEnv *env, jclass cls, jbyteArray pcm,
                                                      jint byteLen) {
    if (pcm == NULL || byteLen <= 0) {
        return;
    }
    jsize len = (*env)->GetArrayLength(env, pcm);
    if (byteLen > len) {
        byteLen = len;
    }
    jbyte *bytes = (*env)->GetByteArrayElements(env, pcm, NULL);
    if (bytes == NULL) {
        return;
    }
    pthread_mutex_lock(&lock);
    if (active) {
        for (jint i = 0; i < byteLen; i++) {
            if (count == QUEUE_BYTES) { /* full: drop the oldest byte */
                head = (head + 1) % QUEUE_BYTES;
                count--;
            }
            queue[(head + count) % QUEUE_BYTES] = (unsigned char) bytes[i];
            count++;
        }
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseByteArrayElements(env, pcm, bytes, JNI_ABORT);
}

JNIEXPORT jint JNICALL
Java_com_pelmeza_demusifier_NativeBridge_playbackRead(JNIEnv *env, jclass cls, jbyteArray out,
                                                      jint maxBytes) {
    if (out == NULL || maxBytes <= 0) {
        return 0;
    }
    jsize len = (*env)->GetArrayLength(env, out);
    if (maxBytes > len) {
        maxBytes = len;
    }
    unsigned char chunk[4096];
    if (maxBytes > (jint) sizeof(chunk)) {
        maxBytes = sizeof(chunk);
    }
    pthread_mutex_lock(&lock);
    jint n = (jint) (count < (size_t) maxBytes ? count : (size_t) maxBytes);
    for (jint i = 0; i < n; i++) {
        chunk[i] = queue[(head + i) % QUEUE_BYTES];
    }
    head = (head + n) % QUEUE_BYTES;
    count -= n;
    pthread_mutex_unlock(&lock);
    if (n > 0) {
        (*env)->SetByteArrayRegion(env, out, 0, n, (const jbyte *) chunk);
    }
    return n;
}
