/*
 * Bundles a picture and its arrows as one unit. The original source keeps fixing the frame size
 * even after the picture that is moved has been replaced.
 */
package garlenix.garlenix.model;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds what FrameAnimator animates: the picture and the arrows that move it, in its pixels.
 */
public class FrameCompositor {

    /**
     * Gives the frame size.
     */
    private final Bitmap source;
    /**
     * The picture that is moved; the source until setBitmap.
     */
    private Bitmap bitmap;
    /**
     * Starts empty; getControlPoints returns this same list, so callers can change it in place.
     */
    private final List<ControlPoint> controlPoints = new ArrayList<>();

    public FrameCompositor(Bitmap source) {
        this.source = source;
        this.bitmap = source;
    }

    public void addControlPoint(ControlPoint point) {
        controlPoints.add(point);
    }

    public List<ControlPoint> getControlPoints() {
        return controlPoints;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * A blank mutable bitmap of the source's size.
     */
    public Bitmap createBitmap(Bitmap.Config config) {
        // Always uses the source's size, even after setBitmap.
        return Bitmap.createBitmap(source.getWidth(), source.getHeight(), config);
    }
}
