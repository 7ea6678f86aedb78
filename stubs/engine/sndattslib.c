/*
 * Stand-in for the app's native TTS engine (libsndattslib), which cannot be had.
 * It speaks no language; it turns text into computed tones:
 * - TtsConstruct reads the three engine data files, each holding a text line
 *   "key=value": the engine resource "segment=<ms per character>", the male and
 *   female voices "pitch=<base frequency in Hz>". It returns false if a file cannot
 *   be read or lacks its line, or if the format is not 16 kHz 16-bit.
 * - TtsSpeak only takes the text (decoded from UTF-8) and returns at once.
 * - TtsNextBuffer computes up to 1600 samples a call: each character is a tone of
 *   segment/speed ms whose frequency is the base pitch (female for pitch mode 0,
 *   male otherwise) times the pitch scale, raised by the character code modulo 12
 *   semitones; spaces and punctuation are silence. An echo (delay, decay, initial
 *   volume) is mixed in. It returns -1 while idle or paused, -2 once when the
 *   utterance ends (then idle again), and -2 from an engine that is not
 *   constructed, or was destroyed or constructed anew by another NativeMethod
 *   object: that object has nothing more to say.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define RATE 16000
#define CHUNK 1600
#define ECHO_MAX RATE /* longest echo delay: 1 s */

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jobject owner;        /* the NativeMethod object that constructed the engine */
static int ready, busy, paused, pitch_mode;
static double seg_ms, male_hz, female_hz;
static double speed = 1, pitch = 1, echo_decay, echo_delay, echo_volume;
static int *text;            /* utterance as code points */
static size_t text_len, at;  /* its length, the character being spoken */
static long seg_len, seg_pos;
static double freq, phase;
static double dry[ECHO_MAX], wet[ECHO_MAX];
static long echo_pos;

/* The number after "key=" in the file at path, or -1 if unreadable or missing. */
static double read_value(JNIEnv *env, jstring path, const char *key) {
    char line[256];
    double v = -1;
    size_t n = strlen(key);
    const char *p = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
    FILE *f = p ? fopen(p, "r") : NULL;
    while (f && v < 0 && fgets(line, sizeof line, f))
        if (!strncmp(line, key, n) && line[n] == '=')
            v = atof(line + n + 1);
    if (f) fclose(f);
    if (p) (*env)->ReleaseStringUTFChars(env, path, p);
    return v;
}

static size_t decode_utf8(const char *s, int *out) {
    size_t n = 0;
    while (*s) {
        unsigned char b = *s++;
        int more = b >= 0xF0 ? 3 : b >= 0xE0 ? 2 : b >= 0xC0 ? 1 : 0;
        int c = more ? b & (0x3F >> more) : b;
        while (more-- && (*s & 0xC0) == 0x80)
            c = c << 6 | (*s++ & 0x3F);
        out[n++] = c;
    }
    return n;
}

static int is_pause(int c) {
    if (c < 128) return !((c >= '0' && c <= '9') || ((c | 32) >= 'a' && (c | 32) <= 'z'));
    return (c >= 0x2000 && c < 0x2070) || (c >= 0x3000 && c < 0x3040)
        || (c >= 0xFF01 && c < 0xFF10) || (c >= 0xFF1A && c < 0xFF21);
}

/* Feedback echo: first echo at init volume after the delay, each next one times decay. */
static short echo(double x) {
    long d = (long)(echo_delay * RATE);
    if (d > 0 && d <= ECHO_MAX && echo_volume > 0) {
        long i = echo_pos++ % d;
        double e = echo_volume * dry[i] + fmin(echo_decay, 0.9) * wet[i];
        dry[i] = x;
        wet[i] = e;
        x += e;
    }
    return (short)fmax(-32767, fmin(32767, x));
}

static short next_sample(void) {
    int c = text[at];
    double x = 0;
    if (seg_pos == 0) {
        seg_len = (long)(seg_ms * RATE / 1000 / speed);
        if (seg_len < 1) seg_len = 1;
        freq = (pitch_mode ? male_hz : female_hz) * pitch * pow(2, (c % 12) / 12.0);
    }
    if (!is_pause(c)) {
        double env = sin(M_PI * seg_pos / seg_len); /* rises and falls within the segment */
        x = 6000 * env * (sin(phase) + 0.3 * sin(2 * phase));
        phase = fmod(phase + 2 * M_PI * freq / RATE, 2 * M_PI);
    }
    if (++seg_pos >= seg_len) {
        seg_pos = 0;
        at++;
    }
    return echo(x);
}

#define FN(name) JNICALL Java_snda_in_ttslib_NativeMethod_##name

JNIEXPORT jboolean FN(TtsConstruct)(JNIEnv *env, jobject self, jstring engine, jstring male,
                                    jstring female, jstring config, jint rate, jint bits) {
    double s = read_value(env, engine, "segment");
    double m = read_value(env, male, "pitch"), f = read_value(env, female, "pitch");
    pthread_mutex_lock(&lock);
    if (owner) (*env)->DeleteGlobalRef(env, owner);
    owner = (*env)->NewGlobalRef(env, self);
    ready = s >= 10 && s <= 1000 && m >= 50 && m <= 1000 && f >= 50 && f <= 1000
        && rate == RATE && bits == 16;
    if (ready) {
        seg_ms = s;
        male_hz = m;
        female_hz = f;
    }
    busy = paused = 0;
    pthread_mutex_unlock(&lock);
    return ready;
}

JNIEXPORT jboolean FN(TtsDestruct)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    if (!(*env)->IsSameObject(env, self, owner)) {
        pthread_mutex_unlock(&lock);
        return JNI_TRUE;
    }
    ready = busy = paused = 0;
    free(text);
    text = NULL;
    text_len = 0;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

/* An engine that is not constructed speaks nothing: its utterance ends at once. */
JNIEXPORT jboolean FN(TtsSpeak)(JNIEnv *env, jobject self, jstring jtext) {
    const char *s = jtext ? (*env)->GetStringUTFChars(env, jtext, NULL) : NULL;
    int *t = malloc((s ? strlen(s) + 1 : 1) * sizeof *t);
    pthread_mutex_lock(&lock);
    if (ready && !(*env)->IsSameObject(env, self, owner)) {
        pthread_mutex_unlock(&lock);
        free(t);
        if (s) (*env)->ReleaseStringUTFChars(env, jtext, s);
        return JNI_FALSE;
    }
    free(text);
    text = t;
    text_len = ready && s ? decode_utf8(s, text) : 0;
    at = seg_pos = echo_pos = 0;
    phase = 0;
    memset(dry, 0, sizeof dry);
    memset(wet, 0, sizeof wet);
    busy = 1;
    jboolean ok = ready;
    pthread_mutex_unlock(&lock);
    if (s) (*env)->ReleaseStringUTFChars(env, jtext, s);
    return ok;
}

JNIEXPORT jint FN(TtsNextBuffer)(JNIEnv *env, jobject self, jshortArray buffer) {
    short out[CHUNK];
    jint n = 0, max = (*env)->GetArrayLength(env, buffer);
    if (max > CHUNK) max = CHUNK;
    pthread_mutex_lock(&lock);
    if (!ready || !(*env)->IsSameObject(env, self, owner)) {
        n = -2;
    } else if (!busy || paused) {
        n = -1;
    } else if (at >= text_len) {
        busy = 0;
        n = -2;
    } else {
        while (n < max && at < text_len)
            out[n++] = next_sample();
    }
    pthread_mutex_unlock(&lock);
    if (n > 0) (*env)->SetShortArrayRegion(env, buffer, 0, n, out);
    return n;
}

static jboolean set_flag(int *flag, int value) {
    pthread_mutex_lock(&lock);
    *flag = value;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

static jboolean set_value(double *var, double value, double min, double max) {
    if (!(value >= min && value <= max)) return JNI_FALSE;
    pthread_mutex_lock(&lock);
    *var = value;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean FN(TtsStop)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    if ((*env)->IsSameObject(env, self, owner)) busy = paused = 0;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean FN(TtsPause)(JNIEnv *env, jobject self) { return set_flag(&paused, 1); }
JNIEXPORT jboolean FN(TtsResume)(JNIEnv *env, jobject self) { return set_flag(&paused, 0); }
JNIEXPORT jboolean FN(TtsSetPitchMode)(JNIEnv *env, jobject self, jint v) { return set_flag(&pitch_mode, v); }
JNIEXPORT jboolean FN(TtsSetSpeedScale)(JNIEnv *env, jobject self, jfloat v) { return set_value(&speed, v, 0.1, 10); }
JNIEXPORT jboolean FN(TtsSetPitchScale)(JNIEnv *env, jobject self, jfloat v) { return set_value(&pitch, v, 0.1, 10); }
JNIEXPORT jboolean FN(TtsSetEchoDecay)(JNIEnv *env, jobject self, jfloat v) { return set_value(&echo_decay, v, 0, 1); }
JNIEXPORT jboolean FN(TtsSetEchoDelay)(JNIEnv *env, jobject self, jfloat v) { return set_value(&echo_delay, v, 0, 1); }
JNIEXPORT jboolean FN(TtsSetEchoInitVolume)(JNIEnv *env, jobject self, jfloat v) { return set_value(&echo_volume, v, 0, 1); }
