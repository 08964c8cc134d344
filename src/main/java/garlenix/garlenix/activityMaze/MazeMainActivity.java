/*
 * The home screen. It plays a looping background video, routes seven image buttons to other
 * screens, store pages and a share sheet, and manages two ad sources. onCreate starts a Facebook
 * interstitial load and reads the "isFirst" preference before initViews sets it to true. That
 * order makes only the very first run schedule the tutorial. onCreate then sets up the video,
 * initialises AppLovin, starts a Firebase Remote Config fetch and preloads an AppLovin ad view. If
 * the Facebook load fails, onError falls back to an AppLovin interstitial, but only when the
 * remote value "showmead" is exactly "true". Most navigation buttons try to show the Facebook ad
 * and then finish this activity.
 */
package garlenix.garlenix.activityMaze;

import a.a.a.a.b;
import a.a.a.b_2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.VideoView;

import com.applovin.adview.AppLovinAdView;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.CacheFlag;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.ArrayList;
import java.util.EnumSet;

import garlenix.garlenix.R;

import za.co.riggaroo.materialhelptutorial.TutorialItem;
import za.co.riggaroo.materialhelptutorial.tutorial.MaterialTutorialActivity;

public class MazeMainActivity extends Activity implements View.OnClickListener, InterstitialAdListener {

    /**
     * Set to true by the start and tutorial buttons and to false by my work; the privacy button
     * leaves it unchanged.
     */
    public static boolean launchedFromMain;

    SharedPreferences prefs;

    /**
     * Created in onCreate and, in this class, only asked to preload its next ad, both at creation
     * and after each fallback show.
     */
    public static AppLovinAdView bannerAdView;

    public ImageView startView, myWorkView, privacyView, rateView, moreView, shareView, tutorialView;
    MediaPlayer mediaPlayer;
    private VideoView videoView;
    /**
     * False only when onCreate reads it on the first run, before initViews writes true.
     */
    public boolean isFirstLaunch;
    /**
     * Playback position in milliseconds, saved in onPause; 0 means there is nothing to restore.
     */
    int savedPosition = 0;

    private InterstitialAd interstitialAd;


    private AppLovinAd appLovinAd = null;

    public static FirebaseRemoteConfig remoteConfig;

    /**
     * Fetch cache expiration in seconds; it stays 0 whether or not the developer-mode branch runs.
     */
    long cacheExpiration = 0;

    /**
     * Builds the five tutorial pages, each with a title, a text, a background colour and an image.
     */
    private ArrayList<TutorialItem> buildTutorialItems(Context context) {

        TutorialItem item1 = new TutorialItem("Mask Tool", "Use the mask tool to mark areas where you want photo will not move.", R.color.colorPrimary, R.drawable.intro01);
        TutorialItem item2 = new TutorialItem("Motion Tool", "Use the Motion tool to set a start point and drag to where it should end.", R.color.colorPrimary, R.drawable.intro02);
        TutorialItem item3 = new TutorialItem("Sequence Tool", "Use the Sequence tool to make curved motion", R.color.colorPrimary, R.drawable.intro03);
        TutorialItem item4 = new TutorialItem("Stabilize Tool ", "Use the Stabilize tool to set stabilization points to prevent them being displaced by arrows.", R.color.colorPrimary, R.drawable.intro04);
        TutorialItem item5 = new TutorialItem("Select Tool", "Use the Select tool to remove the motion arrows", R.color.colorPrimary, R.drawable.intro05);

        ArrayList<TutorialItem> tutorial_items = new ArrayList<>();
        tutorial_items.add(item1);
        tutorial_items.add(item2);
        tutorial_items.add(item3);
        tutorial_items.add(item4);
        tutorial_items.add(item5);
        return tutorial_items;
    }

    private void initViews() {

        // Every button sends its clicks to onClick, which branches on the view id.
        startView = (ImageView) findViewById(R.id.start);
        startView.setOnClickListener(this);

        myWorkView = (ImageView) findViewById(R.id.mywork);
        myWorkView.setOnClickListener(this);

        privacyView = (ImageView) findViewById(R.id.privacy);
        privacyView.setOnClickListener(this);

        rateView = (ImageView) findViewById(R.id.rate);
        rateView.setOnClickListener(this);

        moreView = (ImageView) findViewById(R.id.more);
        moreView.setOnClickListener(this);
        shareView = (ImageView) findViewById(R.id.share);
        shareView.setOnClickListener(this);

        tutorialView = (ImageView) findViewById(R.id.tuto);
        tutorialView.setOnClickListener(this);


        videoView = (VideoView) findViewById(R.id.videoView);

        // True is written on every launch, so only the earlier read in onCreate can see false, and
        // only on the first run; commit writes synchronously.
        SharedPreferences.Editor et = prefs.edit();
        et.putBoolean("isFirst", true);
        et.commit();
    }

    //fb interstitial
    private void loadInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
        interstitialAd = new InterstitialAd(this, getString(R.string.fb_interstitial_id));
        interstitialAd.setAdListener(this);
        interstitialAd.loadAd(EnumSet.of(CacheFlag.VIDEO));
    }

    private void showInterstitialAd() {
        if (interstitialAd != null && interstitialAd.isAdLoaded()) {
            interstitialAd.show();
        }
    }

    public void showAppLovinAd() {
        // Reads the fetched value, or the value from R.xml.remote_config_defaults when no fetch
        // has been activated; any text other than exactly "true" suppresses the fallback.
        String textValue = remoteConfig.getString("showmead");
        if (textValue.equals("true")) {
            AppLovinInterstitialAd.show(getApplicationContext());
            // Preloads another ad so the next fallback has one ready.
            bannerAdView.loadNextAd();
        }
    }

    @Override
    public void onAdLoaded(Ad ad) {

    }

    @Override
    public void onError(Ad ad, AdError error) {
        // A failed Facebook load triggers the fallback during the asynchronous load, not when a
        // button is pressed.
        showAppLovinAd();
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
        // Once the field is null, later showInterstitialAd calls skip the Facebook ad for the rest
        // of this activity.
        interstitialAd.destroy();
        interstitialAd = null;

    }

    public void startTutorial() {
        Intent intent = new Intent(MazeMainActivity.this, MaterialTutorialActivity.class);
        // The five pages are passed in the order built above.
        intent.putParcelableArrayListExtra(MaterialTutorialActivity.MATERIAL_TUTORIAL_ARG_TUTORIAL_ITEMS, buildTutorialItems(MazeMainActivity.this));
        // Uses request code 0.
        startActivityForResult(intent, 0);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.start:
                // The flag is set before the edit screen starts.
                launchedFromMain = true;
                startActivity(new Intent(MazeMainActivity.this, MazeEditActivity.class));
                // The ad is shown after startActivity so it appears over the new screen, and
                // finish removes home from the back stack.
                showInterstitialAd();
                finish();
                break;

            case R.id.mywork:
                launchedFromMain = false;
                Intent i1 = new Intent(MazeMainActivity.this, MazeMyVideoActivity.class);
                i1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i1);
                showInterstitialAd();
                finish();
                break;

            case R.id.privacy:
                startActivity(new Intent(MazeMainActivity.this, MazePrivacy.class));
                showInterstitialAd();
                finish();
                break;

            case R.id.rate: {
                // The market scheme with this app's package name opens its store listing.
                Intent viewIntent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + getPackageName()));
                startActivity(viewIntent);
            }
            break;

            case R.id.more: {
                Intent viewIntent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/developer?id=" + getString(R.string.developer_id)));
                startActivity(viewIntent);
            }
            break;

            case R.id.tuto:
                startTutorial();
                // The tutorial is started first and home is finished afterwards, so closing the
                // tutorial does not return here.
                launchedFromMain = true;
                showInterstitialAd();
                finish();
                break;

            case R.id.share:
                // Any exception while building or launching the share chooser is ignored and the
                // home screen stays as it is.
                try {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Motion In Photo");
                    String shareMessage = "Download this awesome app " + getResources().getString(R.string.app_name) + " From  - https://play.google.com/store/apps/details?id=" + getPackageName();
                    intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                    startActivity(Intent.createChooser(intent, "Share Application"));
                } catch (Exception e) {
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maze_main);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        loadInterstitialAd();


        // Private preferences file that holds only the first-run flag in this class.
        prefs = getSharedPreferences("mypref", Context.MODE_PRIVATE);
        isFirstLaunch = prefs.getBoolean("isFirst", false);
        // On the first run the tutorial opens 2000 ms later, on top of the home screen that has
        // loaded by then.
        if (!isFirstLaunch) {
            Log.e("IntroIn", "yes");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startTutorial();
                }
            }, 2000);
        }
        Log.e("IntroOut", "yes");

        initViews();

        videoView = (VideoView) findViewById(R.id.videoView);
        // looping background video from a raw resource
        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.background);
        // The URI points at the raw resource through the android.resource scheme and this app's
        // package name.
        videoView.setVideoURI(uri);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                MazeMainActivity.this.mediaPlayer = mediaPlayer;
                MazeMainActivity.this.mediaPlayer.setLooping(true);
                // On the first preparation savedPosition is 0, so no seek happens and onResume's
                // start begins playback; after a pause the saved position is restored and playback
                // resumes.
                if (savedPosition != 0) {
                    MazeMainActivity.this.mediaPlayer.seekTo(savedPosition);
                    MazeMainActivity.this.mediaPlayer.start();
                }
            }
        });

        //Initialize the AppLovin SDK

        AppLovinSdk.initializeSdk(this);

        remoteConfig = FirebaseRemoteConfig.getInstance();
        // Developer mode is switched off here, so the check below is false and cacheExpiration
        // keeps its initial 0.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(false).build();
        remoteConfig.setConfigSettings(configSettings);
        remoteConfig.setDefaults(R.xml.remote_config_defaults);

        if (remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 0;
        }
        // The listener is tied to this activity, so it is dropped if the activity stops before the
        // fetch completes. Only a successful fetch reaches activateFetched().
        remoteConfig.fetch(cacheExpiration).addOnCompleteListener(this,
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            remoteConfig.activateFetched();
                        }
                    }
                });

        AppLovinSdk sdk = AppLovinSdk.getInstance(this);
        // The view is built with the interstitial size and starts preloading at once, so
        // showAppLovinAd's loadNextAd refreshes an ad that is already loading or loaded.
        bannerAdView = new AppLovinAdView(sdk, AppLovinAdSize.INTERSTITIAL, this);
        bannerAdView.loadNextAd();

        b_2.a(this, 30)
                .a(true)
                .b(R.drawable.nonet)
                .c(R.color.Red)
                .d(R.color.Green)
                .b(true)
                .a(new a.a.a.a.a_2() {
                    @Override
                    public void a(com.d.a.c alert) {
                        alert.c();
                    }
                })
                .a(new b() {
                    @Override
                    public void a(com.d.a.c alert) {
                        alert.c();
                    }
                })
                .b();

    }

    @Override
    public void onDestroy() {
        // The ad is destroyed before super, and the media player captured in onPrepared is
        // released after it; clearing the field leaves no stale reference.
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // mediaPlayer is set only once the video has been prepared, so a pause before that saves
        // nothing.
        if (mediaPlayer != null) {
            // The view answers 0 while its player, released when the screen stopped, is being
            // prepared again.
            savedPosition = videoView.getCurrentPosition();
            videoView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume; if the video is not prepared yet, VideoView begins playback once
        // it is.
        videoView.start();
    }
}
