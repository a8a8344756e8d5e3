/* Shared state of the BeMakeup native library: the photo layers the Java side reads and writes row by row. */
#ifndef BEMAKEUP_H
#define BEMAKEUP_H

#include <jni.h>
#include <stdint.h>

#define LAYER_COUNT 4 /* 0 original, 1 committed photo, 2 working result, 3 scratch / undo */

extern int imgWidth, imgHeight;
extern uint32_t *layers[LAYER_COUNT];
extern uint32_t *retouchBase; /* base kept by procAutoRetouch(-1) for procMergeFilter(0, ..) */
extern int workLayer;         /* 2 or 3: the working layer written last, committed by onEndEditor(1) */
extern char cacheFolder[1024];

void copyLayer(int dst, int src);
void markWritten(int layer);

#endif
