/*
 * Checks how the splash, main menu, tutorial and privacy screens move between each other under
 * Robolectric. Each test sets up an activity, drives it by idling the main looper, clicking views
 * or calling its permission callback directly, and then reads the intents it started through next.
 * Permissions are granted at the application level before setup when a test needs the splash to
 * skip asking.
 */
package garlenix.garlenix;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import garlenix.garlenix.activityMaze.MazeEditActivity;
import garlenix.garlenix.activityMaze.MazeLaunchActivity;
import garlenix.garlenix.activityMaze.MazeMainActivity;
import garlenix.garlenix.activityMaze.MazeMyVideoActivity;
import garlenix.garlenix.activityMaze.MazePrivacy;
import za.co.riggaroo.materialhelptutorial.tutorial.MaterialTutorialActivity;

/**
 * Splash, main menu, tutorial, privacy.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Pops the oldest intent this activity started, so each call consumes one and null means none
     * is left.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void splashOpensMainAfter3000msWhenStorageIsGranted() {
        // With both granted before setup, the splash goes straight to its timed wait.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        Activity splash = Robolectric.setupActivity(MazeLaunchActivity.class);
        // 2800 ms then 200 more brackets the 3000 ms delay: nothing at 2800, the main menu by
        // 3000.
        ShadowLooper.idleMainLooper(2800, TimeUnit.MILLISECONDS);
        assertNull(next(splash));
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(MazeMainActivity.class.getName(), next(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashAsksThenFollowsTheAnswer() {
        Activity splash = Robolectric.setupActivity(MazeLaunchActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        String[] asked = request.requestedPermissions;
        // Only the count of asked permissions is checked.
        assertEquals(2, asked.length);
        // Clears any intent queued while asking, so the nulls below reflect the answers alone.
        next(splash);

        // Empty results, as a cancelled request gives, must bring neither a screen nor a toast.
        splash.onRequestPermissionsResult(request.requestCode, asked, new int[0]);
        assertNull(next(splash));
        assertNull(ShadowToast.getLatestToast());

        // One denial out of two shows the toast and stays.
        splash.onRequestPermissionsResult(request.requestCode, asked, new int[]{PERMISSION_GRANTED, PERMISSION_DENIED});
        assertNull(next(splash));
        assertEquals("Permission Required to save Motion Videos.", ShadowToast.getTextOfLatestToast());

        // Only both granted moves on.
        splash.onRequestPermissionsResult(request.requestCode, asked, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertEquals(MazeMainActivity.class.getName(), next(splash).getComponent().getClassName());
    }

    @Test
    public void mainMenuStartsEachScreenAndTutorialOnlyOnFirstLaunch() {
        Activity main = Robolectric.setupActivity(MazeMainActivity.class);
        // On a first launch, 2000 ms of idling is enough for the tutorial to be started with its
        // five items.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        Intent tutorial = next(main);
        assertEquals(MaterialTutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        assertEquals(5, tutorial.getParcelableArrayListExtra(MaterialTutorialActivity.MATERIAL_TUTORIAL_ARG_TUTORIAL_ITEMS).size());

        // A second main in the same test sees the first launch already recorded, so idling starts
        // nothing.
        Activity second = Robolectric.setupActivity(MazeMainActivity.class);
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertNull(next(second));

        // ids and screens are parallel: the i-th button must start the i-th class.
        int[] ids = {R.id.start, R.id.mywork, R.id.privacy, R.id.tuto};
        Class<?>[] screens = {MazeEditActivity.class, MazeMyVideoActivity.class, MazePrivacy.class, MaterialTutorialActivity.class};
        for (int i = 0; i < ids.length; i++) {
            second.findViewById(ids[i]).performClick();
            assertEquals(screens[i].getName(), next(second).getComponent().getClassName());
        }
        // rate and more start view intents, checked only by their data strings.
        second.findViewById(R.id.rate).performClick();
        assertEquals("market://details?id=garlenix.garlenix", next(second).getDataString());
        second.findViewById(R.id.more).performClick();
        assertEquals("https://play.google.com/store/apps/developer?id=garlenix", next(second).getDataString());
        // share starts a chooser around a text intent whose text ends with the package's details
        // path.
        second.findViewById(R.id.share).performClick();
        Intent chooser = next(second);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("details?id=garlenix.garlenix"));

        // Left before its background video was ready.
        Robolectric.buildActivity(MazeMainActivity.class).setup().destroy();
    }

    @Test
    public void tutorialShowsTheFiveItemsThenFinishes() {
        Activity main = Robolectric.setupActivity(MazeMainActivity.class);
        main.findViewById(R.id.tuto).performClick();
        // The intent the button started carries the tutorial items into the tutorial activity.
        Activity tutorial = Robolectric.buildActivity(MaterialTutorialActivity.class, next(main)).setup().get();
        // Views are found by position: child 1 of the root layout holds the title and child 3
        // advances.
        ViewGroup root = (ViewGroup) ((ViewGroup) tutorial.findViewById(android.R.id.content)).getChildAt(0);
        // Titles are compared exactly, the fourth one's trailing space included.
        String[] titles = {"Mask Tool", "Motion Tool", "Sequence Tool", "Stabilize Tool ", "Select Tool"};
        for (String title : titles) {
            assertEquals(title, ((TextView) root.getChildAt(1)).getText().toString());
            root.getChildAt(3).performClick();
        }
        // Advancing past the fifth item finishes the tutorial.
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void privacyLoadsItsPageAndBackOpensMain() {
        Activity privacy = Robolectric.setupActivity(MazePrivacy.class);
        // The page is loaded during setup, with no click.
        assertEquals("https://privacy-policy.example/privacy_policy.html",
                shadowOf((WebView) privacy.findViewById(R.id.webView)).getLastLoadedUrl());
        // Back starts main and finishes privacy, not only closing it.
        privacy.findViewById(R.id.backbtn).performClick();
        assertEquals(MazeMainActivity.class.getName(), next(privacy).getComponent().getClassName());
        assertTrue(privacy.isFinishing());
    }
}
