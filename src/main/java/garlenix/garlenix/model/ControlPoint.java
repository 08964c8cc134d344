/*
 * Holds one arrow or stabilize point in image pixels, draws it over the picture at any zoom, and
 * answers distance and nearness tests. All instances share one static Paint that paint() recolours
 * on every call, so drawing has to stay on a single thread.
 */
package garlenix.garlenix.model;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * A motion arrow from (x, y) to (x2, y2) in image pixels: over one loop the picture around its
 * start moves by (x2 - x, y2 - y). A stabilize point has both ends equal and holds its
 * surroundings still.
 */
public class ControlPoint {

    private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * The coordinates are final, so changing an arrow means replacing it with a new instance.
     */
    private final float x, y, x2, y2;
    /**
     * True while the arrow is picked by the Select tool; it is then drawn in the selection colour.
     */
    private boolean selected;

    public ControlPoint(float x, float y, float x2, float y2) {
        this.x = x;
        this.y = y;
        this.x2 = x2;
        this.y2 = y2;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getX2() {
        return x2;
    }

    public float getY2() {
        return y2;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isStabilize() {
        // An exact comparison works here because stabilize points are built with both ends taken
        // from the same values.
        return x == x2 && y == y2;
    }

    /**
     * Line colour with the given alpha: yellow when selected, blue for a stabilize point, white
     * for an arrow.
     */
    private Paint paint(int alpha, Paint.Style style) {
        paint.setColor(selected ? Color.YELLOW : isStabilize() ? Color.BLUE : Color.WHITE);
        paint.setAlpha(alpha);
        paint.setStyle(style);
        return paint;
    }

    /**
     * Sizes are divided by scale so the line keeps its on-screen width at that zoom.
     */
    public void drawLine(Canvas c, int alpha, float scale) {
        paint(alpha, Paint.Style.STROKE).setStrokeWidth(Sizes.lineWidth / scale);
        c.drawLine(x, y, x2, y2, paint);
    }

    /**
     * A ring at the start and a dot at the end; a stabilize point shows both on the same spot.
     */
    public void drawEnds(Canvas c, int alpha, float scale) {
        paint(alpha, Paint.Style.STROKE).setStrokeWidth(Sizes.lineWidth / scale);
        c.drawCircle(x, y, Sizes.endRadius / scale, paint);
        // The dot has half the ring's radius; the stroke width left on the shared paint by the
        // first call has no effect on a FILL draw.
        c.drawCircle(x2, y2, Sizes.endRadius / (2 * scale), paint(alpha, Paint.Style.FILL));
    }

    /**
     * Distance between the two start points.
     */
    public double distanceTo(ControlPoint other) {
        return Math.hypot(other.x - x, other.y - y);
    }

    /**
     * True when p's start lies within radius of this arrow's segment (of the point itself for a
     * stabilize point).
     */
    public boolean isNear(ControlPoint p, double radius) {
        double dx = x2 - x, dy = y2 - y;
        double lengthSquared = dx * dx + dy * dy;
        // Position of p's projection along the segment, 0 at the start and 1 at the end.
        double along = lengthSquared == 0 ? 0 : ((p.x - x) * dx + (p.y - y) * dy) / lengthSquared;
        // Clamping picks the nearest point on the segment. For the segment (0,0)-(10,0), p at
        // (5,3) gives along 0.5 and distance 3, while p at (-4,3) clamps to 0 and gives distance
        // 5.
        along = Math.max(0, Math.min(1, along));
        return Math.hypot(p.x - (x + along * dx), p.y - (y + along * dy)) <= radius;
    }

    /**
     * A new point with all four coordinates multiplied by s.
     */
    public ControlPoint scale(float s) {
        // Used to fit arrows to a resized copy of the picture, such as the preview.
        return new ControlPoint(x * s, y * s, x2 * s, y2 * s);
    }
}
