/*
 * Shows a grid of the videos whose media-store path contains the app's output folder name, and
 * lets the user open or delete them while showing ads around those actions. onCreate inflates the
 * layout and starts the Facebook banner and interstitial through setupAds. It then configures the
 * shared image loader, and loadVideos fills the static videos list and binds it to the grid
 * through VideoAdapter. openVideo and deleteVideo are public methods with no caller in this class.
 * Leaving, by back or by openVideo, starts the next screen, tries the interstitial and finishes.
 * The activity listens to both Facebook ads itself, so its callbacks tell the banner apart by
 * identity.
 */
package garlenix.garlenix.activityMaze;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.applovin.adview.AppLovinInterstitialAd;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.CacheFlag;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import garlenix.garlenix.R;
import garlenix.garlenix.adapter.VideoAdapter;
import garlenix.garlenix.adapter.VideoItem;

public class MazeMyVideoActivity extends Activity implements InterstitialAdListener {

    private InterstitialAd interstitialAd;

    private AdView bannerAd;

    GridView gridView;
    /**
     * Static, so code outside the instance can reach it; onCreate replaces it with a fresh list
     * before loadVideos runs, so entries never carry over from an earlier instance.
     */
    public static List<VideoItem> videos;
    VideoAdapter adapter;
    /**
     * Filled by loadVideos through managedQuery, which hands the cursor's lifecycle to the
     * activity rather than to this class.
     */
    Cursor cursor;

    ImageLoader imageLoader;
    /**
     * Reads the row's _ID and returns it as text so loadVideos can append it to the video content
     * URI; for example, id 42 becomes the last path segment 42.
     */
    private String getVideoId(Cursor cursor) {
        long videoId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
        return "" + videoId;
    }

    ImageButton backButton;
    /**
     * Configures the process-wide ImageLoader singleton with a weak memory cache, memory and disk
     * caching, RGB_565 bitmaps at 2 bytes per pixel instead of 4, and a 400 ms fade-in for each
     * displayed image.
     */
    private void initImageLoader() {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .memoryCache(new WeakMemoryCache())
                .defaultDisplayImageOptions(new DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .displayer(new FadeInBitmapDisplayer(400))
                        .build())
                .build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
    }

    /**
     * Needs setContentView to have run, because the banner is added to R.id.banner_container. Any
     * earlier interstitial is destroyed before a new one is made, and the new one preloads with
     * video caching so showInterstitial can show it at once. The activity is the listener for both
     * ads, which is why onError and onAdLoaded compare against bannerAd.
     */
    private void setupAds() {
        if (this.interstitialAd != null) {
            this.interstitialAd.destroy();
            this.interstitialAd = null;
        }
        this.interstitialAd = new InterstitialAd(this, this.getString(R.string.fb_interstitial_id));
        this.interstitialAd.setAdListener(this);
        this.interstitialAd.loadAd(EnumSet.of(CacheFlag.VIDEO));
        this.bannerAd = new AdView(MazeMyVideoActivity.this, getString(R.string.fb_banner_idmyvideo), AdSize.BANNER_HEIGHT_50);
        ((LinearLayout) findViewById(R.id.banner_container)).addView(this.bannerAd);
        this.bannerAd.setAdListener(this);
        this.bannerAd.loadAd();

    }

    private void showInterstitial() {
        // Does nothing once onInterstitialDismissed has cleared the field, until setupAds runs again.
        if (this.interstitialAd != null && this.interstitialAd.isAdLoaded()) {
            this.interstitialAd.show();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.maze_myvideo);

        // Uses MazeMainActivity's static bannerAdView, so that field must already be set when this
        // screen opens.
        MazeMainActivity.bannerAdView.loadNextAd();

        setupAds();

        videos = new ArrayList<>();
        gridView = (GridView) findViewById(R.id.list);
        backButton = (ImageButton) findViewById(R.id.btnbackpress1);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        initImageLoader();

        loadVideos();
    }


    /**
     * Finds the file-system path of a media-store URI by reading the DATA column of its first row;
     * the finally block closes the cursor whether the read succeeds or throws.
     */
    public String getRealPathFromUri(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);

            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {

            if (cursor != null) {

                cursor.close();
            }
        }
    }
    /**
     * Works in three steps: query the videos whose DATA path contains the images_folder string,
     * newest _ID first; keep each row whose resolved file still exists; then bind the list to the
     * grid through a new VideoAdapter. With no matching rows the grid gets an adapter over an
     * empty list.
     */
    public void loadVideos(){
        String selection = MediaStore.Video.Media.DATA +" like ? ";

        // The surrounding % signs let LIKE match the folder name anywhere in the stored path, not
        // just as the whole path.
        String selectedId = "%" + getResources().getString(R.string.images_folder) + "%";
        String[] selectionArgs = {selectedId};

        // Descending _ID puts the most recently inserted videos first.
        String sortOrder =  MediaStore.Video.Media._ID + " DESC";

        String [] columnsToReturn = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DURATION, MediaStore.Video.Media.DATE_ADDED};

        cursor = managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                columnsToReturn, selection, selectionArgs, sortOrder);

        cursor.moveToFirst();
        if (cursor.moveToFirst()) {
            do {
                Uri uri=Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        getVideoId(cursor));

                String displayName = cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));

                // A row can outlive its file until the media store rescans, so the existence check
                // keeps deleted files out of the grid.
                File f = new File(getRealPathFromUri(getApplicationContext(), uri));

                if (f.exists()) {
                    // Each item holds the display name, the content URI as text and the resolved
                    // file path.
                    videos.add(new VideoItem(displayName, uri + "", getRealPathFromUri(getApplicationContext(), uri)));
                }
            } while (cursor.moveToNext());
        }
        adapter = new VideoAdapter(MazeMyVideoActivity.this, videos);
        gridView.setAdapter(adapter);
    }
    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    /**
     * Shows the AppLovin interstitial only when the remote config key showad holds exactly the
     * string true, then asks the main screen's banner for its next ad.
     */
    public void showAppLovinAd(){
        if(MazeMainActivity.remoteConfig.getString("showad").equals("true")) {
            AppLovinInterstitialAd.show(getApplicationContext());
            MazeMainActivity.bannerAdView.loadNextAd();
        }
    }
    @Override
    public void onBackPressed() {
        // Rather than popping back, this restarts MazeMainActivity with CLEAR_TOP and CLEAR_TASK
        // so it becomes the only activity in a fresh task, then tries both interstitials before
        // finishing this one.
        Intent returnIntent = new Intent(this, MazeMainActivity.class);
        returnIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        returnIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(returnIntent);
        showAppLovinAd();
        showInterstitial();
        finish();
    }

    /**
     * Opens the player with the video path under videourl and fromactivity set to other, tries the
     * interstitial, then finishes this screen.
     */
    public void openVideo(String videourl,int posi){

        Intent intent = new Intent(this,MazeVideoViewActivity.class);
        intent.putExtra("videourl",videourl);
        intent.putExtra("fromactivity","other");
        intent.putExtra("pos","pos");
        startActivity(intent);
        showInterstitial();
        finish();
    }

    /**
     * Nothing touches the file until the user confirms with YES. A successful delete removes the
     * item at position from the adapter and refreshes the grid. The path is then rescanned so the
     * media store drops its row and a later loadVideos no longer lists it. Any exception ends in a
     * toast rather than a crash.
     */
    public void deleteVideo(final String videopath, final int position){
        AlertDialog.Builder builder = new AlertDialog.Builder(MazeMyVideoActivity.this);
        builder.setTitle("Confirm !!!");
        builder.setMessage("Are you sure to delete this video?");
        builder.setPositiveButton("YES",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try{

                    File file=new File(videopath);
                    if (file.exists()) {
                        if (file.delete()) {
                            adapter.removeItem(position);
                            adapter.notifyDataSetChanged();
                        }
                    }
                    // Runs even when the file was missing or delete returned false; the scanner
                    // connection and the scan broadcast both target the same path.
                    MediaScannerConnection.scanFile(getApplicationContext(),
                            new String[]{file.getAbsolutePath()}, null, null);
                    getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.fromFile(file)));

                }catch(Exception e){
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),"Unable To delete video",Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    @Override
    public void onDestroy() {
        // Release and clear the ads before super so no callbacks reach a dead activity's view.
        if (this.interstitialAd != null) {
            this.interstitialAd.destroy();
            this.interstitialAd = null;
        }
        if (this.bannerAd != null) {
            this.bannerAd.destroy();
            this.bannerAd = null;
        }
        Log.e("Banner","Destroy");
        super.onDestroy();
    }

    @Override
    public void onError(Ad ad, AdError adError) {

        showAppLovinAd();

        // The identity check is needed because this activity is the listener for both the banner
        // and the interstitial.
        if (ad == this.bannerAd) {
            Log.e("Banner","Error");
        }
    }

    @Override
    public void onAdLoaded(Ad ad) {
        if (ad == this.bannerAd) {
            Log.e("Banner","Loaded");
        }
    }

    @Override
    public void onAdClicked(Ad ad) {

    }

    @Override
    public void onLoggingImpression(Ad ad) {

    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {

    }

    @Override
    public void onInterstitialDismissed(Ad ad) {

        this.interstitialAd.destroy();
        this.interstitialAd = null;


    }
}
