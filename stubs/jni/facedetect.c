/* Stand-in for the maker's face-landmark detector (an OpenCV cascade + CLM model read from the cache folder, not
   available here). It finds the face as the largest region of skin-coloured pixels of layer 0 and places a fixed
   68-point face shape (iBUG 300-W order) in that region's box. */
#include <stdlib.h>
#include "../../src/main/jni/bemakeup.h"

/* the fixed shape, as (x, y) fractions of the face box */
static void faceShape(float *u, float *v)
{
    static const float jaw[17][2] = {{0.020f, 0.450f}, {0.029f, 0.557f}, {0.057f, 0.660f}, {0.101f, 0.756f}, {0.161f, 0.839f},
        {0.233f, 0.907f}, {0.316f, 0.958f}, {0.406f, 0.989f}, {0.500f, 1.000f}, {0.594f, 0.989f}, {0.684f, 0.958f}, {0.767f, 0.907f},
        {0.839f, 0.839f}, {0.899f, 0.756f}, {0.943f, 0.660f}, {0.971f, 0.557f}, {0.980f, 0.450f}};
    static const float brow[5][2] = {{0.14f, 0.37f}, {0.21f, 0.33f}, {0.29f, 0.32f}, {0.37f, 0.33f}, {0.44f, 0.36f}};
    static const float eye[6][2] = {{0.21f, 0.45f}, {0.27f, 0.425f}, {0.33f, 0.425f}, {0.39f, 0.45f}, {0.33f, 0.475f}, {0.27f, 0.475f}};
    static const float lipOut[12][2] = {{0.35f, 0.80f}, {0.40f, 0.775f}, {0.46f, 0.76f}, {0.50f, 0.765f}, {0.54f, 0.76f},
        {0.60f, 0.775f}, {0.65f, 0.80f}, {0.60f, 0.835f}, {0.55f, 0.855f}, {0.50f, 0.86f}, {0.45f, 0.855f}, {0.40f, 0.835f}};
    static const float lipIn[8][2] = {{0.38f, 0.80f}, {0.44f, 0.79f}, {0.50f, 0.792f}, {0.56f, 0.79f}, {0.62f, 0.80f},
        {0.56f, 0.815f}, {0.50f, 0.82f}, {0.44f, 0.815f}};
    int k;
    for (k = 0; k <= 16; k++) {               /* jaw: lower half ellipse, image left to image right, 8 = chin */
        u[k] = jaw[k][0]; v[k] = jaw[k][1];
    }
    for (k = 0; k < 5; k++) {                 /* brows: 17-21 image left outer to inner, 22-26 mirrored inner to outer */
        u[17 + k] = brow[k][0];     v[17 + k] = brow[k][1];
        u[26 - k] = 1 - brow[k][0]; v[26 - k] = brow[k][1];
    }
    for (k = 0; k < 4; k++) {                 /* nose bridge 27-30, then nostrils 31-35 */
        u[27 + k] = 0.5f; v[27 + k] = 0.45f + k * 0.06f;
    }
    for (k = 0; k < 5; k++) {
        u[31 + k] = 0.42f + k * 0.04f; v[31 + k] = (k == 2) ? 0.67f : 0.66f;
    }
    for (k = 0; k < 6; k++) {                 /* eyes: 36-41 from the outer corner, 42-47 mirrored from the inner corner */
        static const int mirror[6] = {3, 2, 1, 0, 5, 4};
        u[36 + k] = eye[k][0];             v[36 + k] = eye[k][1];
        u[42 + k] = 1 - eye[mirror[k]][0]; v[42 + k] = eye[mirror[k]][1];
    }
    for (k = 0; k < 12; k++) {
        u[48 + k] = lipOut[k][0]; v[48 + k] = lipOut[k][1];
    }
    for (k = 0; k < 8; k++) {
        u[60 + k] = lipIn[k][0]; v[60 + k] = lipIn[k][1];
    }
}

static int isSkin(uint32_t p)
{
    int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
    int mx = r > g ? (r > b ? r : b) : (g > b ? g : b), mn = r < g ? (r < b ? r : b) : (g < b ? g : b);
    return r > 95 && g > 40 && b > 20 && mx - mn > 15 && r - g > 15 && r > b;
}

/* (landmarks float[140], length): fills 68 points then the face box (left, top), (right, bottom); returns 1, or 0 */
JNIEXPORT jint JNICALL Java_com_sytetra_android_BeMakeup_NativeFunc_facialDetect(JNIEnv *env, jclass cls, jfloatArray landmarks, jint length)
{
    int step, gw, gh, i, best = 0, bx0 = 0, by0 = 0, bx1 = 0, by1 = 0, n;
    unsigned char *cell;
    int *stack;
    float u[68], v[68], out[140], left, top, bw, bh;
    if (!layers[0])
        return 0;
    /* skin cells on a grid of at most ~200 cells a side, then 4-connected regions */
    step = (imgWidth > imgHeight ? imgWidth : imgHeight) / 200 + 1;
    gw = (imgWidth + step - 1) / step;
    gh = (imgHeight + step - 1) / step;
    cell = malloc((size_t)gw * gh);
    stack = malloc((size_t)gw * gh * sizeof(int));
    if (!cell || !stack) {
        free(cell); free(stack);
        return 0;
    }
    for (i = 0; i < gw * gh; i++) {
        int x = (i % gw) * step + step / 2, y = (i / gw) * step + step / 2;
        if (x >= imgWidth) x = imgWidth - 1;
        if (y >= imgHeight) y = imgHeight - 1;
        cell[i] = (unsigned char)isSkin(layers[0][(size_t)y * imgWidth + x]);
    }
    for (i = 0; i < gw * gh; i++) {
        int sp = 0, area = 0, x0 = gw, y0 = gh, x1 = -1, y1 = -1;
        if (cell[i] != 1)
            continue;
        cell[i] = 2;
        stack[sp++] = i;
        while (sp > 0) {
            int c = stack[--sp], cx = c % gw, cy = c / gw;
            area++;
            if (cx < x0) x0 = cx;
            if (cx > x1) x1 = cx;
            if (cy < y0) y0 = cy;
            if (cy > y1) y1 = cy;
            if (cx > 0 && cell[c - 1] == 1) { cell[c - 1] = 2; stack[sp++] = c - 1; }
            if (cx < gw - 1 && cell[c + 1] == 1) { cell[c + 1] = 2; stack[sp++] = c + 1; }
            if (cy > 0 && cell[c - gw] == 1) { cell[c - gw] = 2; stack[sp++] = c - gw; }
            if (cy < gh - 1 && cell[c + gw] == 1) { cell[c + gw] = 2; stack[sp++] = c + gw; }
        }
        if (area > best) {
            best = area;
            bx0 = x0; by0 = y0; bx1 = x1; by1 = y1;
        }
    }
    free(cell);
    free(stack);
    /* a face covers at least 1/200 of the photo and some cells each way */
    if (best * 200 < gw * gh || bx1 - bx0 < 3 || by1 - by0 < 3)
        return 0;

    left = (float)(bx0 * step);
    top = (float)(by0 * step);
    bw = (float)((bx1 + 1) * step < imgWidth ? (bx1 + 1) * step : imgWidth) - left;
    bh = (float)((by1 + 1) * step < imgHeight ? (by1 + 1) * step : imgHeight) - top;
    faceShape(u, v);
    for (i = 0; i < 68; i++) {
        out[2 * i] = left + u[i] * bw;
        out[2 * i + 1] = top + v[i] * bh;
    }
    out[136] = left;
    out[137] = top;
    out[138] = left + bw;
    out[139] = top + bh;
    n = (*env)->GetArrayLength(env, landmarks);
    if (n > length) n = length;
    if (n > 140) n = 140;
    (*env)->SetFloatArrayRegion(env, landmarks, 0, n, out);
    return 1;
}
