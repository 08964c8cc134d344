/*
 * Shows the photo under a zoom and pan transform, and converts between screen and image
 * coordinates for the editor's touch handling. setImage must come first: it supplies the photo,
 * the project's live point list, and the MaskEditor that fills the overlay on every draw. While a
 * preview plays, onDraw renders a fresh frame from the FrameCompositor that startPreview built,
 * and keeps rescheduling itself until stopPreview clears it. The static instance lets other
 * classes reach the most recently created view.
 */
package garlenix.garlenix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import garlenix.garlenix.model.ControlPoint;
import garlenix.garlenix.model.FrameCompositor;

/**
 * The editor's picture view. Draws the photo, MaskEditor's overlay and the arrows at the current
 * zoom and pan, maps screen points to image points, and plays the loop preview.
 */
public class DisplayHost extends View {
    /**
     * Frame rate of the preview, the export's 30 fps.
     */
    private static final float PREVIEW_FPS = 30f;
    /**
     * Longer side, in pixels, at which preview frames are rendered before being scaled up.
     */
    private static final int PREVIEW_SIZE = 360;
    /**
     * The last view constructed, the one MaskEditor works with.
     */
    private static DisplayHost instance;
    /**
     * The photo shown; null until setImage.
     */
    private Bitmap image;
    /**
     * Image-sized layer MaskEditor draws the mask, selection and cursor onto at every draw.
     */
    private Bitmap overlay;
    /**
     * The project's live list of arrows and stabilize points, in image coordinates.
     */
    private List<ControlPoint> points = new ArrayList<>();
    private MaskEditor editor;
    /**
     * Screen pixels per image pixel; fitted to the view, then changed by zoomBy.
     */
    private float scale = 1;
    /**
     * Screen position of the image's top-left corner.
     */
    private float offsetX, offsetY;
    /**
     * Bitmap filtering smooths the picture when it is zoomed, and the preview's alpha changes also
     * go through this paint.
     */
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * The preview being played; null while editing.
     */
    private FrameCompositor compositor;
    /**
     * Preview layers at preview size: the still (masked) part, and the frame the passes build up.
     */
    private Bitmap stillLayer, previewFrame;
    /**
     * Loop length of the preview in ms, and the uptime at which it started.
     */
    private int previewDuration;
    private long previewStart;

    public DisplayHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The most recently constructed view replaces any earlier one.
        instance = this;
    }

    public static DisplayHost getInstance() {
        return instance;
    }

    public static int getImageWidth() {
        // Valid only after setImage has run on the current instance.
        return instance.image.getWidth();
    }

    public static int getImageHeight() {
        return instance.image.getHeight();
    }

    public void forEachPoint(ShapeVisitor visitor) {
        for (ControlPoint point : points) {
            visitor.visit(point);
        }
    }

    /**
     * Shows the photo fitted to the view, with the given live list of points.
     */
    public void setImage(Bitmap image, List<ControlPoint> points, MaskEditor editor) {
        this.image = image;
        this.points = points;
        this.editor = editor;
        // A new overlay is allocated at image size for each photo.
        overlay = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        // Any running preview belongs to the previous photo, so it is stopped.
        stopPreview();
        // If the view has not been laid out yet, fit returns early and onSizeChanged fits the
        // image later.
        fit();
    }

    private void fit() {
        if (image == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // The whole image fits and is centred. For example, a 1080x1920 view and a 2000x1500 image
        // give scale min(0.54, 1.28) = 0.54, offsetX 0 and offsetY (1920 - 810) / 2 = 555.
        scale = Math.min(getWidth() / (float) image.getWidth(), getHeight() / (float) image.getHeight());
        offsetX = (getWidth() - image.getWidth() * scale) / 2;
        offsetY = (getHeight() - image.getHeight() * scale) / 2;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Any resize resets zoom and pan to the fitted view.
        fit();
    }

    public float getScale() {
        return scale;
    }

    /**
     * These invert onDraw's translate-then-scale. With scale 0.54 and offsetX 0, screen x 540 maps
     * to image x 1000, the middle of a 2000-pixel-wide image.
     */
    public float toImageX(float screenX) {
        return (screenX - offsetX) / scale;
    }

    public float toImageY(float screenY) {
        return (screenY - offsetY) / scale;
    }

    /**
     * Zooms by factor about the screen point (focusX, focusY), which stays over the same image
     * point.
     */
    public void zoomBy(float factor, float focusX, float focusY) {
        // The image point under the focus is (focus - offset) / scale, and this offset keeps it
        // there after scale grows by factor. For example, with offset 0, focus 100 and factor 2,
        // the offset becomes -100, and (100 + 100) / 2s still equals 100 / s.
        offsetX = focusX - (focusX - offsetX) * factor;
        offsetY = focusY - (focusY - offsetY) * factor;
        // There are no bounds, so repeated pinches keep changing the scale without limit.
        scale *= factor;
        invalidate();
    }

    public void panBy(float dx, float dy) {
        offsetX += dx;
        offsetY += dy;
        invalidate();
    }

    /**
     * Plays the loop of the photo, mask and points as MotionPictureTask renders it, at preview
     * size and without the logo: two passes half a loop apart, each with FrameAnimator's alpha,
     * then the still layer.
     */
    public void startPreview(Bitmap mask, int durationMs) {
        // The ratio is capped at 1 so small photos are not scaled up; for example, 2000x1500 gives
        // a ratio of 0.18 and a 360x270 preview.
        float ratio = Math.min(1f, PREVIEW_SIZE / (float) Math.max(image.getWidth(), image.getHeight()));
        int width = Math.round(image.getWidth() * ratio);
        int height = Math.round(image.getHeight() * ratio);
        Bitmap background = Bitmap.createScaledBitmap(image, width, height, true);
        Bitmap foreground = mask == null ? null : Bitmap.createScaledBitmap(mask, width, height, true);

        compositor = new FrameCompositor(MediaUtils.cutOutMask(background, foreground, Bitmap.Config.ARGB_8888));
        for (ControlPoint point : points) {
            // The points are scaled copies, so they match preview pixels while the project's own
            // points stay untouched.
            compositor.addControlPoint(point.scale(ratio));
        }
        // A second cutOutMask call provides the picture the compositor moves, separate from the
        // call that gave it its size source.
        compositor.setBitmap(MediaUtils.cutOutMask(background, foreground, Bitmap.Config.ARGB_8888));
        stillLayer = MediaUtils.compositeBitmaps(background, foreground, Bitmap.Config.ARGB_8888);
        // A mutable copy, so a Canvas can draw on it; it is not cleared between frames, so each
        // frame is drawn over the previous one.
        previewFrame = background.copy(Bitmap.Config.ARGB_8888, true);
        previewDuration = durationMs;
        // Uptime is the preview clock, so changes to the wall clock do not shift the loop.
        previewStart = SystemClock.uptimeMillis();
        invalidate();
    }

    public void stopPreview() {
        // Dropping the compositor ends the redraw loop in onDraw and returns the view to editing
        // mode.
        compositor = null;
        invalidate();
    }

    public boolean isPlaying() {
        return compositor != null;
    }

    private void renderPreviewFrame() {
        FrameAnimator animator = FrameAnimator.getInstance();
        // t is the position in the loop, and the second pass runs half a loop ahead. For example,
        // with a duration of 6000 and 7000 ms elapsed, t = 1000 and t2 = 4000.
        float t = (SystemClock.uptimeMillis() - previewStart) % previewDuration;
        float t2 = (t + previewDuration / 2f) % previewDuration;
        Canvas canvas = new Canvas(previewFrame);

        paint.setAlpha(animator.getAlpha(previewDuration, t));
        canvas.drawBitmap(animator.renderFrame(compositor, previewDuration, PREVIEW_FPS, t, Bitmap.Config.ARGB_8888), 0, 0, paint);
        paint.setAlpha(animator.getAlpha(previewDuration, t2));
        canvas.drawBitmap(animator.renderFrame(compositor, previewDuration, PREVIEW_FPS, t2, Bitmap.Config.ARGB_8888), 0, 0, paint);
        // The alpha is reset so the still layer fully covers the moving passes and later draws
        // with this paint are not faded.
        paint.setAlpha(255);
        canvas.drawBitmap(stillLayer, 0, 0, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (image == null) {
            return;
        }
        // The order matters: translate then scale maps image pixel p to offset + p * scale, which
        // is the mapping toImageX and toImageY invert.
        canvas.translate(offsetX, offsetY);
        canvas.scale(scale, scale);

        if (compositor != null) {
            renderPreviewFrame();
            // The small preview frame is stretched into the image's rectangle, and the canvas
            // transform then zooms it just like the photo.
            canvas.drawBitmap(previewFrame, null, new RectF(0, 0, image.getWidth(), image.getHeight()), paint);
            // Schedules the next frame in round(1000 / 30) = 33 ms; the loop ends once stopPreview
            // clears the compositor.
            postInvalidateDelayed(Math.round(1000 / PREVIEW_FPS));
            return;
        }

        canvas.drawBitmap(image, 0, 0, paint);
        // The overlay is cleared on every draw because MaskEditor redraws it from scratch at the
        // current scale.
        overlay.eraseColor(Color.TRANSPARENT);
        editor.drawOverlay(overlay, scale);
        canvas.drawBitmap(overlay, 0, 0, paint);
        // Points are drawn last, on top of the mask, and ControlPoint divides their widths by
        // scale.
        for (ControlPoint point : points) {
            point.drawLine(canvas, 255, scale);
            point.drawEnds(canvas, 255, scale);
        }
    }

    /**
     * Called once for each point shown.
     */
    public interface ShapeVisitor {
        void visit(ControlPoint shape);
    }
}
