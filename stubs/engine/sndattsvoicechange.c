/*
 * Stand-in for the app's native voice changer (libsndattsvoicechange), which cannot
 * be had. It reshapes 16 kHz 16-bit samples by two offsets set with SetVoiceChanger:
 * offset A shifts the pitch by A semitones by resampling (a negative A gives more
 * samples, a positive A fewer; never more than the Java array holds), offset B tilts
 * the tone (highs times 2^(B/6) against a one-pole low-pass). With offsets 0,0, or
 * when not initialised, ChangeVoice returns the samples unchanged and the same length.
 * VoiceChangerClear resets the running state between chunks (filter, read position),
 * not the offsets; VoiceChangerUnInitialize drops the offsets too.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdlib.h>

#define RATE 16000

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int on;
static double shift, tilt; /* offsets A and B */
static double low, last;   /* low-pass state, last filtered sample of the previous chunk */
static double pos;         /* next read position, relative to the next chunk's first sample */

static void clear(void) {
    low = last = 0;
    pos = -1; /* start on a zero sample, so that with no shift each chunk keeps its length */
}

#define FN(name) JNICALL Java_snda_in_voicechange_VoiceChangeProvider_##name

JNIEXPORT jboolean FN(VoiceChangerInitialize)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    on = 1;
    clear();
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean FN(VoiceChangerUnInitialize)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    on = 0;
    shift = tilt = 0;
    clear();
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean FN(VoiceChangerClear)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    clear();
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

/* type is the sample rate; only 16 kHz is known. */
JNIEXPORT jboolean FN(SetVoiceChanger)(JNIEnv *env, jobject self, jint type, jfloat a, jfloat b) {
    if (type != RATE) return JNI_FALSE;
    pthread_mutex_lock(&lock);
    shift = a;
    tilt = b;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT jint FN(ChangeVoice)(JNIEnv *env, jobject self, jshortArray data, jint len) {
    jint cap = (*env)->GetArrayLength(env, data), n = 0;
    if (len > cap) len = cap;
    pthread_mutex_lock(&lock);
    if (!on || (shift == 0 && tilt == 0) || len <= 0) {
        pthread_mutex_unlock(&lock);
        return len;
    }
    short *s = (*env)->GetShortArrayElements(env, data, NULL);
    double *in = malloc(len * sizeof *in), step = pow(2, shift / 12), gain = pow(2, tilt / 6);
    for (jint i = 0; i < len; i++) {
        low += 0.3 * (s[i] - low);
        in[i] = low + gain * (s[i] - low);
    }
    /* linear interpolation; index -1 is the previous chunk's last sample */
    while (n < cap) {
        jint i = (jint)floor(pos);
        if (i + 1 >= len) break;
        double x0 = i < 0 ? last : in[i];
        double x = x0 + (pos - i) * (in[i + 1] - x0);
        s[n++] = (short)fmax(-32767, fmin(32767, x));
        pos += step;
    }
    if (pos < len - 1) pos = len - 1; /* array full: drop the rest of this chunk */
    pos -= len;
    last = in[len - 1];
    free(in);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseShortArrayElements(env, data, s, 0);
    return n;
}
