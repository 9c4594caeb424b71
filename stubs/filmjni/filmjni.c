/*
 * Stand-in for libfilmjni, the native Vulkan film engine behind engine/FilmNative.kt (not available).
 * Plain C on the CPU: develop scales the source to maxLongEdge with an "ev film" exposure change,
 * developDng gives a mid-grey frame sized from the RAW's TIFF header, buffers keep real bytes.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

typedef struct { jint w, h; jint *px; unsigned char *lut; jint lutN; float lutK; } Engine;
typedef struct { size_t len, cap; unsigned char *data; } Buf;

#define FN(name) JNICALL Java_org_raldavel_film_engine_FilmNative_##name

static const char *STOCKS[] = { "kodak portra 160", "kodak portra 400", "kodak ektar 100", "kodak gold 200",
    "kodak ultramax 400", "fujifilm velvia 50 (positive)", "fujifilm provia 100f (positive)",
    "kodak tri-x 400 (b/w)", "ilford hp5 400 (b/w)", "kodak vision3 250d", "cinestill 800t" };
static const char *PAPERS[] = { "kodak portra 400 paper", "kodak endura premier", "fujifilm crystal archive",
    "kodak 2383", "kodak 2393" };

static void stage(JNIEnv *env, const char *what) {
    jclass c = (*env)->FindClass(env, "org/raldavel/film/engine/FilmNative");
    jmethodID m = (*env)->GetStaticMethodID(env, c, "stage", "(Ljava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, c, m, (*env)->NewStringUTF(env, what));
}

static jint bmpInt(JNIEnv *env, jobject bmp, const char *name) {
    jclass c = (*env)->GetObjectClass(env, bmp);
    return (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, c, name, "()I"));
}

/* Bitmap.getPixels / setPixels(int[], 0, w, 0, 0, w, h) */
static void bmpPixels(JNIEnv *env, jobject bmp, jintArray a, jint w, jint h, int set) {
    jclass c = (*env)->GetObjectClass(env, bmp);
    jmethodID m = (*env)->GetMethodID(env, c, set ? "setPixels" : "getPixels", "([IIIIIII)V");
    (*env)->CallVoidMethod(env, bmp, m, a, 0, w, 0, 0, w, h);
}

static void fit(jint *w, jint *h, jint edge) {
    jint l = *w > *h ? *w : *h;
    if (edge > 0 && l > edge) {
        *w = (jint)((long long)*w * edge / l); *h = (jint)((long long)*h * edge / l);
        if (*w < 1) *w = 1;
        if (*h < 1) *h = 1;
    }
}

static float param(JNIEnv *env, jobjectArray names, jfloatArray values, const char *key) {
    float v = 0;
    jsize n = names ? (*env)->GetArrayLength(env, names) : 0;
    for (jsize i = 0; i < n; i++) {
        jstring s = (*env)->GetObjectArrayElement(env, names, i);
        const char *k = (*env)->GetStringUTFChars(env, s, NULL);
        if (!strcmp(k, key)) (*env)->GetFloatArrayRegion(env, values, i, 1, &v);
        (*env)->ReleaseStringUTFChars(env, s, k);
    }
    return v;
}

static jlong micros(void) {
    struct timespec t; clock_gettime(CLOCK_MONOTONIC, &t);
    return (jlong)t.tv_sec * 1000000 + t.tv_nsec / 1000;
}

static jlongArray result(JNIEnv *env, Engine *e, jlong t0) {
    jlong r[6] = { e->w, e->h, 1, (jlong)e->w * e->h * 8, micros() - t0, 1 /* upright */ };
    jlongArray a = (*env)->NewLongArray(env, 6);
    (*env)->SetLongArrayRegion(env, a, 0, 6, r);
    return a;
}

JNIEXPORT jobjectArray FN(names)(JNIEnv *env, jclass cls, jboolean papers) {
    const char **s = papers ? PAPERS : STOCKS;
    int n = papers ? sizeof PAPERS / sizeof *PAPERS : sizeof STOCKS / sizeof *STOCKS;
    jobjectArray a = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < n; i++) (*env)->SetObjectArrayElement(env, a, i, (*env)->NewStringUTF(env, s[i]));
    return a;
}

JNIEXPORT jlong FN(create)(JNIEnv *env, jclass cls, jobject assets, jboolean burst, jboolean safe) {
    stage(env, "vulkan");
    stage(env, "film_negative");
    stage(env, "print_scan");
    if (burst) stage(env, "hp_merge");
    stage(env, "ready");
    return (jlong)(intptr_t)calloc(1, sizeof(Engine));
}

JNIEXPORT void FN(destroy)(JNIEnv *env, jclass cls, jlong h) {
    Engine *e = (Engine *)(intptr_t)h;
    free(e->px); free(e->lut); free(e);
}

/* The creative LUT (size³ RGB bytes, red fastest) is looked up at the nearest grid point and mixed by strength. */
JNIEXPORT void FN(setCreativeLut)(JNIEnv *env, jclass cls, jlong h, jbyteArray rgb, jint size, jfloat strength) {
    Engine *e = (Engine *)(intptr_t)h;
    free(e->lut); e->lut = NULL; e->lutN = size; e->lutK = strength;
    if (!rgb || size < 2) return;
    jsize n = (*env)->GetArrayLength(env, rgb);
    e->lut = malloc(n);
    (*env)->GetByteArrayRegion(env, rgb, 0, n, (jbyte *)e->lut);
}

static jint lookLut(Engine *e, jint o) {
    if (!e->lut || e->lutK <= 0) return o;
    jint n = e->lutN, i[3], r = 0xFF000000;
    for (int c = 0; c < 3; c++) i[c] = (((o >> (16 - 8 * c)) & 255) * (n - 1) + 127) / 255;
    const unsigned char *t = e->lut + (((long long)i[2] * n + i[1]) * n + i[0]) * 3;
    for (int c = 0; c < 3; c++) {
        float a = (o >> (16 - 8 * c)) & 255;
        r |= (jint)(a + (t[c] - a) * e->lutK + 0.5f) << (16 - 8 * c);
    }
    return r;
}

JNIEXPORT jbyteArray FN(previewLut)(JNIEnv *env, jclass cls, jlong h, jobjectArray names, jfloatArray values,
                                    jint size, jboolean p3) {
    jint n = size * size * size;
    jbyte *t = malloc((size_t)n * 3);
    for (jint i = 0; i < n; i++) {
        t[i * 3] = (jbyte)(i % size * 255 / (size - 1));
        t[i * 3 + 1] = (jbyte)(i / size % size * 255 / (size - 1));
        t[i * 3 + 2] = (jbyte)(i / size / size * 255 / (size - 1));
    }
    jbyteArray a = (*env)->NewByteArray(env, n * 3);
    (*env)->SetByteArrayRegion(env, a, 0, n * 3, t);
    free(t);
    return a;
}

JNIEXPORT jlongArray FN(develop)(JNIEnv *env, jclass cls, jlong h, jobject src, jboolean srcP3, jobjectArray names,
                                 jfloatArray values, jint maxEdge, jfloat ev, jint seed, jboolean outP3) {
    Engine *e = (Engine *)(intptr_t)h;
    jlong t0 = micros();
    jint sw = bmpInt(env, src, "getWidth"), sh = bmpInt(env, src, "getHeight"), w = sw, hh = sh;
    fit(&w, &hh, maxEdge);
    jintArray a = (*env)->NewIntArray(env, sw * sh);
    bmpPixels(env, src, a, sw, sh, 0);
    if ((*env)->ExceptionCheck(env)) return NULL;
    jint *in = (*env)->GetIntArrayElements(env, a, NULL);
    float gain = powf(2.f, param(env, names, values, "ev film"));
    free(e->px);
    e->px = malloc((size_t)w * hh * sizeof(jint)); e->w = w; e->h = hh;
    for (jint y = 0; y < hh; y++)
        for (jint x = 0; x < w; x++) {
            jint p = in[(long long)y * sh / hh * sw + (long long)x * sw / w], o = 0xFF000000;
            for (int s = 0; s < 24; s += 8) {
                float c = ((p >> s) & 255) * gain;
                o |= (c > 255 ? 255 : (jint)c) << s;
            }
            e->px[y * w + x] = lookLut(e, o);
        }
    (*env)->ReleaseIntArrayElements(env, a, in, JNI_ABORT);
    return result(env, e, t0);
}

/* Width and height from IFD0 of a TIFF/DNG file, 0 if not one. */
static void tiffSize(const unsigned char *p, size_t n, jint *w, jint *h) {
    if (!p || n < 8 || !((p[0] == 'I' && p[1] == 'I') || (p[0] == 'M' && p[1] == 'M'))) return;
    int le = p[0] == 'I';
#define U16(o) (le ? p[o] | p[(o) + 1] << 8 : p[o] << 8 | p[(o) + 1])
#define U32(o) (le ? (unsigned)U16(o) | (unsigned)U16((o) + 2) << 16 : (unsigned)U16(o) << 16 | U16((o) + 2))
    size_t ifd = U32(4);
    if (ifd + 2 > n) return;
    for (unsigned i = 0, c = U16(ifd); i < c && ifd + 14 + i * 12 <= n; i++) {
        size_t t = ifd + 2 + i * 12;
        unsigned tag = U16(t), v = U16(t + 2) == 3 ? (unsigned)U16(t + 8) : U32(t + 8);
        if (tag == 256) *w = v;
        if (tag == 257) *h = v;
    }
}

JNIEXPORT jlongArray FN(developDng)(JNIEnv *env, jclass cls, jlong h, jobjectArray paths, jobjectArray names,
        jfloatArray values, jint maxEdge, jfloat ev, jint seed, jboolean outP3, jfloat matchKey, jfloat localTone,
        jfloat chroma, jfloat rawNr, jfloatArray neutral, jfloat noiseScale, jfloat noiseOffset, jfloatArray flash,
        jfloatArray flashWhite, jfloatArray frameExposure) {
    Engine *e = (Engine *)(intptr_t)h;
    jlong t0 = micros();
    jint w = 0, hh = 0;
    jobject s = (*env)->GetArrayLength(env, paths) ? (*env)->GetObjectArrayElement(env, paths, 0) : NULL;
    if (s && (*env)->IsInstanceOf(env, s, (*env)->FindClass(env, "java/nio/ByteBuffer")))
        tiffSize((*env)->GetDirectBufferAddress(env, s), (size_t)(*env)->GetDirectBufferCapacity(env, s), &w, &hh);
    else if (s && (*env)->IsInstanceOf(env, s, (*env)->FindClass(env, "java/lang/Long"))) {
        jlong bh = (*env)->CallLongMethod(env, s, (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/Long"), "longValue", "()J"));
        Buf *b = (Buf *)(intptr_t)bh;
        tiffSize(b->data, b->len, &w, &hh);
    }
    if (w <= 0 || hh <= 0) { w = 3000; hh = 2000; }
    fit(&w, &hh, maxEdge);
    free(e->px);
    e->px = malloc((size_t)w * hh * sizeof(jint)); e->w = w; e->h = hh;
    for (long long i = 0; i < (long long)w * hh; i++) e->px[i] = 0xFF767676;
    return result(env, e, t0);
}

JNIEXPORT void FN(copyResult)(JNIEnv *env, jclass cls, jlong h, jobject bmp) {
    Engine *e = (Engine *)(intptr_t)h;
    if (!e->px) { (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), "no result"); return; }
    jintArray a = (*env)->NewIntArray(env, e->w * e->h);
    (*env)->SetIntArrayRegion(env, a, 0, e->w * e->h, e->px);
    bmpPixels(env, bmp, a, e->w, e->h, 1);
}

JNIEXPORT jstring FN(lastNote)(JNIEnv *env, jclass cls, jlong h) {
    return (*env)->NewStringUTF(env, "引擎\t实现\tfilmjni 替身（CPU）\n");
}

JNIEXPORT jstring FN(deviceName)(JNIEnv *env, jclass cls, jlong h) {
    return (*env)->NewStringUTF(env, "filmjni stand-in (CPU)");
}

JNIEXPORT jboolean FN(digicam)(JNIEnv *env, jclass cls, jobject src, jobject dst, jbyteArray lut, jfloatArray params,
                               jint iso, jfloat strength, jint seed) {
    return JNI_FALSE;
}

JNIEXPORT jlong FN(bufferCreate)(JNIEnv *env, jclass cls, jlong capacity) {
    Buf *b = calloc(1, sizeof(Buf));
    b->cap = capacity > 0 ? (size_t)capacity : 1;
    b->data = malloc(b->cap);
    return (jlong)(intptr_t)b;
}

JNIEXPORT void FN(bufferWrite)(JNIEnv *env, jclass cls, jlong h, jbyteArray data, jint off, jint len) {
    Buf *b = (Buf *)(intptr_t)h;
    if (b->len + len > b->cap) {
        while (b->len + len > b->cap) b->cap *= 2;
        b->data = realloc(b->data, b->cap);
    }
    (*env)->GetByteArrayRegion(env, data, off, len, (jbyte *)b->data + b->len);
    b->len += len;
}

JNIEXPORT jboolean FN(bufferSave)(JNIEnv *env, jclass cls, jlong h, jstring path) {
    Buf *b = (Buf *)(intptr_t)h;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, "wb");
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (!f) return JNI_FALSE;
    int ok = fwrite(b->data, 1, b->len, f) == b->len;
    return fclose(f) == 0 && ok;
}

JNIEXPORT void FN(bufferRelease)(JNIEnv *env, jclass cls, jlong h) {
    Buf *b = (Buf *)(intptr_t)h;
    free(b->data); free(b);
}
