/*
 * Follows the chain of screens the app opens by itself from its launcher intent. Each pass builds
 * and sets up the activity named by the current intent, saves its screenshot, answers any
 * permission request as granted, idles the main looper, and takes the next started intent; the
 * walk ends when a screen starts nothing. save draws a laid-out view into a bitmap and writes it
 * as a PNG.
 */
package garlenix.garlenix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * The start: runs the app from its launcher intent under Robolectric, grants storage when asked,
 * lets 3000 ms pass on each screen, prints each activity it reaches and writes a PNG of each
 * screen under target/. Run with: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // screen numbers the files in the order they are reached.
        for (int screen = 1; intent != null; screen++) {
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            System.out.println("Reached " + activity.getLocalClassName());
            save(activity.getWindow().getDecorView(), new File("target", "screen" + screen + "-" + activity.getClass().getSimpleName() + ".png"));
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null) {
                // Drops one intent already queued, so the one read after idling was started after
                // the answer.
                shadowOf(activity).getNextStartedActivity();
                // Granting at the application as well makes later permission checks agree with the
                // results passed in.
                shadowOf(app).grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            }
            // Idling runs delayed posts, such as the splash's wait, which fires within 3000 ms.
            ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }

    private static void save(View view, File file) throws Exception {
        // The view is laid out by setup; a width or height of 0 would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // try-with-resources closes the file even if compress fails.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + file);
    }
}
