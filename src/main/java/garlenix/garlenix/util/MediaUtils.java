/*
 * Static Android helpers for colors, drawables, decode sample sizes, alpha masking between two
 * bitmaps, PNG encoding and saving, storage folders, the app's store listing, and a
 * runtime-permission flow with an optional rationale dialog. Two Paints built once in the static
 * block are shared by compositeBitmaps and cutOutMask. A static dialog field keeps showFreeDialog
 * from stacking dialogs. Most methods stand alone, but getTintedDrawable chains getDrawableCompat
 * and tintDrawable, and rateApp falls back to openUrl.
 */
package garlenix.garlenix.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.content.res.AppCompatResources;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import garlenix.garlenix.R;
import garlenix.garlenix.activityMaze.MazeEditActivity;

public class MediaUtils {

    /**
     * DST_IN keeps canvas pixels only where the drawn source is opaque, so drawing a bitmap with
     * this paint clips what is already there to that bitmap's shape.
     */
    private static final Paint maskPaint;
    /**
     * DST_OUT does the inverse: it clears canvas pixels where the drawn source is opaque, punching
     * that shape out.
     */
    private static final Paint eraserPaint;

    /**
     * Last dialog built by showFreeDialog; a call made while it is still showing does nothing.
     */
    private static AlertDialog dialog;

    static {

        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint.setAntiAlias(true);
        maskPaint.setFilterBitmap(true);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        eraserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        eraserPaint.setFilterBitmap(true);
    }

    public static int getCompatColor(Context context, int color) {
        // Context.getColor exists only from API 23; older versions go through ResourcesCompat with
        // no theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return context.getColor(color);
        else
            return ResourcesCompat.getColor(context.getResources(), color, null);
    }

    /**
     * Picks a power-of-two decode divisor that keeps both decoded sides at or above the request;
     * options must come from a bounds-only decode so outWidth and outHeight are set. Example:
     * 4000x3000 with request 1000x750 gives halves 2000 and 1500; divisor 1 passes, 2 passes
     * (1000>=1000, 750>=750), 4 fails (375<750), so 4 is returned. An image already within the
     * request gives 1.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {

        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;


            // Testing the halves stops the loop at the largest divisor whose result still meets
            // the request on both sides.
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Reads the MediaStore orientation column, in degrees, for the given image; returns -1 when
     * there is no cursor or no row.
     */
    public static int getImageOrientation(Uri photoUri, Context context) {

        String[] projection = {MediaStore.Images.ImageColumns.ORIENTATION};
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(photoUri, projection, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndex(projection[0]));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }

    /**
     * Returns a new bitmap of bg's size holding bg clipped to fg's opaque area, transparent
     * elsewhere; with fg null nothing is drawn and the result is fully transparent. fg is drawn
     * unscaled at the origin, so it should match bg's size.
     */
    public static Bitmap compositeBitmaps(Bitmap bg, Bitmap fg, Bitmap.Config config) {

        Bitmap b = Bitmap.createBitmap(bg.getWidth(), bg.getHeight(), config);
        Canvas comboImage = new Canvas(b);
        if (fg != null) {
            comboImage.drawBitmap(bg, 0, 0, null);
            comboImage.drawBitmap(fg, 0, 0, maskPaint);
        }

        return b;
    }

    /**
     * Counterpart of compositeBitmaps: returns a mutable copy of bg with fg's opaque area erased;
     * with fg null the plain copy comes back.
     */
    public static Bitmap cutOutMask(Bitmap bg, Bitmap fg, Bitmap.Config config) {

        Bitmap b = bg.copy(config, true);
        if (bg != null && fg != null) {
            Canvas comboImage = new Canvas(b);
            comboImage.drawBitmap(bg, 0f, 0f, null);
            // fg is drawn unscaled at the origin, so its pixels map one to one onto bg.
            comboImage.drawBitmap(fg, 0f, 0f, eraserPaint);
        }

        return b;
    }

    /**
     * Yields whatever BitmapFactory returns, which is null for bytes it cannot decode.
     */
    public static Bitmap bytesToBitmap(byte[] bytes) {
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * PNG is lossless, so the quality argument does not change the output.
     */
    public static byte[] bitmapToPngBytes(Bitmap bitmap, int quality) {

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, quality, stream);
        return stream.toByteArray();
    }

    /**
     * Context.getDrawable exists only from API 21; before that AppCompatResources loads it,
     * including vector drawables.
     */
    public static Drawable getDrawableCompat(Context context, int resId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return context.getDrawable(resId);
        else
            return AppCompatResources.getDrawable(context, resId);
    }

    /**
     * Tints the loaded instance in place and returns that same instance.
     */
    public static Drawable getTintedDrawable(Context context, int res, int color) {

        Drawable d = MediaUtils.getDrawableCompat(context, res);
        MediaUtils.tintDrawable(d, color);
        return d;
    }

    /**
     * Writes the bitmap as name.png in the images_folder subfolder of the app's external Pictures
     * folder, overwriting a file of that name. Open or write failures are only printed and the Uri
     * is returned anyway; it is parsed from a bare path, so it has no scheme.
     */
    public static Uri saveBitmapAsPng(Context context, Bitmap bitmap, String name) {

        File file = new File(getPicturesSubdir(context, context.getResources().getString(R.string.images_folder)), name + ".png");

        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            fileOutputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return Uri.parse(file.getPath());
    }

    /**
     * App-specific external Pictures folder plus subDir; the mkdirs result is ignored, and an
     * existing folder is left as is.
     */
    public static File getPicturesSubdir(Context context, String subDir) {
        File dir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), subDir);

        dir.mkdirs();
        return dir;
    }

    /**
     * Folder under the shared external storage root, created if missing; a failed creation is only
     * logged and the File is still returned.
     */
    public static File getExternalDir(String dir) {
        File f = new File(Environment.getExternalStorageDirectory(), dir);
        if (!f.exists()) {
            if (!f.mkdirs()) {
                Log.i("INFO", "Directory not created");
            }
        }

        return f;
    }

    /**
     * Returns the DATA file path from the first row of a query sorted by _ID descending, that is,
     * the external image with the highest _ID.
     */
    @Deprecated
    public static String getRealPathFromUri(Context context, Uri uri) {

        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA},
                null, null, MediaStore.Images.Media._ID + " DESC");

        try {
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
        } finally {
            cursor.close();
        }
    }

    /**
     * Tries an installed store app through the market scheme first; if no activity handles it, the
     * ActivityNotFoundException leads to the web listing through openUrl.
     */
    public static void rateApp(Activity activity) {

        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getAppPackage(activity))));

        } catch (ActivityNotFoundException e) {
            openUrl("https://play.google.com/store/apps/details?id=" + getAppPackage(activity), activity);
        }
    }

    /**
     * The package name is the id both store Uris in rateApp are built from.
     */
    public static String getAppPackage(Context c) {

        return c.getApplicationContext().getPackageName();
    }

    /**
     * Asks the media scanner to scan the external storage root; results reach only
     * MediaScanListener, which logs them.
     */
    public static void scanExternalStorage(Context context) {

        MediaScannerConnection.scanFile(context, new String[]{Environment.getExternalStorageDirectory().toString()}, null, new MediaScanListener());
    }

    /**
     * API 21+ sets the drawable's own tint; older versions use an SRC_IN color filter, which
     * paints the color over opaque pixels and keeps their alpha.
     */
    public static void tintDrawable(Drawable drawable, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable.setTint(color);

        } else {

            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * An ActivityNotFoundException from startActivity reaches the caller.
     */
    public static void openUrl(String url, Activity activity) {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        activity.startActivity(intent);
    }

    /**
     * Builds a new dialog only when none exists or the last one is no longer showing. The positive
     * button calls rateApp; the neutral one only closes it.
     */
    public static void showFreeDialog(final Activity activity) {

        if (dialog == null || !dialog.isShowing()) {
            dialog = new AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.continue_free))
                    .setMessage(activity.getString(R.string.free))
                    .setCancelable(true)
                    .setPositiveButton(activity.getString(R.string.confirm_professional), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            rateApp(activity);
                        }
                    })
                    .setNeutralButton("No", new NoOpClickListener())
                    .show();
        }
    }

    /**
     * Does nothing on purpose: AlertDialog dismisses itself after any button click, so this is
     * enough to close it.
     */
    static class NoOpClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {

        }
    }

    /**
     * Returns true only when every permission is already granted, and then calls
     * callback.onPermissionsGranted before returning; an empty array counts as all granted.
     * Otherwise the callback is not called here, and the answer arrives in the activity's
     * onRequestPermissionsResult under requestCode.
     */
    public static boolean requestPermissionsWithRationale(final Activity activity, final String[] permissions, String rationaleTitle, String rationaleMessage, final int requestCode, final MazeEditActivity.PermissionCallback callback) {

        boolean allGranted = true;
        boolean shouldExplainRationale = false;

        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
            }
        }

        if (!allGranted) {
            for (String p : permissions) {
                // A single permission that needs an explanation is enough to show the dialog for
                // the whole set.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, p)) {
                    shouldExplainRationale = true;
                }
            }

            if (shouldExplainRationale) {

                // The system request starts only when ok is tapped; closing the dialog another way
                // makes no request.
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle(rationaleTitle)
                        .setMessage(rationaleMessage)
                        .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                            }
                        })
                        .create();
                dialog.show();
            } else {

                ActivityCompat.requestPermissions(activity, permissions, requestCode);
            }
        }else{
            callback.onPermissionsGranted();
        }

        return allGranted;
    }

    /**
     * Logs the path and content Uri reported for each scanned file.
     */
    static class MediaScanListener implements MediaScannerConnection.OnScanCompletedListener {

        @Override
        public void onScanCompleted(String path, Uri uri) {

            Log.i("ExternalStorage", "Scanned " + path + ":");
            Log.i("ExternalStorage", "-> uri=" + uri);
        }
    }
}
