/* BeMakeup native library: the pixel work of the beauty tools (teeth, skin, retouch, merge, slim, heal). */
#include <stdlib.h>
#include <string.h>
#include "bemakeup.h"

#define CH(p, s) (((p) >> (s)) & 0xFF)

static int clamp255(float v)
{
    return v < 0 ? 0 : (v > 255 ? 255 : (int)(v + 0.5f));
}

static uint32_t pixelAt(const uint32_t *img, int x, int y)
{
    x = x < 0 ? 0 : (x >= imgWidth ? imgWidth - 1 : x);
    y = y < 0 ? 0 : (y >= imgHeight ? imgHeight - 1 : y);
    return img[(size_t)y * imgWidth + x];
}

/* stride of a mask copied out of an ALPHA_8 bitmap `rows` high (its rows may be padded) */
static int maskStride(JNIEnv *env, jbyteArray mask, int width, int rows)
{
    int n = (*env)->GetArrayLength(env, mask);
    return rows > 0 && n / rows >= width ? n / rows : -1;
}

/* mean of a (2r+1)^2 window, edges clamped to the valid part */
static void boxMean(const float *in, float *out, float *tmp, int w, int h, int r)
{
    int x, y;
    for (y = 0; y < h; y++) {
        const float *row = in + (size_t)y * w;
        float sum = 0;
        int lo = 0, hi = -1;
        for (x = 0; x < w; x++) {
            while (hi < x + r && hi < w - 1) sum += row[++hi];
            while (lo < x - r) sum -= row[lo++];
            tmp[(size_t)y * w + x] = sum / (hi - lo + 1);
        }
    }
    for (x = 0; x < w; x++) {
        float sum = 0;
        int lo = 0, hi = -1;
        for (y = 0; y < h; y++) {
            while (hi < y + r && hi < h - 1) sum += tmp[(size_t)(++hi) * w + x];
            while (lo < y - r) sum -= tmp[(size_t)(lo++) * w + x];
            out[(size_t)y * w + x] = sum / (hi - lo + 1);
        }
    }
}

/* Edge-preserving smoothing (local mean/variance filter) of src into dst: flat areas (skin) go to their local mean,
   edges whose variance is well above sigma^2 stay. sharpen > 0 instead adds back sharpen * (pixel - local mean). */
static void filterImage(const uint32_t *src, uint32_t *dst, int radius, float sigma, float sharpen)
{
    size_t n = (size_t)imgWidth * imgHeight, i;
    float *val = malloc(n * sizeof(float)), *mean = malloc(n * sizeof(float));
    float *sq = malloc(n * sizeof(float)), *tmp = malloc(n * sizeof(float));
    int shift;
    if (!val || !mean || !sq || !tmp) {
        memcpy(dst, src, n * 4);
        free(val); free(mean); free(sq); free(tmp);
        return;
    }
    for (i = 0; i < n; i++)
        dst[i] = src[i] & 0xFF000000u;
    for (shift = 0; shift <= 16; shift += 8) {
        for (i = 0; i < n; i++)
            val[i] = (float)CH(src[i], shift);
        boxMean(val, mean, tmp, imgWidth, imgHeight, radius);
        if (sharpen <= 0) {
            for (i = 0; i < n; i++)
                sq[i] = val[i] * val[i];
            boxMean(sq, sq, tmp, imgWidth, imgHeight, radius);
        }
        for (i = 0; i < n; i++) {
            float out;
            if (sharpen > 0)
                out = val[i] + sharpen * (val[i] - mean[i]);
            else {
                float var = sq[i] - mean[i] * mean[i];
                float k = var < 0 ? 0 : var / (var + sigma * sigma);
                out = mean[i] + k * (val[i] - mean[i]);
            }
            dst[i] |= (uint32_t)clamp255(out) << shift;
        }
    }
    free(val); free(mean); free(sq); free(tmp);
}

static int smoothRadius(void)
{
    int r = (imgWidth < imgHeight ? imgWidth : imgHeight) / 150;
    return r < 2 ? 2 : r;
}

/* (rect {left,top,right,bottom}, ALPHA_8 mask of the rect, level 1..99): whitens the masked teeth of the image the editor
   started from (layer 3: the photo, or the filtered photo of a look) into layer 2, so a new level replaces the last one */
JNIEXPORT void JNICALL Java_com_sytetra_android_BeMakeup_NativeFunc_procTeethWhiten(JNIEnv *env, jclass cls, jintArray rect, jbyteArray mask, jint level)
{
    jint r[4];
    jbyte *m;
    int x, y, w, h, stride;
    if (!layers[2])
        return;
    (*env)->GetIntArrayRegion(env, rect, 0, 4, r);
    w = r[2] - r[0];
    h = r[3] - r[1];
    stride = maskStride(env, mask, w, h);
    if (w <= 0 || stride < 0)
        return;
    copyLayer(2, 3);
    m = (*env)->GetByteArrayElements(env, mask, NULL);
    for (y = 0; y < h; y++) {
        int py = r[1] + y;
        if (py < 0 || py >= imgHeight)
            continue;
        for (x = 0; x < w; x++) {
            int px = r[0] + x;
            uint32_t *p;
            float t, lum, c[3];
            int k;
            if (px < 0 || px >= imgWidth || !(uint8_t)m[(size_t)y * stride + x])
                continue;
            p = layers[2] + (size_t)py * imgWidth + px;
            t = level / 100.0f * (uint8_t)m[(size_t)y * stride + x] / 255.0f;
            c[0] = CH(*p, 16); c[1] = CH(*p, 8); c[2] = CH(*p, 0);
            lum = 0.299f * c[0] + 0.587f * c[1] + 0.114f * c[2];
            for (k = 0; k < 3; k++) {
                c[k] += (lum - c[k]) * 0.8f * t;         /* less yellow */
                c[k] += (255 - c[k]) * 0.4f * t;         /* brighter */
            }
            *p = (*p & 0xFF000000u) | (clamp255(c[0]) << 16) | (clamp255(c[1]) << 8) | clamp255(c[2]);
        }
    }
    (*env)->ReleaseByteArrayElements(env, mask, m, JNI_ABORT);
    markWritten(2);
}

/* (1, style 0 smooth | 1 sharpen, strength 1..99): on the editor-start photo (layer 1) into layer 2 */
JNIEXPORT void JNICALL Java_com_sytetra_android_BeMakeup_NativeFunc_procBeautySkin(JNIEnv *env, jclass cls, jint unused, jint style, jint strength)
{
    if (!layers[2])
        return;
    if (style == 0)
        filterImage(layers[1], layers[2], smoothRadius(), 2 + strength * 0.4f, 0);
    else
        filterImage(layers[1], layers[2], 1, 0, strength / 100.0f * 1.5f);
    markWritten(2);
}

/* 1: automatic smoothing of the editor-start photo into layer 2; -1: keep layer 3 as the base of procMergeFilter(0, ..) */
JNIEXPORT void JNICALL Java_com_sytetra_android_BeMakeup_NativeFunc_procAutoRetouch(JNIEnv *env, jclass cls, jint step)
{
    if (!layers[2])
        return;
    if (step >= 0) {
        filterImage(layers[1], layers[2], smoothRadius(), 20, 0);
        markWritten(2);
    }
    else {
        if (!retouchBase)
            retouchBase = malloc((size_t)imgWidth * imgHeight * 4);
        if (retouchBase)
            memcpy(retouchBase, layers[3], (size_t)imgWidth * imgHeight * 4);
    }
}

/* (style, alpha 0..255): layer2 = base*(1-a) + layer3*a, base = the kept retouch base (0) or layer 1 (1) */
JNIEXPORT void JNICALL Java_com_sytetra_android_BeMakeup_NativeFunc_procMergeFilter(JNIEnv *env, jclass cls, jint style, jint alpha)
{
    const uint32_t *base = (style == 0 && retouchBase) ? retouchBase : layers[1];
    size_t n = (size_t)imgWidth * imgHeight, i;
    int a = alpha < 0 ? 0 : (alpha > 255 ? 255 : alpha), shift;
    if (!layers[2])
        return;
    for (i = 0; i < n; i++) {
        uint32_t out = 0;
        for (shift = 0; shift <= 24; shift += 8)
            out |= (uint32_t)((CH(base[i], shift) * (255 - a) + CH(layers[3][i], shift) * a + 127) / 255) << shift;
        layers[2][i] = out;
    }
    markWritten(2);
}

/* (fromX, fromY, toX, toY, style): forward warp of layer 2 pushing the pixels around (fromX,fromY) toward (toX,toY);
   the image from before goes to layer 3 for undo */
JNIEXPORT jint JNICALL Java_com_sytetra_android_BeMakeup_NativeFunc_procImageSlim(JNIEnv *env, jclass cls, jint x1, jint y1, jint x2, jint y2, jint style)
{
    float mx = (float)(x2 - x1), my = (float)(y2 - y1), mm = mx * mx + my * my;
    float radius = (imgWidth < imgHeight ? imgWidth : imgHeight) / 6.0f, r2;
    int x, y, x0, xe, y0, ye;
    if (!layers[2])
        return 0;
    r2 = radius * radius;
    if (r2 < 2.25f * mm) {  /* at least 1.5 times the drag, bounded by 1.5 * (|mx| + |my|) */
        r2 = 2.25f * mm;
        radius = 1.5f * ((mx < 0 ? -mx : mx) + (my < 0 ? -my : my));
    }
    copyLayer(3, 2);
    x0 = x1 - (int)radius; xe = x1 + (int)radius;
    y0 = y1 - (int)radius; ye = y1 + (int)radius;
    for (y = y0 < 0 ? 0 : y0; y <= ye && y < imgHeight; y++) {
        for (x = x0 < 0 ? 0 : x0; x <= xe && x < imgWidth; x++) {
            float dx = (float)(x - x1), dy = (float)(y - y1), d2 = dx * dx + dy * dy, f, sx, sy, fx, fy;
            uint32_t p00, p10, p01, p11, out = 0;
            int ix, iy, shift;
            if (d2 >= r2)
                continue;
            f = (r2 - d2) / (r2 - d2 + mm);
            f *= f;
            sx = x - f * mx;
            sy = y - f * my;
            ix = (int)sx - (sx < (int)sx); iy = (int)sy - (sy < (int)sy);
            fx = sx - ix; fy = sy - iy;
            p00 = pixelAt(layers[3], ix, iy); p10 = pixelAt(layers[3], ix + 1, iy);
            p01 = pixelAt(layers[3], ix, iy + 1); p11 = pixelAt(layers[3], ix + 1, iy + 1);
            for (shift = 0; shift <= 24; shift += 8) {
                float top = CH(p00, shift) + (CH(p10, shift) - (float)CH(p00, shift)) * fx;
                float bot = CH(p01, shift) + (CH(p11, shift) - (float)CH(p01, shift)) * fx;
                out |= (uint32_t)clamp255(top + (bot - top) * fy) << shift;
            }
            layers[2][(size_t)y * imgWidth + x] = out;
        }
    }
    markWritten(2);
    return 1;
}

/* mean of a pixel and its two neighbours along (dx, dy), per channel, into c */
static void edgeColor(const uint32_t *img, int x, int y, int dx, int dy, float *c)
{
    int k, shift;
    for (shift = 0; shift <= 16; shift += 8) {
        float s = 0;
        for (k = -1; k <= 1; k++)
            s += CH(pixelAt(img, x + k * dx, y + k * dy), shift);
        c[shift / 8] = s / 3;
    }
}

/* (0, 0, left, top, size, 0, ALPHA_8 mask size x size): fills the masked patch of layer 2 from the skin just around it,
   weighting the four sides by nearness; the image from before goes to layer 3 for undo */
JNIEXPORT jint JNICALL Java_com_sytetra_android_BeMakeup_NativeFunc_procImageHeal(JNIEnv *env, jclass cls, jint unused1, jint unused2, jint left, jint top, jint size, jint unused3, jbyteArray mask)
{
    int stride = maskStride(env, mask, size, size), i, j, k;
    jbyte *m;
    if (!layers[2] || size <= 0 || stride < 0)
        return 0;
    copyLayer(3, 2);
    m = (*env)->GetByteArrayElements(env, mask, NULL);
    for (j = 0; j < size; j++) {
        int y = top + j;
        if (y < 0 || y >= imgHeight)
            continue;
        for (i = 0; i < size; i++) {
            int x = left + i, a = (uint8_t)m[(size_t)j * stride + i];
            float cl[3], cr[3], ct[3], cb[3], wl, wr, wt, wb, ws;
            uint32_t *p, out;
            if (x < 0 || x >= imgWidth || !a)
                continue;
            edgeColor(layers[3], left - 1, y, 0, 1, cl);
            edgeColor(layers[3], left + size, y, 0, 1, cr);
            edgeColor(layers[3], x, top - 1, 1, 0, ct);
            edgeColor(layers[3], x, top + size, 1, 0, cb);
            wl = 1.0f / (i + 1); wr = 1.0f / (size - i); wt = 1.0f / (j + 1); wb = 1.0f / (size - j);
            ws = wl + wr + wt + wb;
            p = layers[2] + (size_t)y * imgWidth + x;
            out = *p & 0xFF000000u;
            for (k = 0; k < 3; k++) {
                float fill = (cl[k] * wl + cr[k] * wr + ct[k] * wt + cb[k] * wb) / ws;
                float org = CH(*p, k * 8);
                out |= (uint32_t)clamp255(org + (fill - org) * a / 255.0f) << (k * 8);
            }
            *p = out;
        }
    }
    (*env)->ReleaseByteArrayElements(env, mask, m, JNI_ABORT);
    markWritten(2);
    return 1;
}

/* (buffer w x h, region left, top, width, height in photo pixels): fills the buffer in place with the skin colour around the
   region of the current working image (rows just above and below it, blended top to bottom), keeping each pixel's alpha */
JNIEXPORT void JNICALL Java_com_sytetra_android_BeMakeup_NativeFunc_procHealColor(JNIEnv *env, jclass cls, jintArray buffer, jint w, jint h, jint left, jint top, jint width, jint height)
{
    const uint32_t *img = layers[workLayer];
    jint *buf;
    int x, y, k, shift, band;
    if (!img || w <= 0 || h <= 0 || (*env)->GetArrayLength(env, buffer) < w * h)
        return;
    band = height / 8 < 2 ? 2 : height / 8;
    buf = (*env)->GetIntArrayElements(env, buffer, NULL);
    for (x = 0; x < w; x++) {
        int px = left + (int)((long)x * width / w);
        float above[3], below[3];
        for (shift = 0; shift <= 16; shift += 8) {
            float sa = 0, sb = 0;
            for (k = 1; k <= band; k++) {
                int ya = top - k, yb = top + height + k - 1;
                if (ya < 0) ya = yb;
                if (yb >= imgHeight) yb = ya;
                sa += CH(pixelAt(img, px, ya), shift);
                sb += CH(pixelAt(img, px, yb), shift);
            }
            above[shift / 8] = sa / band;
            below[shift / 8] = sb / band;
        }
        for (y = 0; y < h; y++) {
            float t = h > 1 ? (float)y / (h - 1) : 0.5f;
            uint32_t out = (uint32_t)buf[(size_t)y * w + x] & 0xFF000000u;
            for (k = 0; k < 3; k++)
                out |= (uint32_t)clamp255(above[k] + (below[k] - above[k]) * t) << (k * 8);
            buf[(size_t)y * w + x] = (jint)out;
        }
    }
    (*env)->ReleaseIntArrayElements(env, buffer, buf, 0);
}
