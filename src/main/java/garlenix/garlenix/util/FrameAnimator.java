/*
 * Moves the pixels of a compositor's bitmap along a displacement field built from its control
 * points, scaled by how far into the loop a frame lies, and gives a triangular alpha for blending
 * passes. renderFrame reads the source pixels, asks getField for the field, and fills each output
 * pixel by pulling from a shifted source position through the bilinear sample. Building the field
 * costs one pass over every point per pixel, so getField keeps the last one in the shared
 * instance's fields and reuses it while the compositor, its points and the size stay the same.
 */
package garlenix.garlenix.util;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import garlenix.garlenix.model.ControlPoint;
import garlenix.garlenix.model.FrameCompositor;

/**
 * Renders a compositor's picture at a time of the loop: every pixel moves along the motion field,
 * which blends the arrows' vectors by inverse squared distance to their starts (stabilize points
 * blend in a zero vector).
 */
public class FrameAnimator {

    /**
     * One shared animator, so every caller reuses the same cached field.
     */
    private static FrameAnimator instance;

    /**
     * The compositor, arrows and size the cached field was computed for.
     */
    private FrameCompositor fieldCompositor;
    /**
     * A copy of the compositor's list taken when the field was built, so later additions or
     * removals in the compositor's own list make the equals check fail.
     */
    private List<ControlPoint> fieldPoints;
    private int fieldWidth, fieldHeight;
    /**
     * Displacement over a whole loop per pixel, row by row: dx at 2i, dy at 2i + 1.
     */
    private float[] field;

    public static FrameAnimator getInstance() {
        if (instance == null) {
            instance = new FrameAnimator();
        }
        return instance;
    }

    /**
     * The picture at time t (ms) of a durationMs loop: each pixel shows the source at its position
     * less t / durationMs of the field there. fps is the clip's frame rate; t already falls on a
     * frame.
     */
    public Bitmap renderFrame(FrameCompositor c, int durationMs, float fps, float t, Bitmap.Config config) {
        Bitmap bitmap = c.getBitmap();
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        // The field has two floats per pixel of this bitmap, in the same row-by-row order as src
        // and out.
        float[] f = getField(c, w, h);
        int[] src = new int[w * h], out = new int[w * h];
        bitmap.getPixels(src, 0, w, 0, 0, w, h);
        // Fraction of the loop elapsed: for t 500 and durationMs 2000, k is 0.25, so a pixel whose
        // field is (40, 0) shows the source 10 pixels to its left.
        float k = t / durationMs;
        for (int y = 0, i = 0; y < h; y++) {
            for (int x = 0; x < w; x++, i++) {
                // Each output pixel pulls from the source rather than being pushed to, so every
                // entry of out gets a value and none are left empty.
                out[i] = sample(src, w, h, x - k * f[2 * i], y - k * f[2 * i + 1]);
            }
        }
        Bitmap frame = Bitmap.createBitmap(w, h, config);
        frame.setPixels(out, 0, w, 0, 0, w, h);
        return frame;
    }

    /**
     * 0 at the loop's ends rising linearly to 255 at its middle. The falling half is 255 less the
     * rising one, so two passes half a loop apart add up to exactly 255.
     */
    public int getAlpha(int durationMs, float t) {
        // For durationMs 2000, half is 1000: t 250 gives round(63.75) = 64, and t 1250 gives 255 -
        // 64 = 191, which together make 255.
        float half = durationMs / 2f;
        return t < half ? Math.round(255 * t / half) : 255 - Math.round(255 * (t - half) / half);
    }

    /**
     * The field of the compositor's arrows, computed again only when the compositor, its arrows or
     * the size change.
     */
    private synchronized float[] getField(FrameCompositor c, int w, int h) {
        List<ControlPoint> points = c.getControlPoints();
        // The compositor is compared by identity, not by content; synchronized keeps two renders
        // from reading or replacing these fields at once.
        if (field != null && c == fieldCompositor && points.equals(fieldPoints) && w == fieldWidth && h == fieldHeight) {
            return field;
        }
        float[] f = new float[2 * w * h];
        for (int y = 0, i = 0; y < h; y++) {
            for (int x = 0; x < w; x++, i++) {
                double sum = 0, dx = 0, dy = 0;
                for (ControlPoint p : points) {
                    // Weight is 1 / d2: a pixel at distance 1 from arrow A and 2 from arrow B
                    // weighs them 1 and 0.25, so A's vector makes up 80% of the blend.
                    double d2 = (x - p.getX()) * (x - p.getX()) + (y - p.getY()) * (y - p.getY());
                    if (d2 == 0) {
                        // On an arrow's start its own vector holds.
                        sum = 1;
                        dx = p.getX2() - p.getX();
                        dy = p.getY2() - p.getY();
                        // Replacing the running sums instead of adding to them, then leaving the
                        // loop, avoids the division by zero and gives the other points no weight.
                        break;
                    }
                    sum += 1 / d2;
                    dx += (p.getX2() - p.getX()) / d2;
                    dy += (p.getY2() - p.getY()) / d2;
                }
                // sum stays 0 only when there are no points at all; the array's zero fill then
                // leaves every pixel where it is.
                if (sum > 0) {
                    f[2 * i] = (float) (dx / sum);
                    f[2 * i + 1] = (float) (dy / sum);
                }
            }
        }
        // The cache is replaced only after the whole field is built.
        fieldCompositor = c;
        fieldPoints = new ArrayList<>(points);
        fieldWidth = w;
        fieldHeight = h;
        field = f;
        return f;
    }

    /**
     * Bilinear sample of the ARGB pixels at (x, y), clamped to the picture's edges.
     */
    private static int sample(int[] px, int w, int h, float x, float y) {
        // Clamping makes positions pushed past an edge repeat the edge pixel.
        x = Math.max(0, Math.min(w - 1, x));
        y = Math.max(0, Math.min(h - 1, y));
        // After the clamp x and y are never negative, so the cast rounds down.
        int x0 = (int) x, y0 = (int) y;
        // On the last column or row both taps are the same pixel, so the index never leaves the
        // array.
        int x1 = Math.min(x0 + 1, w - 1), y1 = Math.min(y0 + 1, h - 1);
        float fx = x - x0, fy = y - y0;
        int a = px[y0 * w + x0], b = px[y0 * w + x1], c = px[y1 * w + x0], d = px[y1 * w + x1];
        int out = 0;
        // Each of the four 8-bit channels is blended on its own: with fx 0.25 and fy 0, a channel
        // of 0 at a and 200 at b gives 50. Each rounded value stays within 0 to 255, so it never
        // spills into the next channel.
        for (int s = 0; s < 32; s += 8) {
            float top = ((a >>> s) & 255) * (1 - fx) + ((b >>> s) & 255) * fx;
            float bottom = ((c >>> s) & 255) * (1 - fx) + ((d >>> s) & 255) * fx;
            out |= Math.round(top * (1 - fy) + bottom * fy) << s;
        }
        return out;
    }
}
