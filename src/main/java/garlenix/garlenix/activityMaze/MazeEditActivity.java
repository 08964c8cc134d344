/*
 * Turns a photo picked from the gallery into a new stored project, then lets the user edit it by
 * touch before moving on. A pick first goes through the storage permission request.
 * onActivityResult then decodes the photo, saves a fresh Slideshow and hands the project's live
 * arrow list to DisplayHost. MaskEditor's tool callbacks set the tool field, and touchImage reads
 * it on every touch, converts screen points to image points, and either changes the list or calls
 * MaskEditor. Buttons other than the photo one do nothing until a project exists, and next stores
 * the mask and the project before starting the resolution screen.
 */
package garlenix.garlenix.activityMaze;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import garlenix.garlenix.R;
import garlenix.garlenix.model.ControlPoint;
import garlenix.garlenix.model.ProjectManager;
import garlenix.garlenix.model.Slideshow;
import garlenix.garlenix.util.DisplayHost;
import garlenix.garlenix.util.MaskEditor;
import garlenix.garlenix.util.MediaUtils;

/**
 * The editor: picks a photo, hosts MaskEditor's tool bar over DisplayHost, turns touches on the
 * picture into mask strokes, arrows and selections, previews the loop and hands the saved project
 * to MazeSetResolutionActivity.
 */
public class MazeEditActivity extends Activity implements MaskEditor.ToolListener {

    /**
     * Request codes of the storage permission request and of the gallery pick.
     */
    private static final int REQUEST_PERMISSIONS = 1, REQUEST_PICK = 2;
    /**
     * What a touch on the picture does; set by MaskEditor's tool callbacks.
     */
    private static final int TOOL_NONE = 0, TOOL_MOTION = 1, TOOL_SEQUENCE = 2, TOOL_STABILIZE = 3,
            TOOL_MASK = 4, TOOL_ERASE = 5, TOOL_SELECT = 6, TOOL_ZOOM = 7;
    /**
     * Both storage permissions are requested together, and the gallery opens only when every one
     * of them is granted.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Created during field initialization, with this activity as the context that later saves go
     * through.
     */
    private ProjectManager projectManager = ProjectManager.getInstance(this);
    /**
     * The project being edited; null until a photo is picked.
     */
    private Slideshow project;
    private MaskEditor editor;
    private DisplayHost displayHost;
    private ScaleGestureDetector scaleDetector;
    /**
     * Stays TOOL_NONE until a tool callback runs, so touchImage returns false and ignores touches
     * until then.
     */
    private int tool = TOOL_NONE;
    /**
     * Image point where the current drag started; for Sequence, where its last arrow ended.
     */
    private float downX, downY;
    /**
     * Screen point of the previous touch event, for panning.
     */
    private float lastX, lastY;
    /**
     * The Motion arrow following the finger during the current drag.
     */
    private ControlPoint drawnArrow;

    /**
     * Called by MediaUtils.requestPermissionsWithRationale when the permissions are already held.
     */
    public interface PermissionCallback {
        void onPermissionsGranted();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.maze_edit);

        // The editor reports tool choices, speed changes and previews back through the
        // ToolListener methods below.
        editor = MaskEditor.getInstance(this);
        editor.setListener(this);

        displayHost = (DisplayHost) findViewById(R.id.displayHost);
        // Every touch on the picture goes through touchImage, and returning false there leaves the
        // rest of that gesture undelivered.
        displayHost.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return touchImage(event);
            }
        });
        // Only fed events while the Zoom tool is active; each pinch step zooms about the gesture's
        // focal point, so that point stays under the fingers.
        scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                displayHost.zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });

        View.OnClickListener buttons = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The photo button works at any time, while every other button is ignored until a
                // photo has produced a project.
                if (v.getId() == R.id.btPhoto) {
                    pickPhoto();
                } else if (project == null) {
                    return;
                } else if (v.getId() == R.id.btPreview) {
                    if (displayHost.isPlaying()) {
                        displayHost.stopPreview();
                    } else {
                        // The preview takes whatever MaskEditor.getRenderedBitmap returns right
                        // now, together with the project's loop duration.
                        displayHost.startPreview(MaskEditor.getRenderedBitmap(), project.getFrameDuration());
                    }
                } else if (v.getId() == R.id.btSpeed) {
                    if (editor.isPanelOpen()) {
                        editor.hidePanel();
                    } else {
                        // The mask panel is hidden and the stored loop duration is loaded into the
                        // editor before the speed panel opens, so the panel starts at the saved
                        // value.
                        editor.setMaskPanelVisible(false);
                        editor.setSpeed(project.getFrameDuration());
                        editor.showPanel();
                    }
                } else if (v.getId() == R.id.btNext) {
                    next();
                }
            }
        };
        findViewById(R.id.btPhoto).setOnClickListener(buttons);
        findViewById(R.id.btPreview).setOnClickListener(buttons);
        findViewById(R.id.btSpeed).setOnClickListener(buttons);
        findViewById(R.id.btNext).setOnClickListener(buttons);

        // The gallery pick starts as soon as the screen is created, since editing needs a photo.
        pickPhoto();
    }

    private void pickPhoto() {
        // When the permissions are already held, the callback opens the gallery at once; otherwise
        // the answer arrives in onRequestPermissionsResult.
        MediaUtils.requestPermissionsWithRationale(this, PERMISSIONS, getString(R.string.edit_permission_title),
                getString(R.string.edit_permission_message), REQUEST_PERMISSIONS, new PermissionCallback() {
                    @Override
                    public void onPermissionsGranted() {
                        openGallery();
                    }
                });
    }

    private void openGallery() {
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_PICK);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Counts as denied unless the request code matches and at least one result came back, so
        // an empty result array is a denial; after that, every result must be granted.
        boolean granted = requestCode == REQUEST_PERMISSIONS && grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            openGallery();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick, a missing intent or another request code leaves the current project
        // unchanged.
        if (requestCode != REQUEST_PICK || resultCode != RESULT_OK || data == null) {
            return;
        }
        try {
            Bitmap photo = decodePhoto(data.getData());
            // The name is unique per millisecond; the first save inserts the row, gives the
            // project its id and writes the photo file.
            project = new Slideshow("motion_" + System.currentTimeMillis(), photo);
            project.save(projectManager);

            editor.setBitmap(null);
            // The view gets the project's live list, so arrows added by touchImage show on the
            // next draw and are stored by the next save.
            displayHost.setImage(photo, project.getControlPoints(), editor);
            editor.setToolsEnabled(true);
        } catch (IOException e) {
            // On a failed read, the previous project, or none, stays in place.
            Toast.makeText(this, R.string.edit_photo_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Decodes the photo with its longer side at most MAX_RESOLUTION, turned upright by the
     * orientation the media store gives.
     */
    private Bitmap decodePhoto(Uri uri) throws IOException {
        int max = MazeSetResolutionActivity.MAX_RESOLUTION;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions, so the sample size can be chosen without
        // decoding the full pixels.
        options.inJustDecodeBounds = true;
        InputStream in = getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(in, null, options);
        in.close();

        options.inSampleSize = MediaUtils.calculateInSampleSize(options, max, max);
        options.inJustDecodeBounds = false;
        in = getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
        in.close();
        // decodeStream returns null for data it cannot decode, which is reported as an IOException
        // so the caller shows its toast.
        if (bitmap == null) {
            throw new IOException("not an image: " + uri);
        }

        Matrix matrix = new Matrix();
        // Sampling can still leave the longer side above max, so it is scaled down further: a
        // longer side twice max gives a ratio of 0.5. A picture already within max is never scaled
        // up.
        float ratio = max / (float) Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (ratio < 1) {
            matrix.postScale(ratio, ratio);
        }
        int orientation = MediaUtils.getImageOrientation(uri, this);
        // createBitmap sizes the result to the transformed bounds, so a 90 or 270 degree rotation
        // swaps the width and height.
        if (orientation > 0) {
            matrix.postRotate(orientation);
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Stores the project with the mask and starts the resolution screen with it.
     */
    private void next() {
        // Stopping the preview clears the compositor, which ends the preview's redraw loop before
        // the screen is left.
        displayHost.stopPreview();
        // The mask becomes the foreground, so the save stores it as the PNG blob in the project
        // row.
        project.setForeground(MaskEditor.getRenderedBitmap());
        project.save(projectManager);

        Intent intent = new Intent(this, MazeSetResolutionActivity.class);
        // Only the stored values and the id travel in the extra, so the next screen has to reload
        // the photo, mask and arrows by id.
        intent.putExtra(MazeSetResolutionActivity.EXTRA_PROJECT, project);
        startActivity(intent);
        // Finishing removes the editor from the back stack.
        finish();
    }

    /**
     * Applies the touch to the picture by tool. Points are in image coordinates; the MaskEditor
     * calls get the view's scale so brush and tap sizes keep their size on screen.
     */
    private boolean touchImage(MotionEvent event) {
        // No edits happen while there is no project or while the preview plays, and returning
        // false here also drops the rest of the gesture.
        if (project == null || displayHost.isPlaying()) {
            return false;
        }
        int action = event.getActionMasked();
        // For example, at scale 0.5 with an offset of 100, screen x 300 maps to image x 400.
        float x = displayHost.toImageX(event.getX());
        float y = displayHost.toImageY(event.getY());
        float scale = displayHost.getScale();
        List<ControlPoint> points = project.getControlPoints();
        // Each new gesture resets the drag start, forgets the previous arrow and hides the brush
        // or sequence preview image.
        if (action == MotionEvent.ACTION_DOWN) {
            downX = x;
            downY = y;
            drawnArrow = null;
            showToolPreview(null);
        }

        switch (tool) {
            case TOOL_MOTION: {
                // The arrow follows the finger; a tap without movement leaves none.
                points.remove(drawnArrow);
                // Each event replaces the previously drawn arrow, so a drag leaves a single arrow
                // from the touch-down point to the latest position; on the first event drawnArrow
                // is null and nothing is removed.
                drawnArrow = new ControlPoint(downX, downY, x, y);
                if (x != downX || y != downY) {
                    points.add(drawnArrow);
                }
                break;
            }
            case TOOL_SEQUENCE: {
                // Arrows getSequenceSize() screen pixels long are laid end to end along the path.
                float length = editor.getSequenceSize() / scale;
                // The length is in image pixels, so a sequence size of 40 at scale 2 gives 20.
                float distance = (float) Math.hypot(x - downX, y - downY);
                // For example, with a length of 20 and the finger 50 image pixels from the start,
                // two arrows are added, the start moves 40 along the path, and the remaining 10
                // carry over to the next event.
                for (; distance >= length; distance -= length) {
                    // Each end lies one length along the straight line toward the finger, so the
                    // remaining distance stays equal to the finger's distance from the new start.
                    float endX = downX + (x - downX) * length / distance;
                    float endY = downY + (y - downY) * length / distance;
                    points.add(new ControlPoint(downX, downY, endX, endY));
                    downX = endX;
                    downY = endY;
                }
                break;
            }
            case TOOL_STABILIZE: {
                if (action == MotionEvent.ACTION_UP) {
                    // Added only on lift, at the lift point; its equal ends make isStabilize true.
                    points.add(new ControlPoint(x, y, x, y));
                }
                break;
            }
            case TOOL_MASK: {
                // The cursor shows while the finger is down and hides on lift, and keepAt is still
                // called at the lift point.
                editor.setCursorVisible(action != MotionEvent.ACTION_UP);
                editor.keepAt(x, y, scale);
                break;
            }
            case TOOL_ERASE: {
                editor.setCursorVisible(action != MotionEvent.ACTION_UP);
                editor.eraseAt(x, y, scale);
                break;
            }
            case TOOL_SELECT: {
                // The region runs from the touch-down point to the current point, each passed as a
                // point whose two ends are equal.
                editor.selectRegion(new ControlPoint(downX, downY, downX, downY), new ControlPoint(x, y, x, y), scale);
                if (action == MotionEvent.ACTION_UP) {
                    // On lift, the delete button shows only if some point reports isSelected.
                    boolean selected = false;
                    for (ControlPoint point : points) {
                        selected |= point.isSelected();
                    }
                    editor.setHasSelection(false);
                    editor.setDeleteButtonVisible(selected);
                }
                break;
            }
            case TOOL_ZOOM: {
                // Every event goes to the pinch detector, and one-finger moves also pan by the
                // screen distance moved since the previous event.
                scaleDetector.onTouchEvent(event);
                if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1) {
                    displayHost.panBy(event.getX() - lastX, event.getY() - lastY);
                }
                break;
            }
            default: {
                // With TOOL_NONE the touch is not consumed.
                return false;
            }
        }
        // Recorded after every handled event, including touch-down, so the first move pans from
        // the down position.
        lastX = event.getX();
        lastY = event.getY();
        displayHost.invalidate();
        return true;
    }

    /**
     * Shows MaskEditor's brush or sequence preview over the picture; null hides it.
     */
    private void showToolPreview(Bitmap bitmap) {
        // INVISIBLE hides the image but keeps its space in the layout.
        ImageView preview = (ImageView) findViewById(R.id.detalhesTopo);
        preview.setImageBitmap(bitmap);
        preview.setVisibility(bitmap == null ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Back returns to MazeMainActivity and closes the editor, instead of leaving it on the
        // stack.
        startActivity(new Intent(getApplicationContext(), MazeMainActivity.class));
        finish();
    }

    @Override
    public void onMotion() {
        // The tool callbacks only switch the tool; the next touch applies it.
        tool = TOOL_MOTION;
    }

    @Override
    public void onMask() {
        tool = TOOL_MASK;
    }

    @Override
    public void onSequence() {
        tool = TOOL_SEQUENCE;
    }

    @Override
    public void onSelect() {
        tool = TOOL_SELECT;
    }

    @Override
    public void onZoom() {
        tool = TOOL_ZOOM;
    }

    @Override
    public void onErase() {
        tool = TOOL_ERASE;
    }

    @Override
    public void onStabilize() {
        tool = TOOL_STABILIZE;
    }

    /**
     * Removes the selected points.
     */
    @Override
    public void onDelete() {
        // Removal goes through the iterator, because removing from the live list inside a for-each
        // loop would throw ConcurrentModificationException.
        Iterator<ControlPoint> points = project.getControlPoints().iterator();
        while (points.hasNext()) {
            if (points.next().isSelected()) {
                points.remove();
            }
        }
        editor.setDeleteButtonVisible(false);
        displayHost.invalidate();
    }

    @Override
    public void previewSpeed(int speedMs) {
        // MaskEditor shows the value on its badge; the project takes it in applySpeed.
    }

    @Override
    public void applySpeed(int speedMs) {
        // The save rewrites the row and every arrow, so the edits made so far are stored as well.
        project.setFrameDuration(speedMs);
        project.save(projectManager);
    }

    @Override
    public void previewBrush(int size, Bitmap bitmap) {
        // Both preview callbacks show MaskEditor's bitmap, and the next touch-down in touchImage
        // hides it again.
        showToolPreview(bitmap);
    }

    @Override
    public void previewSequence(int size, Bitmap bitmap) {
        showToolPreview(bitmap);
    }

    @Override
    public void onPanelHidden() {
    }

    @Override
    public void onPanelShown() {
    }
}
