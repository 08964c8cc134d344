/*
 * Drives the tool bar of a mask-painting screen and keeps the mask itself. One shared instance,
 * fetched with getInstance, binds the activity's tool buttons, two seek bars and two panels, and
 * reports each tool choice and slider change to a ToolListener. Clicks reach onClick, which shows
 * the pressed twin of the chosen tool, sets toolMode and, for the mask, erase and sequence tools,
 * opens the size panel; BrushSeekListener reads that panel's shared bar according to toolMode.
 * Painting goes through keepAt and eraseAt, which stamp or clear a blurred circle in
 * BrushRenderer's image-sized mask, and drawOverlay paints that mask, the dashed selection box and
 * the brush outline onto a frame. setListener must come before a tool button is clicked or a
 * slider is dragged, since those paths call the listener without a null check.
 */
package garlenix.garlenix.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import java.text.NumberFormat;

import garlenix.garlenix.R;
import garlenix.garlenix.model.ControlPoint;
import garlenix.garlenix.model.Sizes;

/**
 * Acts as the click listener for every tool button and its pressed twin, so all tool switching
 * goes through onClick.
 */
public class MaskEditor implements View.OnClickListener {
    // Tool modes reported by getToolMode()
    private static final int MODE_NONE = 0;
    private static final int MODE_MOTION = 1;
    private static final int MODE_STABILIZE = 2;
    private static final int MODE_MASK = 3;
    private static final int MODE_SELECT = 4;
    private static final int MODE_SEQUENCE = 5;
    private static final int MODE_ERASE = 6;
    private static final int MODE_ZOOM = 7;

    /**
     * Width of the brush outline and dashes in bitmap pixels at scale 1; drawOverlay divides it by
     * the zoom scale but never lets it drop below half, i.e. 2.
     */
    private static float strokeWidth = 4.0f;
    /**
     * Held statically and replaced on every getInstance call; initViews and the speed preview
     * reach views and resources through it.
     */
    private static Activity activity;
    /**
     * Limits for the sequence length set with the size bar, whose range is their difference, 216.
     */
    public static final int maxSequenceSize = 240;
    public static final int minSequenceSize = 24;
    private Paint fillPaint;
    /**
     * Used only as the starting sequence length, 64, which lies inside the 24 to 240 sequence
     * range.
     */
    private static final int defaultRadius = 64;
    /**
     * Created once and kept from then on, so brush size, sequence size, speed and the listener
     * survive later getInstance calls even though views and the renderer are rebuilt.
     */
    private static MaskEditor instance = null;
    private Paint dashPaint;
    /**
     * Together with startPoint and endPoint, decides whether drawOverlay draws the dashed
     * selection box; selectRegion sets it and setHasSelection lets callers drop it.
     */
    private boolean hasSelection;
    /**
     * When true, drawOverlay outlines the brush at the last dab point.
     */
    private boolean cursorVisible;
    private ToolListener listener;
    private ControlPoint endPoint;
    private ControlPoint startPoint;
    private ImageButton stabilizeHoverButton;
    private ImageButton motionHoverButton;
    private ImageButton maskHoverButton;
    private ImageButton motionButton;
    private ImageButton zoomButton;
    private ImageButton zoomHoverButton;
    private ImageButton selectHoverButton;
    private ImageButton sequenceHoverButton;
    private ImageButton sequenceButton;
    private ImageButton selectButton;
    private ImageButton stabilizeButton;
    private ImageButton maskButton;
    private ImageButton eraseButton;
    private ImageButton eraseHoverButton;
    private ImageButton deleteButton;
    private Paint outlinePaint;
    /**
     * Last point passed to keepAt or eraseAt, in the same coordinates as the mask dabs; the cursor
     * outline is centered here.
     */
    private float touchX;
    private float touchY;
    private SeekBar brushSeekBar;
    private RelativeLayout maskSizePanel;
    /**
     * Brush radius in pixels at scale 1, kept in 3 to 100 by the brush bar (max 97, plus 3).
     */
    private int brushSize;
    private BrushRenderer renderer;
    private int alpha;
    private RelativeLayout speedPanel;
    /**
     * Preview duration in milliseconds, between 2000 and 10000 when it comes from the speed bar;
     * 10000 corresponds to progress 0.
     */
    private int speedMs;
    private SeekBar speedSeekBar;
    private ImageView previewImage;
    /**
     * Length in pixels of the sequence line, kept in 24 to 240 by the shared brush bar.
     */
    private int sequenceSize;
    /**
     * Tracks only the speed panel, through showPanel and hidePanel.
     */
    private boolean panelOpen;
    private boolean actionActive;
    /**
     * Last value given to setToolsEnabled; only a change from false to true resets the panels.
     */
    private boolean toolsEnabled;
    /**
     * One of the MODE_ constants; decides how the shared brush bar is read and which color the
     * brush cursor gets.
     */
    private int toolMode;

    /**
     * Sets defaults only; views and the renderer are attached by initViews, so the instance can't
     * be used until getInstance has run with an activity.
     */
    private MaskEditor() {
        cursorVisible = false;
        hasSelection = false;
        panelOpen = false;

        brushSize = 20;
        sequenceSize = defaultRadius;
        speedMs = 10000;
        toolMode = MODE_NONE;
        alpha = 150;
        toolsEnabled = true;
        actionActive = false;
    }

    /**
     * Returns the shared instance and, on each call, rebinds it to the given activity and re-runs
     * initViews. Because initViews builds a new BrushRenderer, any mask painted before a repeated
     * call is dropped.
     */
    public static MaskEditor getInstance(Activity activity) {
        if (instance == null) {
            instance = new MaskEditor();
        }
        MaskEditor.activity = activity;

        instance.initViews();

        prepare();
        return instance;
    }

    public static void prepare() {
    }

    /**
     * Returns the renderer's live mask, not a copy, so later dabs change the returned bitmap; the
     * result is null before the first keepAt, after setBitmap(null), or when there is no instance.
     */
    public static Bitmap getRenderedBitmap() {
        if (instance != null) {
            return instance.renderer.maskBitmap;
        }
        return null;
    }

    /**
     * Unlike getAlpha and getColor this has no fallback, so getInstance must have run first; the
     * renderer reads it on every dab.
     */
    public static int getBrushSize() {
        return instance.brushSize;
    }

    public static int getAlpha() {
        if (instance == null) {
            return 150;
        }
        return instance.alpha;
    }

    /**
     * Reports the overlay paint's full ARGB value, whose alpha byte is the overlay alpha set in
     * initViews.
     */
    public static int getColor() {
        if (instance == null) {
            return Color.RED;
        }
        return instance.renderer.getColor();
    }

    /**
     * Draws a sample of the sequence line for previewSequence: a horizontal line of length
     * sequenceSize with 5-pixel margins. For the default 64 the bitmap is 74 by 10 and the line
     * runs from x 5 to 69 at y 5.
     */
    private Bitmap createLineBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(10 + sequenceSize, 10, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        ControlPoint cp = new ControlPoint(5, 5,
                sequenceSize + 5, 5);
        cp.drawLine(canvas, 255, 1);
        cp.drawEnds(canvas, 255, 1);
        return bitmap;
    }

    /**
     * Draws the brush preview for previewBrush: a filled circle with the brush radius and a white
     * outline, on a square padded by one stroke width per side. With brush 20 and stroke 4 the
     * bitmap is 48 by 48 and the circle is centered at 24, so the 2-pixel outer half of the stroke
     * fits. Callers set toolMode first because the fill is red in mask mode and green otherwise.
     */
    private Bitmap createCursorBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(
                Math.round(2 * getBrushSize() + 2 * strokeWidth),
                Math.round(2 * getBrushSize() + 2 * strokeWidth),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The outline paint is shared with drawOverlay, which narrows it for the zoom scale, so it
        // is reset to the unscaled width here.
        outlinePaint.setStrokeWidth(strokeWidth);

        if (toolMode == MODE_MASK) {
            fillPaint.setColor(Color.RED);
        } else {
            fillPaint.setColor(Color.GREEN);
        }

        canvas.drawCircle(Math.round(bitmap.getWidth() / 2.0f),
                Math.round(bitmap.getHeight() / 2.0f),
                getBrushSize(), fillPaint);
        canvas.drawCircle(Math.round(bitmap.getWidth() / 2.0f),
                Math.round(bitmap.getHeight() / 2.0f),
                getBrushSize(), outlinePaint);

        return bitmap;
    }

    /**
     * Removes a brush circle from the mask and returns a new image-sized bitmap holding only the
     * part of the mask that lay under that circle, or null when no mask exists yet. The touch
     * point is stored first so the cursor outline follows even when nothing is removed.
     */
    public Bitmap eraseAt(float x, float y, float scale) {
        touchX = x;
        touchY = y;

        return renderer.keepCircle(x, y, scale);
    }

    /**
     * Gives the blur the renderer applies to dabs at this scale, or null before initViews has
     * created the renderer.
     */
    public BlurMaskFilter createBlurFilter(float scale) {
        if (renderer != null) {
            return renderer.createBlurFilter(scale);
        }

        return null;
    }

    /**
     * Moves the speed bar to match a duration; its progress is 10000 minus the milliseconds, so
     * 6000 ms gives 4000. The bar's listener then recomputes speedMs from the clamped progress, so
     * values outside 2000 to 10000 end up at the nearer limit. These changes are not from the
     * user, so no badge is drawn and the listener is not told.
     */
    public void setSpeed(int speedMs) {
        this.speedMs = speedMs;
        // nudge the bar so the change listener fires even when the progress is unchanged
        speedSeekBar.setProgress(1);
        speedSeekBar.setProgress(2);
        speedSeekBar.setProgress(10000 - speedMs);
    }

    /**
     * A null bitmap drops the mask so the next keepAt starts an empty one; otherwise the renderer
     * works on its own mutable copy and leaves the caller's bitmap untouched.
     */
    public void setBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            renderer.clearBitmap();
        } else {
            renderer.setBitmap(bitmap);
        }
    }

    /**
     * Paints, in order, the mask at overlay alpha, the dashed selection box and the brush outline
     * onto the given bitmap, which must be mutable since a Canvas is built on it. Widths and dash
     * lengths are divided by the scale so they keep a steady on-screen size.
     */
    public void drawOverlay(Bitmap bitmap, float scale) {
        renderer.drawOnto(bitmap);

        Canvas canvas = new Canvas(bitmap);
        // Example: stroke 4 at scale 1 gives 4, and at scale 4 gives max(1, 2) = 2, so lines never
        // get thinner than half the stroke.
        float lineWidth = Math.max(strokeWidth / scale, strokeWidth / 2);

        if (startPoint != null && endPoint != null && hasSelection) {
            // Dashes are Sizes.dashLength long with gaps twice as long, both shrunk by the scale.
            dashPaint.setPathEffect(
                    new DashPathEffect(
                            new float[]{Sizes.dashLength / scale, (Sizes.dashLength * 2.0f) / scale},
                            0));
            dashPaint.setStrokeWidth(lineWidth);
            canvas.drawRect(startPoint.getX(), startPoint.getY(), endPoint.getX(), endPoint.getY(), dashPaint);

            Log.w("-----tamStroke", lineWidth + "");
        }

        if (cursorVisible) {
            outlinePaint.setStrokeWidth(lineWidth);
            // Uses the same radius as the dabs, brush size over scale, so the outline matches what
            // keepAt and eraseAt paint.
            canvas.drawCircle(touchX, touchY, getBrushSize() / scale, outlinePaint);
        }
    }

    public void setListener(ToolListener listener) {
        this.listener = listener;
    }

    /**
     * Marks the points that fall in the box spanned by the two corners, whatever the drag
     * direction, and keeps the corners for drawOverlay's dashed box.
     */
    public void selectRegion(ControlPoint currentPoint, ControlPoint endPoint, final float scale) {
        this.startPoint = currentPoint;
        this.endPoint = endPoint;

        // Min and max are taken per axis so a drag up or to the left still gives a valid Rect;
        // corners (50,80) and (10,20) give left 10, top 20, right 50, bottom 80.
        final Rect bounds = new Rect(Math.round(endPoint.getX() < currentPoint.getX() ? endPoint.getX() : currentPoint.getX()),
                Math.round(endPoint.getY() < currentPoint.getY() ? endPoint.getY() : currentPoint.getY()),
                Math.round(endPoint.getX() > currentPoint.getX() ? endPoint.getX() : currentPoint.getX()),
                Math.round(endPoint.getY() > currentPoint.getY() ? endPoint.getY() : currentPoint.getY()));

        hasSelection = true;

        DisplayHost.getInstance().forEachPoint(new DisplayHost.ShapeVisitor() {
            @Override
            public void visit(ControlPoint shape) {
                // Every point's flag is set fresh, so earlier selections outside the box are
                // cleared; Rect.contains excludes the right and bottom edges, so a point exactly
                // on them stays unselected.
                shape.setSelected(bounds.contains(Math.round(shape.getX()), Math.round(shape.getY())));
            }
        });

        // A drag no longer than 20 times the scale counts as a tap; at scale 1.5, corners within
        // 30 pixels start this pass, which also selects points near the start corner using the
        // same 30 as the distance.
        if (currentPoint.distanceTo(endPoint) <= scale * 20.0) {
            DisplayHost.getInstance().forEachPoint(new DisplayHost.ShapeVisitor() {
                @Override
                public void visit(ControlPoint shape) {
                    if (shape.isNear(currentPoint, scale * 20.0)) {
                        shape.setSelected(true);
                        // Only the tap path shows the delete button; a box drag in this method
                        // leaves it as it was.
                        deleteButton.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    public void setHasSelection(boolean hasSelection) {
        this.hasSelection = hasSelection;
    }

    /**
     * Adds a brush circle to the mask, creating an image-sized mask on first use, and returns a
     * new bitmap holding only the part of the circle that was not already masked.
     */
    public Bitmap keepAt(float x, float y, float scale) {
        touchX = x;
        touchY = y;

        return renderer.eraseCircle(x, y, scale);
    }

    public void setCursorVisible(boolean visible) {
        cursorVisible = visible;
    }

    public void setDeleteButtonVisible(boolean visible) {
        deleteButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setMaskPanelVisible(boolean visible) {
        maskSizePanel.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setSpeedPanelVisible(boolean visible) {
        speedPanel.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Unselects every point and hides the delete button; hasSelection is not reset, so the dashed
     * box stays drawn until setHasSelection(false).
     */
    public void clearSelection() {
        DisplayHost.getInstance().forEachPoint(new DeselectAction(this));
        deleteButton.setVisibility(View.INVISIBLE);
    }

    /**
     * On a change from disabled to enabled, closes both panels and hides the delete button before
     * re-enabling. Only the normal tool buttons are switched here; the pressed twins keep the
     * disabled state initViews gave them.
     */
    public void setToolsEnabled(boolean enabled) {
        if (enabled && !toolsEnabled) {
            panelOpen = false;
            maskSizePanel.setVisibility(View.INVISIBLE);
            speedPanel.setVisibility(View.INVISIBLE);
            deleteButton.setVisibility(View.INVISIBLE);
        }

        toolsEnabled = enabled;

        stabilizeButton.setEnabled(enabled);
        motionButton.setEnabled(enabled);
        sequenceButton.setEnabled(enabled);
        maskButton.setEnabled(enabled);
        eraseButton.setEnabled(enabled);
        selectButton.setEnabled(enabled);
        zoomButton.setEnabled(enabled);
    }

    public int getSequenceSize() {
        return sequenceSize;
    }

    public int getToolMode() {
        return toolMode;
    }

    public boolean isPanelOpen() {
        return panelOpen;
    }

    /**
     * Closes only the speed panel and notifies the listener if one is set; onClick calls it for
     * every button it handles.
     */
    public void hidePanel() {
        panelOpen = false;
        speedPanel.setVisibility(View.INVISIBLE);
        if (listener != null) {
            listener.onPanelHidden();
        }
    }

    public void showPanel() {
        panelOpen = true;
        speedPanel.setVisibility(View.VISIBLE);
        if (listener != null) {
            listener.onPanelShown();
        }
    }

    /**
     * Rebuilds the view bindings, the paints and a fresh renderer for the current activity. The
     * renderer must exist before fillPaint is set up, because fillPaint copies its alpha and
     * color. Every tool button starts disabled until setToolsEnabled(true) enables the normal
     * ones, and both panels start hidden.
     */
    public void initViews() {
        renderer = new BrushRenderer(this);

        previewImage = (ImageView) activity.findViewById(R.id.detalhesTopo);
        previewImage.setVisibility(View.INVISIBLE);

        dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dashPaint.setFilterBitmap(true);
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setColor(Color.WHITE);
        dashPaint.setStrokeWidth(strokeWidth);

        outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outlinePaint.setFilterBitmap(true);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(Color.WHITE);
        outlinePaint.setStrokeWidth(strokeWidth);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setFilterBitmap(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAlpha(renderer.getAlpha());
        fillPaint.setColor(renderer.getColor());

        motionButton = (ImageButton) activity.findViewById(R.id.btMovimento);
        motionButton.setEnabled(false);
        motionButton.setOnClickListener(this);

        motionHoverButton = (ImageButton) activity.findViewById(R.id.btMovimento_hover);
        motionHoverButton.setEnabled(false);
        motionHoverButton.setOnClickListener(this);

        sequenceButton = (ImageButton) activity.findViewById(R.id.btMovSequence);
        sequenceButton.setEnabled(false);
        sequenceButton.setOnClickListener(this);

        sequenceHoverButton = (ImageButton) activity.findViewById(R.id.btMovSequence_hover);
        sequenceHoverButton.setEnabled(false);
        sequenceHoverButton.setOnClickListener(this);

        selectButton = (ImageButton) activity.findViewById(R.id.btSelect);
        selectButton.setEnabled(false);
        selectButton.setOnClickListener(this);

        selectHoverButton = (ImageButton) activity.findViewById(R.id.btSelect_hover);
        selectHoverButton.setEnabled(false);
        selectHoverButton.setOnClickListener(this);

        zoomButton = (ImageButton) activity.findViewById(R.id.btZoom);
        zoomButton.setEnabled(false);
        zoomButton.setOnClickListener(this);

        zoomHoverButton = (ImageButton) activity.findViewById(R.id.btZoom_hover);
        zoomHoverButton.setEnabled(false);
        zoomHoverButton.setOnClickListener(this);

        stabilizeButton = (ImageButton) activity.findViewById(R.id.btEstabilizar);
        stabilizeButton.setEnabled(false);
        stabilizeButton.setOnClickListener(this);

        stabilizeHoverButton = (ImageButton) activity.findViewById(R.id.btEstabilizar_hover);
        stabilizeHoverButton.setEnabled(false);
        stabilizeHoverButton.setOnClickListener(this);

        maskButton = (ImageButton) activity.findViewById(R.id.btMask);
        maskButton.setEnabled(false);
        maskButton.setOnClickListener(this);

        maskHoverButton = (ImageButton) activity.findViewById(R.id.btMask_hover);
        maskHoverButton.setEnabled(false);
        maskHoverButton.setOnClickListener(this);

        eraseButton = (ImageButton) activity.findViewById(R.id.btApagarMascara);
        eraseButton.setEnabled(false);
        eraseButton.setOnClickListener(this);

        eraseHoverButton = (ImageButton) activity.findViewById(R.id.btApagarMascara_hover);
        eraseHoverButton.setEnabled(false);
        eraseHoverButton.setOnClickListener(this);

        deleteButton = (ImageButton) activity.findViewById(R.id.btDelete);
        deleteButton.setVisibility(View.INVISIBLE);
        deleteButton.setOnClickListener(this);

        brushSeekBar = (SeekBar) activity.findViewById(R.id.seekTamanhoPincel);
        brushSeekBar.setOnSeekBarChangeListener(new BrushSeekListener(this));

        speedSeekBar = (SeekBar) activity.findViewById(R.id.seekTempoVelocidade);
        // With max 8000, the speed listener turns progress p into 10000 minus p milliseconds, a
        // range of 2000 to 10000.
        speedSeekBar.setMax(8000);
        speedSeekBar.setOnSeekBarChangeListener(new SpeedSeekListener(this));

        maskSizePanel = (RelativeLayout) activity.findViewById(R.id.subToolTamMascara);
        maskSizePanel.setVisibility(View.INVISIBLE);

        speedPanel = (RelativeLayout) activity.findViewById(R.id.subToolVelocidadePreview);
        speedPanel.setVisibility(View.INVISIBLE);

        renderer.clearBitmap();
        // The renderer's constructor sets the color after the alpha, and Paint.setColor replaces
        // the alpha as well, so the overlay stays opaque until this call applies the default 150.
        renderer.setAlpha(alpha);

        panelOpen = false;
    }

    /**
     * Each click first hides both panels and the delete button. The case for the clicked id then
     * shows its pressed twin, brings back the normal buttons of all other tools and sets toolMode.
     * The mask, erase and sequence cases reopen the size panel afterwards, and every tool case
     * except zoom unselects all points.
     */
    @Override
    public void onClick(View view) {
        maskSizePanel.setVisibility(View.INVISIBLE);
        speedPanel.setVisibility(View.INVISIBLE);
        deleteButton.setVisibility(View.INVISIBLE);
        actionActive = false;

        switch (view.getId()) {
            case R.id.btZoom: {
                zoomHoverButton.setImageResource(R.drawable.zoom_press);

                zoomButton.setVisibility(View.GONE);
                zoomHoverButton.setVisibility(View.VISIBLE);

                eraseHoverButton.setVisibility(View.GONE);
                eraseButton.setVisibility(View.VISIBLE);

                motionButton.setVisibility(View.VISIBLE);
                motionHoverButton.setVisibility(View.GONE);

                sequenceButton.setVisibility(View.VISIBLE);
                sequenceHoverButton.setVisibility(View.GONE);

                stabilizeButton.setVisibility(View.VISIBLE);
                stabilizeHoverButton.setVisibility(View.GONE);

                selectButton.setVisibility(View.VISIBLE);
                selectHoverButton.setVisibility(View.GONE);

                maskButton.setVisibility(View.VISIBLE);
                maskHoverButton.setVisibility(View.GONE);

                hidePanel();

                toolMode = MODE_ZOOM;
                listener.onZoom();
                break;
            }

            case R.id.btApagarMascara: {
                eraseHoverButton.setImageResource(R.drawable.eraser_press);

                eraseButton.setVisibility(View.GONE);
                eraseHoverButton.setVisibility(View.VISIBLE);

                maskButton.setVisibility(View.VISIBLE);
                maskHoverButton.setVisibility(View.GONE);

                motionButton.setVisibility(View.VISIBLE);
                motionHoverButton.setVisibility(View.GONE);

                sequenceButton.setVisibility(View.VISIBLE);
                sequenceHoverButton.setVisibility(View.GONE);

                stabilizeButton.setVisibility(View.VISIBLE);
                stabilizeHoverButton.setVisibility(View.GONE);

                selectButton.setVisibility(View.VISIBLE);
                selectHoverButton.setVisibility(View.GONE);

                zoomButton.setVisibility(View.VISIBLE);
                zoomHoverButton.setVisibility(View.GONE);

                clearSelection();
                hidePanel();

                actionActive = true;

                toolMode = MODE_ERASE;
                maskSizePanel.setVisibility(View.VISIBLE);

                // setMax comes before setProgress so the progress isn't clamped by the previous
                // range; brush 20 gives progress 17 of 97. These changes are not from the user, so
                // BrushSeekListener ignores them and brushSize keeps its value.
                brushSeekBar.setMax(100 - 3);
                brushSeekBar.setProgress(brushSize - 3);
                listener.onErase();
                // toolMode was set above, so the cursor is drawn in the non-mask color, green.
                listener.previewBrush(getBrushSize(), createCursorBitmap());
                break;
            }

            case R.id.btEstabilizar: {
                stabilizeHoverButton.setImageResource(R.drawable.stabilize_press);

                clearSelection();

                stabilizeButton.setVisibility(View.GONE);
                stabilizeHoverButton.setVisibility(View.VISIBLE);

                eraseHoverButton.setVisibility(View.GONE);
                eraseButton.setVisibility(View.VISIBLE);

                motionButton.setVisibility(View.VISIBLE);
                motionHoverButton.setVisibility(View.GONE);

                sequenceButton.setVisibility(View.VISIBLE);
                sequenceHoverButton.setVisibility(View.GONE);

                maskButton.setVisibility(View.VISIBLE);
                maskHoverButton.setVisibility(View.GONE);

                selectButton.setVisibility(View.VISIBLE);
                selectHoverButton.setVisibility(View.GONE);

                zoomButton.setVisibility(View.VISIBLE);
                zoomHoverButton.setVisibility(View.GONE);

                hidePanel();

                toolMode = MODE_STABILIZE;
                listener.onStabilize();
                break;
            }

            case R.id.btMovimento: {
                motionHoverButton.setImageResource(R.drawable.motion_press);

                clearSelection();

                motionButton.setVisibility(View.GONE);
                motionHoverButton.setVisibility(View.VISIBLE);

                eraseHoverButton.setVisibility(View.GONE);
                eraseButton.setVisibility(View.VISIBLE);

                maskButton.setVisibility(View.VISIBLE);
                maskHoverButton.setVisibility(View.GONE);

                sequenceButton.setVisibility(View.VISIBLE);
                sequenceHoverButton.setVisibility(View.GONE);

                stabilizeButton.setVisibility(View.VISIBLE);
                stabilizeHoverButton.setVisibility(View.GONE);

                selectButton.setVisibility(View.VISIBLE);
                selectHoverButton.setVisibility(View.GONE);

                zoomButton.setVisibility(View.VISIBLE);
                zoomHoverButton.setVisibility(View.GONE);

                hidePanel();

                toolMode = MODE_MOTION;
                listener.onMotion();

                break;
            }

            case R.id.btMovSequence: {
                sequenceHoverButton.setImageResource(R.drawable.sequence_press);

                clearSelection();

                sequenceButton.setVisibility(View.GONE);
                sequenceHoverButton.setVisibility(View.VISIBLE);

                maskButton.setVisibility(View.VISIBLE);
                maskHoverButton.setVisibility(View.GONE);

                eraseHoverButton.setVisibility(View.GONE);
                eraseButton.setVisibility(View.VISIBLE);

                motionButton.setVisibility(View.VISIBLE);
                motionHoverButton.setVisibility(View.GONE);

                stabilizeButton.setVisibility(View.VISIBLE);
                stabilizeHoverButton.setVisibility(View.GONE);

                selectButton.setVisibility(View.VISIBLE);
                selectHoverButton.setVisibility(View.GONE);

                zoomButton.setVisibility(View.VISIBLE);
                zoomHoverButton.setVisibility(View.GONE);

                hidePanel();

                toolMode = MODE_SEQUENCE;
                maskSizePanel.setVisibility(View.VISIBLE);

                // The bar switches to the sequence range of 216 steps; the default 64 gives
                // progress 40. setMax again comes first, since a length of 200 would otherwise be
                // cut to 97 under the brush range.
                brushSeekBar.setMax(maxSequenceSize - minSequenceSize);
                brushSeekBar.setProgress(sequenceSize - minSequenceSize);
                listener.onSequence();
                listener.previewSequence(sequenceSize, createLineBitmap());

                break;
            }

            case R.id.btSelect: {
                selectHoverButton.setImageResource(R.drawable.select_press);

                selectButton.setVisibility(View.GONE);
                selectHoverButton.setVisibility(View.VISIBLE);

                eraseHoverButton.setVisibility(View.GONE);
                eraseButton.setVisibility(View.VISIBLE);

                motionButton.setVisibility(View.VISIBLE);
                motionHoverButton.setVisibility(View.GONE);

                sequenceButton.setVisibility(View.VISIBLE);
                sequenceHoverButton.setVisibility(View.GONE);

                stabilizeButton.setVisibility(View.VISIBLE);
                stabilizeHoverButton.setVisibility(View.GONE);

                zoomButton.setVisibility(View.VISIBLE);
                zoomHoverButton.setVisibility(View.GONE);

                maskButton.setVisibility(View.VISIBLE);
                maskHoverButton.setVisibility(View.GONE);

                clearSelection();
                hidePanel();

                toolMode = MODE_SELECT;
                listener.onSelect();
                break;
            }

            case R.id.btDelete: {
                // Delete leaves toolMode and the tool buttons as they were and only notifies the
                // listener.
                hidePanel();
                listener.onDelete();
                break;
            }

            case R.id.btMask: {
                maskHoverButton.setImageResource(R.drawable.mask_press);

                maskButton.setVisibility(View.GONE);
                maskHoverButton.setVisibility(View.VISIBLE);

                eraseHoverButton.setVisibility(View.GONE);
                eraseButton.setVisibility(View.VISIBLE);

                motionButton.setVisibility(View.VISIBLE);
                motionHoverButton.setVisibility(View.GONE);

                sequenceButton.setVisibility(View.VISIBLE);
                sequenceHoverButton.setVisibility(View.GONE);

                stabilizeButton.setVisibility(View.VISIBLE);
                stabilizeHoverButton.setVisibility(View.GONE);

                selectButton.setVisibility(View.VISIBLE);
                selectHoverButton.setVisibility(View.GONE);

                zoomButton.setVisibility(View.VISIBLE);
                zoomHoverButton.setVisibility(View.GONE);

                clearSelection();
                hidePanel();

                toolMode = MODE_MASK;
                maskSizePanel.setVisibility(View.VISIBLE);

                brushSeekBar.setMax(100 - 3);
                brushSeekBar.setProgress(brushSize - 3);
                listener.onMask();
                // Mask mode makes the cursor fill red.
                listener.previewBrush(getBrushSize(), createCursorBitmap());
                break;
            }

            // Any other id clears the tool mode without changing buttons or calling the listener.
            default: {
                toolMode = MODE_NONE;
                break;
            }
        }
    }

    /**
     * Callbacks for the host screen: one for each tool and one for delete, slider previews while
     * dragging, applySpeed when a speed drag ends, and notices when the panel opens or closes.
     */
    public interface ToolListener {
        void onMotion();

        void onMask();

        void onSequence();

        void onSelect();

        void onZoom();

        void onDelete();

        void onErase();

        void onStabilize();

        void previewSpeed(int speedMs);

        void applySpeed(int speedMs);

        /**
         * Receives the brush radius and a bitmap from createCursorBitmap when mask or erase is
         * chosen and on each user step of the brush bar.
         */
        void previewBrush(int size, Bitmap bitmap);

        /**
         * Gets a line sample while the sequence length changes, and a null bitmap whenever a drag
         * of the brush bar ends.
         */
        void previewSequence(int size, Bitmap bitmap);

        void onPanelHidden();

        void onPanelShown();
    }

    /**
     * Visitor that unselects each point it is given; clearSelection hands it to DisplayHost.
     */
    class DeselectAction implements DisplayHost.ShapeVisitor {
        final MaskEditor owner;

        DeselectAction(MaskEditor owner) {
            this.owner = owner;
        }

        @Override
        public void visit(ControlPoint shape) {
            shape.setSelected(false);
        }
    }

    /**
     * Turns the speed bar into a duration and, during user drags, draws a round badge with the
     * seconds value into previewImage, which is shown only while the bar is touched.
     */
    class SpeedSeekListener implements SeekBar.OnSeekBarChangeListener {
        final MaskEditor owner;

        SpeedSeekListener(MaskEditor owner) {
            this.owner = owner;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            previewImage.setVisibility(View.VISIBLE);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // With max 8000, progress 3500 gives 10000 minus 3500 = 6500 ms, shown as 6.5s, and
            // progress 0 gives 10000. This line also runs for programmatic changes, which is how
            // setSpeed updates speedMs.
            owner.speedMs = 10000 - Math.round((progress / (float) seekBar.getMax()) * 8000);

            if (fromUser) {
                // At most one fractional digit in the device locale, so 7000 ms prints as 7 and
                // 6500 as 6.5 with the locale's decimal mark.
                NumberFormat numberFormat = NumberFormat.getInstance();
                numberFormat.setMaximumFractionDigits(1);

                // Sized to the preview view, so the view must already have a non-zero width and
                // height; Bitmap.createBitmap rejects zero sizes.
                Bitmap bitmap = Bitmap.createBitmap(previewImage.getWidth(), previewImage.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);

                Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                circlePaint.setFilterBitmap(true);
                circlePaint.setColor(ResourcesCompat.getColor(activity.getResources(), R.color.colorAccent, null));
                circlePaint.setStyle(Paint.Style.FILL);

                int x = bitmap.getWidth() / 2;
                int y = bitmap.getHeight() / 2;
                // The radius is half the height minus 2, so the 4-pixel ring drawn next, centered
                // on the circle's edge, ends exactly at the bitmap's top and bottom.
                canvas.drawCircle(x, y, canvas.getHeight() / 2 - 2, circlePaint);

                circlePaint.setColor(Color.WHITE);
                circlePaint.setStyle(Paint.Style.STROKE);
                circlePaint.setStrokeWidth(4);
                canvas.drawCircle(x, y, canvas.getHeight() / 2 - 2, circlePaint);

                Paint numberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                numberPaint.setColor(Color.WHITE);
                numberPaint.setTextAlign(Paint.Align.CENTER);
                numberPaint.setTextSize(60);
                numberPaint.setFakeBoldText(true);

                String text = numberFormat.format(owner.speedMs / 1000.0f) + "s";
                // The baseline moves down by half the sum of descent and ascent; ascent is
                // negative, so ascent -45 and descent 12 put the baseline 16.5 below center and
                // the text appears vertically centered.
                canvas.drawText(text,
                        Math.round(canvas.getWidth() / 2.0f),
                        Math.round((canvas.getHeight() / 2.0f)
                                - (numberPaint.descent() + numberPaint.ascent()) / 2),
                        numberPaint
                );

                previewImage.setImageBitmap(bitmap);
                // Only user drags send previews; the final value goes out in onStopTrackingTouch.
                listener.previewSpeed(owner.speedMs);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            previewImage.setVisibility(View.INVISIBLE);
            // Fires on every release, even when the value did not change.
            listener.applySpeed(owner.speedMs);
        }
    }

    /**
     * Reads the shared brush bar according to toolMode: mask and erase set the brush radius,
     * sequence sets the line length, and other modes ignore it.
     */
    class BrushSeekListener implements SeekBar.OnSeekBarChangeListener {
        final MaskEditor owner;

        BrushSeekListener(MaskEditor owner) {
            this.owner = owner;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Programmatic changes from onClick are skipped, so restoring the bar does not
            // overwrite the stored sizes.
            if (fromUser) {
                switch (owner.toolMode) {
                    case MODE_MASK: {
                        // Progress 0 to 97 maps to a radius of 3 to 100; 17 gives 20.
                        owner.brushSize = 3 + progress;
                        owner.listener.previewBrush(owner.brushSize, owner.createCursorBitmap());
                        break;
                    }
                    case MODE_SEQUENCE: {
                        // Progress 0 to 216 maps to 24 to 240; 40 gives the default 64.
                        owner.sequenceSize = minSequenceSize + progress;
                        owner.listener.previewSequence(owner.sequenceSize, owner.createLineBitmap());
                        Log.e("ProgressSequ", "yes");
                        break;
                    }
                    case MODE_ERASE: {
                        owner.brushSize = 3 + progress;
                        owner.listener.previewBrush(owner.brushSize, owner.createCursorBitmap());
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Sent in every tool mode with a null bitmap, marking the end of a drag for the
            // listener.
            owner.listener.previewSequence(owner.sequenceSize, null);
            Log.e("Stop", "yes");
        }
    }

    /**
     * Owns the mask: an image-sized ARGB bitmap with a canvas for dabs, an overlay paint for
     * showing it, and a blurred paint shared by both dab methods, each of which sets that paint's
     * blur and transfer mode before drawing.
     */
    private class BrushRenderer {
        final MaskEditor owner;

        private Paint erasePaint;
        private float blurRadius;
        private Paint overlayPaint;
        private BlurMaskFilter blurMask;
        private Bitmap maskBitmap;
        private Canvas eraseCanvas;

        protected BrushRenderer(MaskEditor owner) {
            this.owner = owner;

            // Blur strength as a fraction of the on-image radius; brush 20 at scale 2 gives radius
            // 10 and blur 1.
            blurRadius = 0.1f;
            blurMask = new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL);

            erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            overlayPaint.setAntiAlias(true);
            overlayPaint.setFilterBitmap(true);
            overlayPaint.setStyle(Paint.Style.FILL);
            overlayPaint.setAlpha(150);
            overlayPaint.setColor(Color.RED);
            overlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            overlayPaint.setMaskFilter(blurMask);

            erasePaint.setStyle(Paint.Style.FILL);
            erasePaint.setFilterBitmap(true);
            erasePaint.setColor(Color.RED);
            erasePaint.setMaskFilter(blurMask);
        }

        public int getColor() {
            return overlayPaint.getColor();
        }

        /**
         * Builds the result on a fresh layer: the circle is drawn, then DST_OUT with the mask
         * keeps only circle pixels where the mask is empty. Only afterwards is the circle added to
         * the mask itself, since adding it first would leave the result empty.
         */
        public Bitmap eraseCircle(float x, float y, float scale) {
            if (maskBitmap == null) {
                // A missing mask is created at the image size DisplayHost reports, so the first
                // dab after clearBitmap starts on a transparent mask.
                maskBitmap = Bitmap.createBitmap(DisplayHost.getImageWidth(), DisplayHost.getImageHeight(), Bitmap.Config.ARGB_8888);
                eraseCanvas = new Canvas(maskBitmap);
            }
            // Each dab builds a new filter for the current scale, replacing the fixed one set in
            // the constructor.
            erasePaint.setMaskFilter(createBlurFilter(scale));
            Bitmap result = Bitmap.createBitmap(maskBitmap.getWidth(), maskBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);

            erasePaint.setXfermode(null);
            // Drawn with no transfer mode onto the empty layer, at a radius of brush size over
            // scale.
            canvas.drawCircle(x, y, MaskEditor.getBrushSize() * (1 / scale), erasePaint);

            erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            canvas.drawBitmap(maskBitmap, 0, 0, erasePaint);

            erasePaint.setXfermode(null);
            // The same blurred circle goes into the stored mask, so later dabs and drawOverlay see
            // it.
            eraseCanvas.drawCircle(x, y, MaskEditor.getBrushSize() * (1 / scale), erasePaint);

            return result;
        }

        public BlurMaskFilter createBlurFilter(float scale) {
            // The blur radius is brush over scale times 0.1; brush 20 at scale 0.5 gives 40 times
            // 0.1 = 4.
            return new BlurMaskFilter(MaskEditor.getBrushSize() * (1 / scale) * blurRadius, BlurMaskFilter.Blur.NORMAL);
        }

        public void setAlpha(int alpha) {
            overlayPaint.setAlpha(alpha);
        }

        public void setBitmap(Bitmap bitmap) {
            // A mutable ARGB_8888 copy, since eraseCanvas draws into it and the source may be
            // immutable or in another format.
            maskBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            eraseCanvas = new Canvas(maskBitmap);
        }

        public int getAlpha() {
            return overlayPaint.getAlpha();
        }

        /**
         * Mirror of eraseCircle: DST_IN keeps the circle pixels where the mask has content, and
         * CLEAR then cuts the circle out of the mask. Clearing first would leave nothing to keep.
         * Unlike eraseCircle, it returns null instead of creating a mask.
         */
        public Bitmap keepCircle(float x, float y, float scale) {
            if (maskBitmap == null) {
                return null;
            }

            Bitmap result = Bitmap.createBitmap(maskBitmap.getWidth(), maskBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);

            erasePaint.setMaskFilter(createBlurFilter(scale));
            // An earlier keepCircle left the shared paint in CLEAR mode, in which this dab would
            // leave the layer empty, so the transfer mode is reset first.
            erasePaint.setXfermode(null);
            canvas.drawCircle(x, y, MaskEditor.getBrushSize() * (1 / scale), erasePaint);

            erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            canvas.drawBitmap(maskBitmap, 0, 0, erasePaint);

            erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            eraseCanvas.drawCircle(x, y, MaskEditor.getBrushSize() * (1 / scale), erasePaint);

            return result;
        }

        /**
         * The target must be mutable; the mask is drawn at the overlay paint's alpha, 150 after
         * initViews.
         */
        public void drawOnto(Bitmap bitmap) {
            if (maskBitmap != null) {
                Canvas canvas = new Canvas(bitmap);
                canvas.drawBitmap(maskBitmap, 0, 0, overlayPaint);
            }
        }

        /**
         * Only drops the reference, so a bitmap returned earlier by getRenderedBitmap stays usable
         * but no longer changes.
         */
        public void clearBitmap() {
            if (maskBitmap != null) {
                maskBitmap = null;
            }
        }
    }
}
