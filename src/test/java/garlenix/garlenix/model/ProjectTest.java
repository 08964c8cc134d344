/*
 * Robolectric tests of a saved project and of the ControlPoint geometry that selection and scaling
 * use. The first test builds a Slideshow, saves it through ProjectManager and opens
 * MazeSetResolutionActivity with it; it checks what the screen shows, what the store reloads, and
 * that the two seek bars write their values back. open builds the screen from a project and drag
 * imitates a finished drag on a bar. The second test is plain geometry: isNear, distanceTo and
 * scale.
 */
package garlenix.garlenix.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import garlenix.garlenix.R;
import garlenix.garlenix.activityMaze.MazeSetResolutionActivity;

/**
 * A project saved as the editor saves it, reloaded and changed by the set-resolution
 * screen; then the point rules selection and export rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProjectTest {

    private static Activity open(Slideshow project) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MazeSetResolutionActivity.class)
                .putExtra(MazeSetResolutionActivity.EXTRA_PROJECT, project);
        return Robolectric.buildActivity(MazeSetResolutionActivity.class, intent).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Sets the bar as a drag would and lets go.
     */
    private static void drag(Activity a, int id, int progress) {
        // setProgress alone does not call onStopTrackingTouch, so the listener is called by hand.
        // The tests show the screen acting on release.
        SeekBar bar = a.findViewById(id);
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    @Test
    public void setResolutionReloadsTheSavedProjectAndKeepsWhatTheBarsSet() {
        Context app = RuntimeEnvironment.getApplication();
        Bitmap photo = Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        Bitmap mask = Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888);
        mask.setPixel(10, 20, Color.RED);
        Slideshow project = new Slideshow("beach", photo);
        // The mask is blank except one red pixel, so a reload that smeared or dropped it would
        // show.
        project.setForeground(mask);
        // 8000 ms is shown as "8 seconds".
        project.setFrameDuration(8000);
        // An arrow from (1,2) to (30,40).
        project.getControlPoints().add(new ControlPoint(1, 2, 30, 40));
        // A point whose two ends coincide. It reads back as a stabilize point.
        project.getControlPoints().add(new ControlPoint(5, 6, 5, 6));
        // The project is saved before the screen opens, because the asserts below reload it from
        // the store by id.
        project.save(ProjectManager.getInstance(app));

        Activity screen = open(project);
        assertEquals("8 seconds", text(screen, R.id.txTempoSave));
        assertEquals("1000x500", text(screen, R.id.txResolucaoSave));
        Slideshow stored = ProjectManager.getInstance(app).getProject(project.getId());
        stored.init(app, ProjectManager.getInstance(app));
        // The far corner pixel shows the whole 1000 x 500 photo survived.
        assertEquals(Color.GREEN, stored.getBackground().getPixel(999, 499));
        assertEquals(Color.RED, stored.getForeground().getPixel(10, 20));
        // The next pixel is 0, fully transparent, so only the red pixel was kept.
        assertEquals(0, stored.getForeground().getPixel(11, 20));
        assertEquals("beach", stored.getName());
        assertEquals(40f, stored.getControlPoints().get(0).getY2(), 0);
        assertTrue(stored.getControlPoints().get(1).isStabilize());

        // The numbers in this test fit a duration of 10000 ms minus the progress: 3000 gives 7
        // seconds, and 4000 gives 6000 ms.
        drag(screen, R.id.seekTempoSave, 3000);
        // Progress 100 on the resolution bar gives 700x350, which keeps the photo's 2:1 shape.
        drag(screen, R.id.seekResolucaoSave, 100);
        assertEquals("700x350", text(screen, R.id.txResolucaoSave));
        // The screen is reopened to show that both values were stored, not only displayed.
        screen = open(project);
        assertEquals("7 seconds", text(screen, R.id.txTempoSave));
        assertEquals("700x350", text(screen, R.id.txResolucaoSave));
        // Rewriting the project through the bars keeps both control points.
        assertEquals(2, ProjectManager.getInstance(app).getProject(project.getId()).getControlPoints().size());

        // 5000 is refused: an alert shows, the bar goes back to 4000, and 6000 ms is stored.
        drag(screen, R.id.seekTempoSave, 5000);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(4000, ((SeekBar) screen.findViewById(R.id.seekTempoSave)).getProgress());
        assertEquals("6 seconds", text(screen, R.id.txTempoSave));
        assertEquals(6000, ProjectManager.getInstance(app).getProject(project.getId()).getFrameDuration());
    }

    @Test
    public void selectionAndScaleRules() {
        // A horizontal arrow from (0,0) to (10,0), tested against the other point's start with
        // tolerance 4.
        ControlPoint arrow = new ControlPoint(0, 0, 10, 0);
        // (5,3) is 3 from the segment, so it is near. (5,5) is 5 away, so it is not.
        assertTrue(arrow.isNear(new ControlPoint(5, 3, 0, 0), 4));
        assertFalse(arrow.isNear(new ControlPoint(5, 5, 0, 0), 4));
        // Past the end counts too: 3 beyond (10,0) is near, 5 beyond is not. 5 before the start is
        // not.
        assertTrue(arrow.isNear(new ControlPoint(13, 0, 0, 0), 4));
        assertFalse(arrow.isNear(new ControlPoint(15, 0, 0, 0), 4));
        assertFalse(arrow.isNear(new ControlPoint(-5, 0, 0, 0), 4));
        ControlPoint still = new ControlPoint(2, 2, 2, 2);
        // Only the other point's start is measured: (2,5) is 3 from the still point, so it is near
        // even though its end (9,9) is far away.
        assertTrue(still.isNear(new ControlPoint(2, 5, 9, 9), 3));
        assertFalse(still.isNear(new ControlPoint(2, 6, 2, 2), 3));

        // Distance uses the two starts only: (0,0) to (3,4) is 5. The ends (10,0) and (50,50) do
        // not count, and the result is the same either way round.
        assertEquals(5, arrow.distanceTo(new ControlPoint(3, 4, 50, 50)), 1e-9);
        assertEquals(5, new ControlPoint(3, 4, 50, 50).distanceTo(arrow), 1e-9);

        // Scaling by 0.5 halves all four coordinates, start and end alike.
        ControlPoint scaled = new ControlPoint(1, 2, 3, 4).scale(0.5f);
        assertEquals(0.5f, scaled.getX(), 0);
        assertEquals(1f, scaled.getY(), 0);
        assertEquals(1.5f, scaled.getX2(), 0);
        assertEquals(2f, scaled.getY2(), 0);
    }
}
