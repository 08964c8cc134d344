/*
 * Exercises export, playback and the saved-video list against a Robolectric media store provider
 * and a host-side video encoder registered through ShadowMediaCodec. setUp installs the provider
 * under the media authority and empties FileProvider's static root cache; tearDown removes
 * registered codecs, so each test starts with none. The helpers make an empty MP4 in the export
 * folder, insert a media store row holding only a file path, and unwrap the intent inside a
 * started chooser. Exports run synchronously by routing async tasks to the calling thread, so
 * idling the main looper once completes them.
 */
package garlenix.garlenix.activityMaze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import garlenix.garlenix.R;
import garlenix.garlenix.model.ControlPoint;
import garlenix.garlenix.model.ProjectManager;
import garlenix.garlenix.model.Slideshow;
import garlenix.garlenix.util.MediaUtils;
import mediastore.MediaStoreProvider;

/**
 * Export from the set-resolution screen, the player, the list of my videos.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // MediaStore's content URIs use the media authority, so the app's queries and inserts
        // reach this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // FileProvider keeps its roots in a static cache, which would hold an earlier test's folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void tearDown() {
        // Codecs added by a test would otherwise stay registered for the next.
        ShadowMediaCodec.clearCodecs();
    }

    private File videoFile(String name) throws Exception {
        // The export folder is the one named by the images_folder string, the same folder the
        // first test reads the exported video from.
        File file = new File(MediaUtils.getExternalDir(app.getString(R.string.images_folder)), name + ".mp4");
        // The file exists but is empty; these tests never decode it.
        new FileOutputStream(file).close();
        return file;
    }

    private void addToMediaStore(File file) {
        ContentValues values = new ContentValues();
        // Only the DATA path is set.
        values.put(MediaStore.Video.Media.DATA, file.getPath());
        app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    private static Intent shared(Activity activity) {
        // The next started intent is a chooser; the share itself is its EXTRA_INTENT.
        return shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void saveExportsEveryFrameAddsItToTheMediaStoreAndOpensThePlayer() throws Exception {
        // The host's encoder stands in for H.264: it keeps row 225 of each frame's luma.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(600 * 450 * 3 / 2, 600,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        // The end-of-stream buffer is empty and adds nothing.
                        if (in.hasRemaining()) {
                            out.put((ByteBuffer) in.position(225 * 600).limit(226 * 600));
                        }
                    }
                }));
        // Async tasks run on the calling thread, so the export is complete once the looper idles.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        // Red rises and blue falls with x while green stays fixed, so a sideways shift changes
        // luma; the mask covers the left half, x below 30.
        Bitmap photo = Bitmap.createBitmap(60, 45, Bitmap.Config.ARGB_8888);
        Bitmap mask = Bitmap.createBitmap(60, 45, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 60; x++) {
            for (int y = 0; y < 45; y++) {
                photo.setPixel(x, y, Color.rgb(x * 4, 100, 200 - x * 3));
                mask.setPixel(x, y, x < 30 ? Color.RED : 0);
            }
        }
        Slideshow project = new Slideshow("beach", photo);
        project.setForeground(mask);
        // One arrow pointing 10 pixels left from (50, 20), inside the unmasked half.
        project.getControlPoints().add(new ControlPoint(50, 20, 40, 20));
        project.save(ProjectManager.getInstance(app));
        Intent intent = new Intent().putExtra(MazeSetResolutionActivity.EXTRA_PROJECT, project);
        Activity screen = Robolectric.buildActivity(MazeSetResolutionActivity.class, intent).setup().get();

        screen.findViewById(R.id.btSalvar).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        File video = new File(MediaUtils.getExternalDir(app.getString(R.string.images_folder)), "beach.mp4");
        byte[] rows = Files.readAllBytes(video.toPath());
        // 600 bytes per frame, so 180 * 600 means 180 frames were written.
        assertEquals(180 * 600, rows.length);
        boolean moved = false;
        // i % 600 is the column and rows[i % 600] is frame 0's byte there: columns below 280 must
        // match frame 0 in every frame, and at least one byte beyond column 320 must differ; the
        // band around column 300, where the mask's edge at x 30 lands at tenfold scale, is not
        // checked.
        for (int i = 0; i < rows.length; i++) {
            if (i % 600 < 280) {
                assertEquals("masked pixel " + i, rows[i % 600], rows[i]);
            } else if (i % 600 > 320) {
                moved |= rows[i] != rows[i % 600];
            }
        }
        assertTrue(moved);
        // Exactly one row, with the file's path and its name with extension.
        Cursor row = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals(video.getPath(), row.getString(row.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)));
        assertEquals("beach.mp4", row.getString(row.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)));
        assertEquals(1, row.getCount());

        // The export then starts the player with the file path.
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(video.getPath(), play.getStringExtra("videourl"));
        // Gives the metadata shadow the export's 600x450 size for this path before the player is
        // built.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "600");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "450");
        Activity player = Robolectric.buildActivity(MazeVideoViewActivity.class, play).setup().get();
        assertEquals(video.getPath(), shadowOf((VideoView) player.findViewById(R.id.video1)).getVideoPath());
    }

    @Test
    public void playerPlaysPausesSeeksSharesAndGoesBack() throws Exception {
        File video = videoFile("clip");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "600");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "450");
        Activity player = Robolectric.buildActivity(MazeVideoViewActivity.class,
                new Intent().putExtra("videourl", video.getPath())).setup().get();
        VideoView view = player.findViewById(R.id.video1);
        SeekBar bar = player.findViewById(R.id.sbVideo);
        TextView start = player.findViewById(R.id.tvStartVideo);
        // Nothing prepares the video under test, so the duration is set and onPrepared is called
        // by hand.
        shadowOf(view).setDuration(6000);
        shadowOf(view).getOnPreparedListener().onPrepared(null);
        // The bar runs in ms over the whole duration, and the labels show mm:ss.
        assertEquals(6000, bar.getMax());
        assertEquals("00:06", ((TextView) player.findViewById(R.id.tvEndVideo)).getText().toString());

        bar.setProgress(3000);
        // The listener is called with fromUser true, which seeks the video; 3000 ms shows as
        // 00:03.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        assertEquals(3000, view.getCurrentPosition());
        assertEquals("00:03", start.getText().toString());

        player.findViewById(R.id.btnPlayVideo).performClick();
        assertTrue(view.isPlaying());
        view.seekTo(4200);
        // While playing, the bar follows the position within 200 ms, and 4200 ms shows as 00:04
        // with the seconds truncated.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(4200, bar.getProgress());
        assertEquals("00:04", start.getText().toString());
        player.findViewById(R.id.btnPlayVideo).performClick();
        assertFalse(view.isPlaying());
        view.seekTo(5000);
        // Paused, a later seek leaves the bar at 4200, so it updates only while playing.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals(4200, bar.getProgress());

        // The share goes to a single named package through a chooser, with a FileProvider content
        // URI for the file in its EXTRA_STREAM.
        player.findViewById(R.id.whatsapp).performClick();
        Intent send = shared(player);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.whatsapp", send.getPackage());
        assertEquals(Uri.parse("content://garlenix.garlenix.provider/motion_videos/clip.mp4"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));

        // With this flag false, back opens the list of saved videos.
        MazeMainActivity.launchedFromMain = false;
        player.onBackPressed();
        assertEquals(MazeMyVideoActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void myVideosListsExistingExportsNewestFirstSharesDeletesAndOpens() throws Exception {
        Robolectric.setupActivity(MazeMainActivity.class);
        // Two files in the export folder, one file outside it, and a row for gone.mp4, which has
        // no file.
        File first = videoFile("first"), second = videoFile("second");
        File elsewhere = new File(app.getExternalFilesDir(null), "other.mp4");
        new FileOutputStream(elsewhere).close();
        addToMediaStore(first);
        addToMediaStore(new File(first.getParent(), "gone.mp4"));
        addToMediaStore(elsewhere);
        addToMediaStore(second);
        Activity list = Robolectric.setupActivity(MazeMyVideoActivity.class);
        GridView grid = list.findViewById(R.id.list);
        // Of the four rows only the two whose file exists in the export folder are listed.
        assertEquals(2, grid.getAdapter().getCount());
        View item = grid.getAdapter().getView(0, null, grid);
        // The row inserted last comes first, named without its extension.
        assertEquals("second", ((TextView) item.findViewById(R.id.textViewName)).getText().toString());

        item.findViewById(R.id.shareIcon).performClick();
        assertEquals(Uri.parse("content://garlenix.garlenix.provider/motion_videos/second.mp4"),
                shared(list).getParcelableExtra(Intent.EXTRA_STREAM));

        item.findViewById(R.id.deleteIcon).performClick();
        // Declining keeps the file and the item; accepting deletes both.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(second.exists());
        assertEquals(2, grid.getAdapter().getCount());
        item.findViewById(R.id.deleteIcon).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(second.exists());
        assertEquals(1, grid.getAdapter().getCount());

        // The one item left, first, opens the player with its own path.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.l1).performClick();
        Intent play = shadowOf(list).getNextStartedActivity();
        assertEquals(MazeVideoViewActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(first.getPath(), play.getStringExtra("videourl"));
    }
}
