/* BeMakeup native library: the photo layers behind NativeFunc (init, row copy, editor start/end, exit). */
#include <stdlib.h>
#include <string.h>
#include "bemakeup.h"

int imgWidth = 0, imgHeight = 0;
uint32_t *layers[LAYER_COUNT];
uint32_t *retouchBase = NULL;
int workLayer = 2;
char cacheFolder[1024];

/* set by init: rows written to layer 0 are also seeded into layers 1-3 until another layer is written */
static int seedLayers = 0;

static void freeLayers(void)
{
    int i;
    for (i = 0; i < LAYER_COUNT; i++) {
        free(layers[i]);
        layers[i] = NULL;
    }
    free(retouchBase);
    retouchBase = NULL;
    imgWidth = imgHeight = 0;
}

void copyLayer(int dst, int src)
{
    if (layers[dst] && layers[src] && dst != src)
        memcpy(layers[dst], layers[src], (size_t)imgWidth * imgHeight * 4);
}

void markWritten(int layer)
{
    seedLayers = 0;
    if (layer == 2 || layer == 3)
        workLayer = layer;
}

JNIEXPORT jint JNICALL Java_com_sytetra_android_BeMakeup_NativeFunc_init(JNIEnv *env, jclass cls, jint width, jint height)
{
    int i;
    freeLayers();
    if (width <= 0 || height <= 0)
        return 0;
    for (i = 0; i < LAYER_COUNT; i++) {
        layers[i] = (uint32_t *)calloc((size_t)width * height, 4);
        if (!layers[i]) {
            freeLayers();
            return 0;
        }
    }
    imgWidth = width;
    imgHeight = height;
    workLayer = 2;
    seedLayers = 1;
    return 1;
}

JNIEXPORT jint JNICALL Java_com_sytetra_android_BeMakeup_NativeFunc_exit(JNIEnv *env, jclass cls)
{
    freeLayers();
    return 0;
}

/* (layer, y, pixels): copy one row of `width` ARGB ints into the layer */
JNIEXPORT void JNICALL Java_com_sytetra_android_BeMakeup_NativeFunc_setRowPixels(JNIEnv *env, jclass cls, jint layer, jint y, jintArray pixels)
{
    int i, n;
    if (layer < 0 || layer >= LAYER_COUNT || !layers[layer] || y < 0 || y >= imgHeight)
        return;
    n = (*env)->GetArrayLength(env, pixels);
    if (n > imgWidth)
        n = imgWidth;
    (*env)->GetIntArrayRegion(env, pixels, 0, n, (jint *)(layers[layer] + (size_t)y * imgWidth));
    if (layer == 0) {
        if (seedLayers)
            for (i = 1; i < LAYER_COUNT; i++)
                memcpy(layers[i] + (size_t)y * imgWidth, layers[0] + (size_t)y * imgWidth, (size_t)n * 4);
    }
    else
        markWritten(layer);
}

/* (layer, y, pixels): copy one row of the layer out */
JNIEXPORT void JNICALL Java_com_sytetra_android_BeMakeup_NativeFunc_getRowPixels(JNIEnv *env, jclass cls, jint layer, jint y, jintArray pixels)
{
    int n;
    if (layer < 0 || layer >= LAYER_COUNT || !layers[layer] || y < 0 || y >= imgHeight)
        return;
    n = (*env)->GetArrayLength(env, pixels);
    if (n > imgWidth)
        n = imgWidth;
    (*env)->SetIntArrayRegion(env, pixels, 0, n, (const jint *)(layers[layer] + (size_t)y * imgWidth));
}

/* Java has just written layer 1: it becomes the working result (2) and the scratch/undo image (3) */
JNIEXPORT void JNICALL Java_com_sytetra_android_BeMakeup_NativeFunc_onStartEditor(JNIEnv *env, jclass cls, jint mode)
{
    copyLayer(2, 1);
    copyLayer(3, 1);
    markWritten(2);
}

/* 1: commit the working layer written last (2, or 3 when only the filtered photo of a look was set) to layer 1; 0: discard */
JNIEXPORT void JNICALL Java_com_sytetra_android_BeMakeup_NativeFunc_onEndEditor(JNIEnv *env, jclass cls, jint commit)
{
    if (commit)
        copyLayer(1, workLayer);
    copyLayer(2, 1);
    copyLayer(3, 1);
    markWritten(2);
}

JNIEXPORT void JNICALL Java_com_sytetra_android_BeMakeup_NativeFunc_setCacheFolder(JNIEnv *env, jclass cls, jstring folder)
{
    const char *path = (*env)->GetStringUTFChars(env, folder, NULL);
    if (!path)
        return;
    strncpy(cacheFolder, path, sizeof(cacheFolder) - 1);
    (*env)->ReleaseStringUTFChars(env, folder, path);
}
