/*
 * Robolectric tests that drive the maze editor the way a user would and then check what it stores.
 * editorWithPhoto builds the editor and answers its gallery pick with a grey PNG served through a
 * registered MediaStoreProvider. use turns image coordinates into screen touches through
 * DisplayHost. points reads the arrows back from the DisplayHost singleton. The tests also read
 * shared singletons, DisplayHost.getInstance(), MaskEditor and ProjectManager, so each reads the
 * state left by the editor it just opened.
 */
package garlenix.garlenix.activityMaze;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import garlenix.garlenix.R;
import garlenix.garlenix.model.ControlPoint;
import garlenix.garlenix.model.ProjectManager;
import garlenix.garlenix.model.Slideshow;
import garlenix.garlenix.util.DisplayHost;
import garlenix.garlenix.util.MaskEditor;
import garlenix.garlenix.util.MediaUtils;
import mediastore.MediaStoreProvider;

/**
 * The editor, from the start button to the set-resolution screen, and its tools' rules.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MazeEditActivityTest {

    /**
     * Opens the editor with the intent and answers its gallery pick with a 2000 x 1500 photo
     * that the media store marks as turned by 90 degrees.
     */
    private static MazeEditActivity editorWithPhoto(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        // Both storage permissions are granted before the activity is built, so the editor's setup
        // already sees them and permission handling is not what these tests exercise.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        MazeEditActivity edit = Robolectric.buildActivity(MazeEditActivity.class, intent).setup().get();
        // The first activity the editor started for a result is taken, and asserting ACTION_PICK
        // pins it to the gallery pick that receiveResult answers below.
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // A 2000 x 1500 landscape photo with a media-store orientation of 90: the first test shows
        // the editor ending up with a portrait 810 x 1080 picture.
        Bitmap photo = Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GRAY);
        // The bytes are kept so the supplier can hand out a fresh stream on every open, and each
        // read then starts at the first byte.
        final byte[] png = MediaUtils.bitmapToPngBytes(photo, 100);
        // The provider is registered under the "media" authority so the insert into
        // EXTERNAL_CONTENT_URI reaches it and returns a uri.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.ImageColumns.ORIENTATION, 90);
        // The row holds only the orientation; the image bytes for the returned uri come from the
        // stream supplier registered next.
        Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, new Supplier<InputStream>() {
            @Override
            public InputStream get() {
                return new ByteArrayInputStream(png);
            }
        });
        // The pick comes back with RESULT_OK and the uri as data, as a gallery answer would.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        return edit;
    }

    /**
     * Clicks the tool, then touches the picture at the image points (x, y, ...): down at the
     * first, moves, up at the last.
     */
    private static void use(Activity edit, int tool, float... xy) {
        // The tool is clicked first. With no coordinates the loop does not run, so use(edit, tool)
        // only selects the tool.
        edit.findViewById(tool).performClick();
        DisplayHost host = (DisplayHost) edit.findViewById(R.id.displayHost);
        // left and top are the image coordinates of the view's origin, and scale is screen pixels
        // per image pixel, so screen = (image - left) * scale. For example, with left 0 and scale
        // 0.5, image x 100 is touched at screen x 50.
        float left = host.toImageX(0), top = host.toImageY(0), scale = host.getScale();
        for (int i = 0; i < xy.length; i += 2) {
            // The first pair is DOWN, the last is UP and the rest are MOVE. With a single pair,
            // DOWN wins and no UP is sent.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Down time and event time are both 0, and the meta state is 0.
            MotionEvent event = MotionEvent.obtain(0, 0, action, (xy[i] - left) * scale, (xy[i + 1] - top) * scale, 0);
            host.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /**
     * The points come back in the host's visiting order, and the tests index them in the order
     * they were drawn.
     */
    private static List<ControlPoint> points() {
        final List<ControlPoint> points = new ArrayList<>();
        DisplayHost.getInstance().forEachPoint(new DisplayHost.ShapeVisitor() {
            @Override
            public void visit(ControlPoint shape) {
                points.add(shape);
            }
        });
        return points;
    }

    @Test
    public void startButtonToSetResolutionWithTheSavedProject() {
        // The editor is reached through the main screen's start button, so the editor gets
        // whatever intent the main screen built.
        Activity main = Robolectric.setupActivity(MazeMainActivity.class);
        main.findViewById(R.id.start).performClick();
        MazeEditActivity edit = editorWithPhoto(shadowOf(main).getNextStartedActivity());

        // An arrow drawn from (100,100) through (150,120) to (200,150). The saved arrow starts at
        // x 100 and ends at y 150.
        use(edit, R.id.btMovimento, 100, 100, 150, 120, 200, 150);
        // A short mask stroke along y 400. The saved foreground is checked for alpha at its
        // middle, (510,400).
        use(edit, R.id.btMask, 500, 400, 510, 400, 520, 400);
        // Down and up at the same spot make a stabilize point, saved with y 700. The mask stroke
        // adds no control point, which is why two are expected.
        use(edit, R.id.btEstabilizar, 50, 700, 50, 700);
        edit.findViewById(R.id.btNext).performClick();

        Intent next = shadowOf(edit).getNextStartedActivity();
        assertEquals(MazeSetResolutionActivity.class.getName(), next.getComponent().getClassName());
        Activity resolution = Robolectric.buildActivity(MazeSetResolutionActivity.class, next).setup().get();
        // The photo was decoded with its long side at MAX_RESOLUTION, then turned: 810 x 1080.
        assertEquals("810 x 1080", ((TextView) resolution.findViewById(R.id.txResolucaoSave)).getText().toString());

        ProjectManager manager = ProjectManager.getInstance(resolution);
        // The id comes from the project extra, but the project is read back from ProjectManager,
        // so the asserts check what was stored and not the object in the intent.
        Slideshow saved = manager.getProject(((Slideshow) next.getParcelableExtra(MazeSetResolutionActivity.EXTRA_PROJECT)).getId());
        // The reloaded project is initialised with a context and the manager before its points and
        // bitmaps are read.
        saved.init(resolution, manager);
        assertEquals(2, saved.getControlPoints().size());
        ControlPoint arrow = saved.getControlPoints().get(0), fixed = saved.getControlPoints().get(1);
        // The 0.5 tolerance absorbs rounding from the image-to-screen-to-image round trip in use.
        assertEquals(100, arrow.getX(), 0.5);
        assertEquals(150, arrow.getY2(), 0.5);
        assertTrue(fixed.isStabilize());
        assertEquals(700, fixed.getY(), 0.5);
        // The stored background is 1080 high, the decoded and turned photo's height.
        assertEquals(1080, saved.getBackground().getHeight());
        assertTrue(Color.alpha(saved.getForeground().getPixel(510, 400)) > 0);
        // (100,700) is away from the stroke, so the foreground there stays fully transparent.
        assertEquals(0, Color.alpha(saved.getForeground().getPixel(100, 700)));
    }

    @Test
    public void sequenceLaysArrowsOfSequenceSizeEndToEndAlongThePath() {
        MazeEditActivity edit = editorWithPhoto(new Intent());
        // The tool is selected before reading the bar, so the bar shows the sequence size rather
        // than another tool's value.
        use(edit, R.id.btMovSequence);
        // The size bar shows the sequence size less its minimum; on screen that many pixels.
        int size = ((SeekBar) edit.findViewById(R.id.seekTamanhoPincel)).getProgress() + MaskEditor.minSequenceSize;
        // This divides screen pixels by scale to get image pixels: for example, a size of 50 at
        // scale 0.5 is 100 image pixels.
        float length = size / DisplayHost.getInstance().getScale();
        // 2.5 lengths right, then a turn: two arrows along x, two more towards the corner.
        use(edit, R.id.btMovSequence, 100, 100, 100 + 2.5f * length, 100, 100 + 2.5f * length, 100 + 2 * length);

        List<ControlPoint> points = points();
        // Four arrows. The path is 4.5 lengths long, and the corner shortens the straight-line
        // distance the last arrows can cover.
        assertEquals(4, points.size());
        // The second arrow ends two lengths along x, so the first two lie on the first leg.
        assertEquals(100 + 2 * length, points.get(1).getX2(), 0.01);
        for (int i = 0; i < points.size(); i++) {
            ControlPoint p = points.get(i);
            // Each arrow is one length measured straight from start to end, not along the path.
            assertEquals(length, Math.hypot(p.getX2() - p.getX(), p.getY2() - p.getY()), 0.01);
            if (i > 0) {
                // Arrows are chained: each starts where the previous one ended.
                assertEquals(points.get(i - 1).getX2(), p.getX(), 0.01);
                assertEquals(points.get(i - 1).getY2(), p.getY(), 0.01);
            }
        }
    }

    @Test
    public void selectByRectangleOrTapThenDeleteRemovesTheSelected() {
        MazeEditActivity edit = editorWithPhoto(new Intent());
        // Three horizontal arrows, 50 image pixels long, at (100,100), (400,400) and (700,600).
        use(edit, R.id.btMovimento, 100, 100, 150, 100);
        use(edit, R.id.btMovimento, 400, 400, 450, 400);
        use(edit, R.id.btMovimento, 700, 600, 750, 600);
        List<ControlPoint> points = points();
        View delete = edit.findViewById(R.id.btDelete);

        // Mask is picked first so the asserts below can show that choosing Select turns the mask
        // button back from its hover view.
        use(edit, R.id.btMask);
        // The drag from (50,50) to (500,500) encloses the first two arrows whole. The third starts
        // at (700,600), outside the box.
        use(edit, R.id.btSelect, 50, 50, 300, 300, 500, 500);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.btMask).getVisibility());
        assertEquals(View.GONE, edit.findViewById(R.id.btMask_hover).getVisibility());
        assertTrue(points.get(0).isSelected() && points.get(1).isSelected());
        assertFalse(points.get(2).isSelected());
        // The delete button is shown once something is selected.
        assertEquals(View.VISIBLE, delete.getVisibility());

        // A tap on the middle of the second arrow selects only that one.
        use(edit, R.id.btSelect, 425, 400, 425, 400);
        // A tap replaces the earlier selection instead of adding to it.
        assertFalse(points.get(0).isSelected() || points.get(2).isSelected());
        assertTrue(points.get(1).isSelected());

        delete.performClick();
        // points() is called again because the earlier list still holds the deleted arrow. The two
        // remaining arrows keep their order.
        assertEquals(2, points().size());
        assertEquals(100, points().get(0).getX(), 0.5);
        assertEquals(700, points().get(1).getX(), 0.5);
    }

    @Test
    public void maskKeepsWhereDrawnAndEraseClearsIt() {
        MazeEditActivity edit = editorWithPhoto(new Intent());
        // A stroke along y 300 from x 300 to 320. getRenderedBitmap is read at the same image
        // coordinates the touches used.
        use(edit, R.id.btMask, 300, 300, 310, 300, 320, 300);
        // The check asks for more than 200, not exactly 255.
        assertTrue(Color.alpha(MaskEditor.getRenderedBitmap().getPixel(310, 300)) > 200);
        assertEquals(0, Color.alpha(MaskEditor.getRenderedBitmap().getPixel(600, 600)));

        // Erasing along the same stroke clears its middle to alpha 0.
        use(edit, R.id.btApagarMascara, 300, 300, 310, 300, 320, 300);
        assertEquals(0, Color.alpha(MaskEditor.getRenderedBitmap().getPixel(310, 300)));

        // Each erase gives back the mask it took away, the second one in a row too.
        MaskEditor editor = MaskEditor.getInstance(edit);
        // The two spots are 200 image pixels apart, so each bitmap returned by eraseAt is checked
        // only at its own spot.
        editor.keepAt(500, 500, 1);
        editor.keepAt(700, 500, 1);
        assertTrue(Color.alpha(editor.eraseAt(500, 500, 1).getPixel(500, 500)) > 200);
        assertTrue(Color.alpha(editor.eraseAt(700, 500, 1).getPixel(700, 500)) > 200);
    }
}
