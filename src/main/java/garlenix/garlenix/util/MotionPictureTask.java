/*
 * Renders a looping animation from a Slideshow on a worker thread, encodes it to a video file and
 * adds that file to the MediaStore video table. onPreExecute derives totalFrames from
 * frameDurationMs and opens the progress dialog. doInBackground builds the scaled background, the
 * cut-out bitmap for the compositor and the still foreground layer, then renders each frame as two
 * time-offset passes blended by alpha, with the foreground and optional overlay on top. Progress
 * travels publishProgress → onProgressUpdate → handleProgress → reportProgress to the dialog and
 * ExportListener. Setters must run before execute; onPostExecute or onCancelled closes the dialog
 * and clears running.
 */
package garlenix.garlenix.util;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;

import garlenix.garlenix.model.ControlPoint;
import garlenix.garlenix.model.FrameCompositor;
import garlenix.garlenix.model.Slideshow;

/**
 * Renders a looping clip from the slideshow at 30 fps, encodes it to the file path given as
 * params[0], and registers the file in MediaStore. params[1], when given, is read as the overlay
 * bitmap.
 */
public class MotionPictureTask extends AsyncTask<Object, Integer, Object> {

    /**
     * When false, the params[1] bitmap is never drawn, even if one is passed.
     */
    private boolean drawOverlay = true;
    private String outputPath;
    private ProgressDialog progressDialog;
    private Context context;
    /**
     * Length of one animation loop in ms, which is also the clip length: 2000 gives 60 frames at
     * 30 fps.
     */
    private int frameDurationMs = 2000;
    /**
     * Set in onPreExecute from frameDurationMs; doInBackground renders this many frames.
     */
    private int totalFrames;
    /**
     * Pixel length of the video's longer side; the shorter side follows the slideshow's aspect
     * ratio.
     */
    private int frameSize;
    private Slideshow slideshow;

    /**
     * True from onPreExecute until onPostExecute or onCancelled; read through isRunning.
     */
    private boolean running = false;
    /**
     * True once doInBackground has reported its failure to the listener.
     */
    private boolean failed = false;
    /**
     * Kept so onPostExecute can pass the written file to onComplete.
     */
    private File outputFile;

    public MotionPictureTask(Context context, Slideshow slideshow) {
        this.context = context;
        this.slideshow = slideshow;

        // Defaults to the longer slideshow side, so the video keeps full resolution unless
        // setFrameSize changes it.
        frameSize = slideshow.getWidth() > slideshow.getHeight() ? slideshow.getWidth() : slideshow.getHeight();
    }

    public void setFrameSize(int frameSize) {
        this.frameSize = frameSize;
    }

    public void setContext(Context ctx) {

        this.context = ctx;
    }

    public void setListener(ExportListener listener) {

        this.listener = listener;
    }



    public void setDrawOverlay(boolean drawOverlay) {

        this.drawOverlay = drawOverlay;
    }

    /**
     * Runs on the UI thread. progress[0] is the zero-based frame index and progress[1] the total;
     * the dialog shows (index+1)/totalFrames as a percent, e.g. index 29 of 60 gives 50, and the
     * listener gets the one-based frame number.
     */
    protected void reportProgress(Integer... progress) {

        super.onProgressUpdate(progress);
        if (progressDialog != null)
            progressDialog.setProgress(Math.round(((float) (progress[0] + 1) / totalFrames) * 100f));
        if (listener != null){

            listener.onFrameSaved(progress[0] + 1);
            Log.w("------INFO", "SALVANDO FRAME " + (progress[0] + 1) + " DE " + progress[1]);
        }
    }

    public boolean isRunning() {

        return running;
    }

    /**
     * Built once and reused by later calls. It cannot be cancelled, and FLAG_NOT_TOUCH_MODAL
     * passes touches outside it on to windows behind it.
     */
    public void showProgressDialog() {

        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setProgress(0);
            progressDialog.setMax(100);
            progressDialog.setTitle("Creating Motion Picture...");
            progressDialog.setCanceledOnTouchOutside(false);

            progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            // Keeps the screen on while the dialog is up, so the device does not sleep during the
            // export.
            progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        }
        progressDialog.show();
    }

    public void setFrameDuration(int frameDurationMs) {

        this.frameDurationMs = frameDurationMs;
    }

    protected void handleProgress(Integer... progress) {

        reportProgress(progress);
    }

    private ExportListener listener;

    @Override
    protected Object doInBackground(Object... params) {

        outputPath = (String) params[0];

        final Bitmap blurFrame;
        if (params.length > 1) {
            blurFrame = (Bitmap) params[1];
        } else {
            blurFrame = null;
        }

        outputFile = new File(outputPath);
        // Removes any old file at the path so the encoder starts from nothing.
        if (outputFile.exists()) {
            outputFile.delete();
        }

        VideoEncoder mediaEncoder = null;
        try {

            // Example: a 600x1001 slideshow has frameSize 1001, so width is
            // round(1001*600/1001)=600 and height is 1001, bumped below to 1002.
            int videoWidth;
            if (slideshow.getWidth() > slideshow.getHeight()) {
                videoWidth = frameSize;
            } else {
                videoWidth = Math.round(frameSize * ((float) slideshow.getWidth() / slideshow.getHeight()));
            }

            // Odd sides are raised by one; YUV 4:2:0 video halves chroma resolution, so encoders
            // commonly need even sizes.
            if (videoWidth % 2 != 0) {
                videoWidth += 1;
            }

            int videoHeight;
            if (slideshow.getWidth() < slideshow.getHeight()) {
                videoHeight = frameSize;
            } else {
                videoHeight = Math.round(frameSize * ((float) slideshow.getHeight() / slideshow.getWidth()));
            }

            if (videoHeight % 2 != 0) {
                videoHeight += 1;
            }

            int FRAME_RATE = 30;
            // The encoder exists only from API 18; on older versions frames are rendered but none
            // are encoded, and the gallery row is still inserted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mediaEncoder = new VideoEncoder(outputFile, videoWidth, videoHeight, FRAME_RATE, frameDurationMs);
            }


            // Height-to-width ratio of the overlay, used to keep its aspect when scaling.
            final float blurSize = blurFrame == null ? 0 : blurFrame.getHeight() / (float) blurFrame.getWidth();

            // Overlay width is 15% of the longer video side, at least 80 px: 1280x720 gives 192,
            // while 400x300 gives 60, raised to 80.
            float blurWidth = videoWidth > videoHeight ? videoWidth : videoHeight;
            blurWidth *= 0.15f;
            if (blurWidth < 80)
                blurWidth = 80;

            // Example: 192 px wide with ratio 0.25 gives a 192x48 overlay.
            final Bitmap scaledBlur = blurFrame == null ? null : Bitmap.createScaledBitmap(blurFrame, Math.round(blurWidth), Math.round(blurWidth * blurSize), true);

            final Paint mask = new Paint(Paint.FILTER_BITMAP_FLAG);
            mask.setFilterBitmap(true);

            final Paint blurPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            blurPaint.setFilterBitmap(true);
            blurPaint.setStyle(Paint.Style.FILL);
            blurPaint.setColor(Color.WHITE);
            // Opaque white at x=0 fades to transparent white at half the video width and stays
            // transparent beyond, so the band behind the overlay fades out to the right.
            blurPaint.setShader(new LinearGradient(0, 0, videoWidth / 2, 0, Color.WHITE, Color.argb(0, 255, 255, 255), Shader.TileMode.CLAMP));

            // Stretched to exactly the video size, whatever the source's own aspect.
            final Bitmap backgroundBitmap = Bitmap.createScaledBitmap(slideshow.getBackground(), videoWidth, videoHeight, true);

            // Slideshow-to-video pixel ratio; the foreground and control points are scaled by it
            // so they line up with the resized background.
            final float background2foreground = videoWidth / (float) slideshow.getWidth();
            Bitmap foregroundBitmap = null;
            if (slideshow.getForeground() != null) {
                foregroundBitmap = Bitmap.createScaledBitmap(slideshow.getForeground(), Math.round(slideshow.getForeground().getWidth() * background2foreground),
                        Math.round(slideshow.getForeground().getHeight() * background2foreground), true);
            }

            // The compositor receives the background with the foreground's opaque area erased.
            FrameCompositor compositor = new FrameCompositor(MediaUtils.cutOutMask(backgroundBitmap, foregroundBitmap, Bitmap.Config.ARGB_8888));

            // Control points are added in the slideshow's order, each first passed through scale
            // with the same ratio.
            for (final ControlPoint cp : slideshow.getControlPoints()) {
                compositor.addControlPoint(cp.scale(background2foreground));
            }

            compositor.setBitmap(MediaUtils.cutOutMask(backgroundBitmap, foregroundBitmap, Bitmap.Config.ARGB_8888));

            final Paint drawPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            // Copy of the compositor's bitmap with the background clipped to the foreground's
            // shape drawn over it; with no foreground that clipped layer is fully transparent. It
            // goes on top of every frame at full alpha.
            final Bitmap frameBitmap = Bitmap.createBitmap(compositor.createBitmap(Bitmap.Config.ARGB_8888));
            final Canvas foregroundAndSpriteCanvas = new Canvas(frameBitmap);
            foregroundAndSpriteCanvas.drawBitmap(MediaUtils.compositeBitmaps(backgroundBitmap, foregroundBitmap, Bitmap.Config.ARGB_8888), 0, 0, drawPaint);

            final Paint bitmapsPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            bitmapsPaint.setFilterBitmap(true);
            bitmapsPaint.setAntiAlias(true);

            // Receives the background once here and is never cleared, so each frame is blended
            // over the previous frame's pixels.
            final Bitmap compositeFrame = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.ARGB_8888);
            final Canvas compositeCanvas = new Canvas(compositeFrame);
            compositeCanvas.drawBitmap(backgroundBitmap, 0, 0, bitmapsPaint);

            // With frameDurationMs 2000 this runs 60 times, t going from 0 to about 1966.7 ms.
            for (int i = 0; i < totalFrames; i++) {

                // Time in ms for frame i, e.g. i=45 gives 1500. FRAME_RATE and the 30f in
                // onPreExecute must agree.
                float t = (1000f * i) / FRAME_RATE;

                Bitmap firstFrame = FrameAnimator.getInstance().renderFrame(compositor, frameDurationMs, FRAME_RATE, t, Bitmap.Config.ARGB_8888);

                // second pass offset by half a loop so the two layers cross-fade
                float t2 = (t + frameDurationMs/2f) % frameDurationMs;

                // Example with a 2000 ms loop: i=45 gives t=1500 and t2=(1500+1000)%2000=500.
                Bitmap secondFrame = FrameAnimator.getInstance().renderFrame(compositor, frameDurationMs, FRAME_RATE, t2, Bitmap.Config.ARGB_8888);

                // Each pass gets an alpha for its own time, so the two layers are weighted
                // separately.
                bitmapsPaint.setAlpha(FrameAnimator.getInstance().getAlpha(frameDurationMs, t));
                compositeCanvas.drawBitmap(firstFrame, 0, 0, bitmapsPaint);

                bitmapsPaint.setAlpha(FrameAnimator.getInstance().getAlpha(frameDurationMs, t2));
                compositeCanvas.drawBitmap(secondFrame, 0, 0, bitmapsPaint);

                bitmapsPaint.setAlpha(255);
                // Full alpha keeps the still foreground layer solid above both animated passes.
                compositeCanvas.drawBitmap(frameBitmap, 0, 0, bitmapsPaint);

                if (drawOverlay && scaledBlur != null) {
                    // Margin is 10% of the overlay width (192 gives 19.2); the white band spans
                    // the full video width, from 5 px above the overlay to 5 px below it.
                    float blurMargin = blurWidth * 0.1f;
                    compositeCanvas.drawRect(0, blurMargin - 5, videoWidth, scaledBlur.getHeight() + blurMargin + 5, blurPaint);
                    compositeCanvas.drawBitmap(scaledBlur, blurMargin, blurMargin, bitmapsPaint);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    // The same compositeFrame object is handed to the encoder on every iteration.
                    mediaEncoder.encodeFrame(compositeFrame);
                }
                // Sends (index, total) to the UI thread, in the order reportProgress reads them.
                publishProgress(i, totalFrames);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Reached only after the last frame; an exception skips it and goes to the release
                // in the catch block.
                mediaEncoder.finish();
            }

            //Add video to gallery
            ContentValues values = new ContentValues(3);
            // The gallery row is titled with the slideshow title and points at the absolute file
            // path through DATA.
            values.put(MediaStore.Video.Media.TITLE, slideshow.getTitle());
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            values.put(MediaStore.Video.Media.DATA, outputFile.getAbsolutePath());
            context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

        } catch (Exception e) {

            e.printStackTrace();
            if (mediaEncoder != null) {
                mediaEncoder.release();
            }

            // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, which then
            // leaves the error reported here as the only one.
            if (listener != null){

                // Without a listener nothing is set or cancelled, so the task ends through
                // onPostExecute as after a success, with no callback.
                failed = true;
                listener.onError(e.getMessage());
                 cancel(true);
            }



        }
        return null;
    }

    /**
     * Runs on the UI thread after any cancel, from the catch block or from a caller; a caller's
     * cancel reports the fixed message, while a failure already reported by doInBackground is not
     * reported again.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        running = false;
        if (listener != null && !failed)
            listener.onError("Cancelado");
    }

    /**
     * Closes the dialog and clears running, then gives onComplete the File from doInBackground.
     */
    @Override
    protected void onPostExecute(Object aVoid) {
        super.onPostExecute(aVoid);

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        running = false;

        if (listener != null)
            listener.onComplete(outputFile);
    }


    /**
     * Runs on the UI thread before doInBackground, so frameDurationMs and the listener must be set
     * before execute.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        totalFrames = Math.round(frameDurationMs * 30f / 1000f);
        if (listener != null) {
            listener.onStart(totalFrames );
        }
        showProgressDialog();
        running = true;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        handleProgress(values);
    }

    /**
     * onStart comes once with the frame count, onFrameSaved once per frame with a one-based
     * number, then onComplete or onError. onError from a render failure runs on the worker thread;
     * every other callback runs on the UI thread.
     */
    public interface ExportListener {

        void onStart(int totalFrames);
        void onComplete(File output);
        void onError(String message);
        void onFrameSaved(int frame);
    }
}
