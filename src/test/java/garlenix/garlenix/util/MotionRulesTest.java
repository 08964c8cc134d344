/*
 * Robolectric tests of the steps behind export. FrameAnimator moves pixels along arrows and
 * computes the alpha that fades the two passes. VideoEncoder is checked against a ShadowMediaCodec
 * that copies its input, so the written file shows the exact bytes fed to the codec.
 * MotionPictureTask is run whole through export, which runs the AsyncTask on the test thread and
 * then drains the main looper. Encoders added with ShadowMediaCodec.addEncoder persist until
 * tearDown clears them after each test, so one test's encoder cannot reach another.
 */
package garlenix.garlenix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import garlenix.garlenix.model.ControlPoint;
import garlenix.garlenix.model.FrameCompositor;
import garlenix.garlenix.model.Slideshow;
import mediastore.MediaStoreProvider;

/**
 * The rules export rests on: how a frame moves, how the two passes fade, what the encoder feeds
 * the codec, the overlay's band and what a failed export reports.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MotionRulesTest {

    @After
    public void tearDown() {
        ShadowMediaCodec.clearCodecs();
    }

    @Test
    public void renderFrameMovesPixelsAlongTheArrowsAndStabilizePointsHold() {
        Bitmap source = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 20; y++) {
                // Red is 6x and green is 12y, so every pixel in the 40 x 20 picture has its own
                // colour, and a comparison shows exactly where a pixel came from.
                source.setPixel(x, y, Color.rgb(x * 6, y * 12, 100));
            }
        }
        FrameCompositor compositor = new FrameCompositor(source);
        FrameAnimator animator = FrameAnimator.getInstance();
        // With no control points, the rendered frame equals the source.
        assertTrue(animator.renderFrame(compositor, 1000, 30f, 500f, Bitmap.Config.ARGB_8888).sameAs(source));

        // One arrow 8 pixels to the right. At 500 of 1000, every pixel shifts 4, the near one at
        // (10,7) and the far corner pixel at (33,18) alike.
        compositor.addControlPoint(new ControlPoint(5, 5, 13, 5));
        Bitmap half = animator.renderFrame(compositor, 1000, 30f, 500f, Bitmap.Config.ARGB_8888);
        assertEquals(source.getPixel(10, 7), half.getPixel(14, 7));
        assertEquals(source.getPixel(33, 18), half.getPixel(37, 18));

        // A stabilize point at (30,10) holds its pixel. At 250 of 1000, the arrow's start shows
        // the source from 2 pixels back, a quarter of 8.
        compositor.addControlPoint(new ControlPoint(30, 10, 30, 10));
        Bitmap held = animator.renderFrame(compositor, 1000, 30f, 250f, Bitmap.Config.ARGB_8888);
        assertEquals(source.getPixel(30, 10), held.getPixel(30, 10));
        assertEquals(source.getPixel(3, 5), held.getPixel(5, 5));
    }

    @Test
    public void alphaRisesToTheMiddleOfTheLoopAndPassesHalfALoopApartAddUpTo255() {
        FrameAnimator animator = FrameAnimator.getInstance();
        // Alpha is a triangle over a 6000 ms loop, rounded: 255 * 1500 / 3000 = 127.5 gives 128,
        // and 255 * 750 / 3000 = 63.75 gives 64.
        assertEquals(0, animator.getAlpha(6000, 0));
        assertEquals(128, animator.getAlpha(6000, 1500));
        assertEquals(255, animator.getAlpha(6000, 3000));
        assertEquals(64, animator.getAlpha(6000, 5250));
        assertEquals(0, animator.getAlpha(6000, 6000));
        // Rounding still sums to 255 at fractional times: at 33.3, 2.83 rounds to 3, and at
        // 3033.3, 252.17 rounds to 252.
        for (float t : new float[]{0, 33.3f, 1500, 2999, 4100}) {
            assertEquals(255, animator.getAlpha(6000, t) + animator.getAlpha(6000, (t + 3000) % 6000));
        }
    }

    @Test
    public void encoderFeedsTheCodecYuv420OfEachFrame() throws Exception {
        // The codec copies each input buffer to its output, so the file holds the raw frame bytes
        // the encoder produced.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }
                }));
        // 2x2 blocks of white, red, black and blue.
        Bitmap frame = Bitmap.createBitmap(8, 2, Bitmap.Config.ARGB_8888);
        int[] colours = {Color.WHITE, Color.RED, Color.BLACK, Color.BLUE};
        for (int x = 0; x < 8; x++) {
            frame.setPixel(x, 0, colours[x / 2]);
            frame.setPixel(x, 1, colours[x / 2]);
        }
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "colours.mp4");
        // Width 8 and height 2 match the frame.
        VideoEncoder encoder = new VideoEncoder(out, 8, 2, 30, 1000);
        encoder.encodeFrame(frame);
        encoder.finish();

        // The expected bytes are studio-range BT.601 luma: white 235, black 16, red 82 and blue
        // 41.
        int[] y = {235, 235, 82, 82, 16, 16, 41, 41};
        // Chroma is interleaved U,V per 2 x 2 block: white (128,128), red (90,240), black
        // (128,128), blue (240,110).
        int[] uv = {128, 128, 90, 240, 128, 128, 240, 110};
        byte[] expected = new byte[24];
        for (int i = 0; i < 8; i++) {
            // Each block's luma is repeated on both rows, at bytes 0-7 and 8-15.
            expected[i] = expected[i + 8] = (byte) y[i];
            // One chroma row serves both luma rows, at bytes 16-23, for 24 bytes in all (8 * 2 * 3
            // / 2).
            expected[i + 16] = (byte) uv[i];
        }
        assertArrayEquals(expected, Files.readAllBytes(out.toPath()));
    }

    /**
     * Runs the export of a grey 60 x 45 photo with no arrows to grey.mp4, with the overlay if one
     * is given, on this thread, and returns the task once it has ended.
     */
    private static MotionPictureTask export(Activity screen, MotionPictureTask.ExportListener listener, Bitmap... overlay) {
        // The provider is registered under "media" as in the editor tests.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // The executor runs the background work directly, so execute returns only after it has
        // finished on this thread.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        Bitmap photo = Bitmap.createBitmap(60, 45, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GRAY);
        MotionPictureTask task = new MotionPictureTask(screen, new Slideshow("grey", photo));
        task.setListener(listener);
        // The first parameter is the output path; overlay bitmaps, if any, follow it.
        Object[] params = new Object[1 + overlay.length];
        params[0] = new File(screen.getCacheDir(), "grey.mp4").getPath();
        System.arraycopy(overlay, 0, params, 1, overlay.length);
        task.execute(params);
        // A failed export's cancel(true) interrupts the thread that ran it: here, this one.
        Thread.interrupted();
        // Idling the main looper delivers what the task posted there, such as listener calls and
        // dismissing the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return task;
    }

    @Test
    public void exportBandFadesFromWhiteBehindTheOverlayAndNeedsNoOverlay() throws Exception {
        // The host's encoder keeps row 5 of each frame's luma: in the band, above the overlay.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(60 * 46 * 3 / 2, 60,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        // Empty input buffers add nothing, so the file holds exactly 60 bytes per
                        // frame.
                        if (in.hasRemaining()) {
                            // Bytes 300 to 359 are row 5 of a 60-wide luma plane.
                            out.put((ByteBuffer) in.position(5 * 60).limit(6 * 60));
                        }
                    }
                }));
        Activity screen = Robolectric.setupActivity(Activity.class);
        File video = new File(screen.getCacheDir(), "grey.mp4");
        // The overlay is a blank 10 x 5 bitmap.
        export(screen, null, Bitmap.createBitmap(10, 5, Bitmap.Config.ARGB_8888));
        byte[] row = Files.readAllBytes(video.toPath());
        assertTrue((row[0] & 255) > 220);
        // 133 is the studio-range luma of Color.GRAY: 16 + 219 * 136 / 255 ≈ 133. The row's last
        // byte is plain photo, while its first is near white.
        assertEquals(133, row[59] & 255);

        export(screen, null);
        row = Files.readAllBytes(video.toPath());
        // 3600 bytes is 60 frames of one 60-byte row each.
        assertEquals(60 * 60, row.length);
        // Without an overlay there is no band: the row starts at the photo's grey.
        assertEquals(133, row[0] & 255);
    }

    @Test
    public void exportFailureIsReportedOnceAndEndsTheTaskAndItsDialog() {
        // No encoder is set up: the host's pass-through codec has no room for a frame.
        final List<String> heard = new ArrayList<>();
        // The listener records onComplete and onError only; the start and frame calls are ignored.
        MotionPictureTask task = export(Robolectric.setupActivity(Activity.class), new MotionPictureTask.ExportListener() {
            @Override
            public void onStart(int totalFrames) {
            }

            @Override
            public void onComplete(File output) {
                heard.add("complete");
            }

            @Override
            public void onError(String message) {
                heard.add(message);
            }

            @Override
            public void onFrameSaved(int frame) {
            }
        }, Bitmap.createBitmap(10, 5, Bitmap.Config.ARGB_8888));
        // A single report: onComplete never ran, and onError ran once.
        assertEquals(1, heard.size());
        // The error arrives with a null message.
        assertNull(heard.get(0));
        assertFalse(task.isRunning());
        // The task's progress dialog is no longer showing once the failure has ended it.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
