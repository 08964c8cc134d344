/*
 * A splash screen that starts loading a Facebook interstitial, then opens MazeMainActivity and
 * finishes itself once storage read and write permissions are both held. If both are already
 * granted, a Handler waits 3000 ms before switching. Otherwise it asks for them, and
 * onRequestPermissionsResult either switches at once when both are granted or shows a toast. The
 * interstitial field is shared by loading, showing, dismissal and onDestroy. Both switching paths
 * try to show the ad just after starting the next screen, and it appears only if loading has
 * finished by then.
 */
package garlenix.garlenix.activityMaze;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.CacheFlag;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.util.EnumSet;

import garlenix.garlenix.R;

public class MazeLaunchActivity extends Activity implements InterstitialAdListener {

    /**
     * Null before loading, after the ad is dismissed and after the activity is destroyed.
     */
    private InterstitialAd interstitialAd;


    //fb interstitial
    private void loadInterstitialAd() {
        // Destroys any earlier ad before replacing it, so its resources and listener are not left
        // behind.
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
        interstitialAd = new InterstitialAd(this, getString(R.string.fb_interstitial_id));
        interstitialAd.setAdListener(this);
        // Loading is asynchronous; its outcome arrives through the listener callbacks below, and
        // CacheFlag.VIDEO asks the SDK to pre-cache video creatives.
        interstitialAd.loadAd(EnumSet.of(CacheFlag.VIDEO));
    }

    private void showInterstitialAd() {
        // If loading has not finished or has failed, nothing is shown and the caller carries on.
        if (interstitialAd != null && interstitialAd.isAdLoaded()) {
            interstitialAd.show();
        }
    }

    /**
     * Matched in onRequestPermissionsResult to recognise the answer to this screen's request.
     */
    private static final int REQUEST_PERMISSIONS_CODE = 1;


    private void requestStoragePermissions() {
        // Both permissions go in one request, and grantResults follows this order: index 0 is
        // read, index 1 is write.
        ActivityCompat.requestPermissions(this, new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSIONS_CODE);
    }

    public boolean hasStoragePermissions() {
        int permissionState1 = ContextCompat.checkSelfPermission(getApplicationContext(), READ_EXTERNAL_STORAGE);
        int permissionState2 = ContextCompat.checkSelfPermission(getApplicationContext(), WRITE_EXTERNAL_STORAGE);
        // True only when both are granted; if either is missing, onCreate asks for them instead of
        // scheduling the switch.
        return permissionState1 == PERMISSION_GRANTED && permissionState2 == PERMISSION_GRANTED;
    }

    @Override
    public void onAdLoaded(Ad ad) {

    }

    @Override
    public void onError(Ad ad, AdError error) {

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
        // Releases the ad once it is closed, so a later show call sees null and does nothing.
        interstitialAd.destroy();
        interstitialAd = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, which Android enforces by
        // throwing otherwise.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.maze_launch);

        // Loading starts before the permission check so the ad has the 3000 ms delay, or the time
        // spent in the permission dialog, to finish.
        loadInterstitialAd();
        if (hasStoragePermissions()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent i = new Intent(MazeLaunchActivity.this, MazeMainActivity.class);
                    // CLEAR_TOP removes any existing instance above the main screen in the task,
                    // and NEW_TASK lets the launch start a task when needed.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    showInterstitialAd();
                    // Finishing means Back from the main screen does not return to this splash.
                    finish();
                }
            }, 3000);
        } else {
            // No delayed switch is scheduled on this branch; the only way forward is the
            // permission callback.
            requestStoragePermissions();
        }
    }

    @Override
    public void onDestroy() {
        // The null check covers the case where dismissal has already destroyed and cleared the ad.
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSIONS_CODE:
                // An empty result array means the request was interrupted; nothing happens and the
                // splash stays open.
                if (grantResults.length > 0) {
                    boolean permissionGranted1 = grantResults[0] == PERMISSION_GRANTED;
                    boolean permissionGranted2 = grantResults[1] == PERMISSION_GRANTED;
                    if (permissionGranted1 && permissionGranted2) {

                        Intent i = new Intent(MazeLaunchActivity.this, MazeMainActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        showInterstitialAd();
                        finish();
                    } else {
                        // After a denial the screen stays open and does not ask again.
                        Toast.makeText(MazeLaunchActivity.this, "Permission Required to save Motion Videos.",
                                Toast.LENGTH_LONG).show();
                    }
                }
        }
    }

}
