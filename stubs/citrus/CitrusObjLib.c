/*
 * Stand-in for the NPU recognition engine's native library libCitrusObjLib: it keeps the frames
 * that CMat hands over as plain matrices in memory, and gives them back to the stand-in
 * CitrusLPREngine, which looks for plates in them. No NPU is used.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    int w, h, ch, type;
    jbyte fixR;
    unsigned char *data;
} Matrix;

#define MAT(inst) ((Matrix *) (intptr_t) (inst))

JNIEXPORT jlong JNICALL Java_com_qualerix_citrus_citruslprsdk_utils_CMat_ICreate(JNIEnv *env, jclass cls) {
    return (jlong) (intptr_t) calloc(1, sizeof(Matrix));
}

JNIEXPORT jbyte JNICALL Java_com_qualerix_citrus_citruslprsdk_utils_CMat_IDestroy(JNIEnv *env, jclass cls, jlong inst) {
    if (inst == 0) return -1;
    free(MAT(inst)->data);
    free(MAT(inst));
    return 0;
}

/* Keeps the region x, y, w, h (pixels) of a frame of fw x fh pixels of ch bytes; 0 on success. */
static jbyte keep(JNIEnv *env, jlong inst, jbyteArray bytes, int fw, int fh, int ch, int type, jbyte fixR,
                  int x, int y, int w, int h) {
    if (inst == 0 || bytes == NULL || fw <= 0 || fh <= 0 || ch <= 0 || w <= 0 || h <= 0) return -1;
    if ((long long) fw * fh * ch > (*env)->GetArrayLength(env, bytes)) return -1;
    unsigned char *data = malloc((size_t) w * h * ch);
    if (data == NULL) return -1;
    for (int row = 0; row < h; row++) {
        (*env)->GetByteArrayRegion(env, bytes, ((y + row) * fw + x) * ch, w * ch, (jbyte *) data + (size_t) row * w * ch);
    }
    Matrix *m = MAT(inst);
    free(m->data);
    m->data = data;
    m->w = w;
    m->h = h;
    m->ch = ch;
    m->type = type;
    m->fixR = fixR;
    return 0;
}

JNIEXPORT jbyte JNICALL Java_com_qualerix_citrus_citruslprsdk_utils_CMat_ISet(JNIEnv *env, jclass cls, jlong inst,
        jbyteArray bytes, jint w, jint h, jint ch, jint type, jbyte fixR) {
    return keep(env, inst, bytes, w, h, ch, type, fixR, 0, 0, w, h);
}

static int clamp(int v, int lo, int hi) {
    return v < lo ? lo : v > hi ? hi : v;
}

JNIEXPORT jbyte JNICALL Java_com_qualerix_citrus_citruslprsdk_utils_CMat_ISetRoi(JNIEnv *env, jclass cls, jlong inst,
        jbyteArray bytes, jint w, jint h, jint ch, jint type, jbyte fixR,
        jfloat outx, jfloat outy, jfloat outw, jfloat outh) {
    int x = clamp((int) (outx * w + 0.5f), 0, w);
    int y = clamp((int) (outy * h + 0.5f), 0, h);
    int rw = clamp((int) (outw * w + 0.5f), 0, w - x);
    int rh = clamp((int) (outh * h + 0.5f), 0, h - y);
    return keep(env, inst, bytes, w, h, ch, type, fixR, x, y, rw, rh);
}

/* The stand-in engine's read-back: the kept pixels, with info = {w, h, ch, type}; null when nothing is kept. */
JNIEXPORT jbyteArray JNICALL Java_com_qualerix_citrus_citruslprsdk_CitrusLPREngine_IGet(JNIEnv *env, jclass cls,
        jlong inst, jintArray info) {
    if (inst == 0 || MAT(inst)->data == NULL) return NULL;
    Matrix *m = MAT(inst);
    jint values[4] = {m->w, m->h, m->ch, m->type};
    (*env)->SetIntArrayRegion(env, info, 0, 4, values);
    jsize size = m->w * m->h * m->ch;
    jbyteArray out = (*env)->NewByteArray(env, size);
    if (out != NULL) (*env)->SetByteArrayRegion(env, out, 0, size, (jbyte *) m->data);
    return out;
}
