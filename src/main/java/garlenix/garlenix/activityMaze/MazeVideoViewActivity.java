/*
 * Plays a video file whose path arrives in the launching Intent, with a custom seek bar, elapsed
 * and total time labels and play/pause controls. Share buttons hand the same file to other apps
 * through a FileProvider URI. Three click handlers (the frame, the overlay button and the play
 * button) share the playing flag and invert it after acting. Starting playback posts
 * progressUpdater on the main-thread Handler, which polls every 200 ms and moves the seek bar in
 * milliseconds. An interstitial and a banner ad are loaded at creation, the interstitial is shown
 * on leaving, and both are destroyed in onDestroy.
 */
package garlenix.garlenix.activityMaze;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ParseException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.CacheFlag;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;
import java.util.concurrent.TimeUnit;

import garlenix.garlenix.R;

public class MazeVideoViewActivity extends Activity implements SeekBar.OnSeekBarChangeListener, InterstitialAdListener {

    VideoView videoView;
    MediaController mediaController;
    SeekBar seekBar;
    /**
     * Total length in milliseconds, 0 until onPrepared sets it; it is the seek bar maximum and the
     * value progressUpdater compares positions against.
     */
    int videoDuration = 0;
    TextView startTimeText, endTimeText;
    ImageButton playVideoButton, playOverlayButton,backButton;
    String videoUrl;
    FrameLayout frameLayout;
    ImageView facebookButton,whatsappButton,instagramButton,moreButton;

    int videoSize[] = new int[2];
    int videoWidth, videoHeight;

    String shareText;

    /**
     * Created on the UI thread, so progressUpdater runs there and may touch views directly;
     * removeCallbacks on it is how each pause path stops polling.
     */
    Handler handler = new Handler();
    /**
     * True while the video is meant to be playing; each toggle handler reads it to pick pause or
     * start, then inverts it, and onCompletion inverts it after the video ends.
     */
    boolean playing = false;
    private InterstitialAd interstitialAd;
    private AdView bannerAd;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Must come before loadAds, which looks up the banner container in this layout.
        setContentView(R.layout.maze_videoview);

        //Loading Ads
        loadAds();
        playOverlayButton = (ImageButton) findViewById(R.id.play5);

        backButton=(ImageButton) findViewById(R.id.btnback1);
        videoView = (VideoView) findViewById(R.id.video1);
        frameLayout = (FrameLayout) findViewById(R.id.frame);

        seekBar = (SeekBar) findViewById(R.id.sbVideo);
        // The activity itself receives seek bar events; only onProgressChanged acts on them.
        seekBar.setOnSeekBarChangeListener(this);
        startTimeText = (TextView) findViewById(R.id.tvStartVideo);
        endTimeText = (TextView) findViewById(R.id.tvEndVideo);

        playVideoButton = (ImageButton) findViewById(R.id.btnPlayVideo);

        facebookButton=(ImageView)findViewById(R.id.facebook);
        whatsappButton=(ImageView)findViewById(R.id.whatsapp);
        instagramButton=(ImageView)findViewById(R.id.instagram);
        moreButton=(ImageView)findViewById(R.id.more);
        // Built once and attached as EXTRA_TEXT by every share button alongside the video stream.
        shareText = "Create Awesome Motion Videos using : " +
                getResources().getString(R.string.app_name) + " ::: " + getResources().getString(R.string.my_url) + getPackageName();

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String sharebody = getResources().getString(R.string.app_name);

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_SUBJECT, sharebody);
                String authority = getApplicationContext().getPackageName()+".provider";

                // The authority is the package name plus ".provider" and must match a FileProvider
                // declared for the app whose paths cover videoUrl, or getUriForFile throws
                // IllegalArgumentException. videoUrl is read at click time, so the later
                // assignment in onCreate has already run.
                Uri uri = FileProvider.getUriForFile(MazeVideoViewActivity.this, authority, new File(videoUrl));

                intent.setType("video/*");
                intent.setPackage("com.facebook.katana");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(Intent.createChooser(intent, "Share Using"));
            }
        });

        whatsappButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sharebody = getResources().getString(R.string.app_name);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_SUBJECT, sharebody);

                String authority = getApplicationContext().getPackageName()+".provider";

                Uri uri = FileProvider.getUriForFile(MazeVideoViewActivity.this, authority, new File(videoUrl));

                intent.setType("video/*");
                intent.setPackage("com.whatsapp");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(Intent.createChooser(intent, "Share Using"));
            }
        });

        instagramButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sharebody = getResources().getString(R.string.app_name);

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_SUBJECT, sharebody);

                String authority = getApplicationContext().getPackageName()+".provider";

                Uri uri = FileProvider.getUriForFile(MazeVideoViewActivity.this, authority, new File(videoUrl));

                intent.setType("video/*");
                intent.setPackage("com.instagram.android");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(intent, "Share Using"));

            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Uri uri = FileProvider.getUriForFile(MazeVideoViewActivity.this,
                        getPackageName() + ".provider", new File(videoUrl));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                intent.setType("text/plain");
                intent.setType("video/*");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(intent, "Share Using"));

            }
        });

        mediaController = new MediaController(this);

        // Requires the launching Intent to carry extras with a "videourl" file path; the player,
        // metadata reader and share buttons all use this same path.
        videoUrl = getIntent().getExtras().getString("videourl");

        videoView.setVideoPath(videoUrl);
        // Positions playback at 100 ms before any play is started.
        videoView.seekTo(100);

        // The reader needs a local file path with a video track; if the width or height key is
        // absent, extractMetadata returns null and Integer.valueOf throws NumberFormatException
        // out of onCreate.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(videoUrl);

        videoSize[0] = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        videoSize[1] = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));

        videoWidth = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        videoHeight = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));

        try {
            retriever.release();
        } catch (IOException e) {
            // since API 29 release() may throw; the metadata was already read
            e.printStackTrace();
        }

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Duration becomes the seek bar maximum, so seek bar progress is in milliseconds
                // and can be passed straight to seekTo; a 125000 ms video shows "02:05" as its end
                // time.
                videoDuration = videoView.getDuration();
                seekBar.setMax(videoDuration);

                startTimeText.setText("00:00");

                try {
                    endTimeText.setText(formatTime(videoDuration));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });

        // Tapping the video area toggles like the play button, but also restores the play icon on
        // the overlay when pausing and clears it when starting.
        frameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playing) {
                    playOverlayButton.setBackgroundResource(R.drawable.play);
                    videoView.pause();
                    handler.removeCallbacks(progressUpdater);
                    playVideoButton.setVisibility(View.VISIBLE);
                    playVideoButton.setBackgroundResource(R.drawable.play);


                } else {
                    playOverlayButton.setBackground(null);

                    // Resumes from the seek bar position, so a drag made while paused is applied;
                    // the first progress poll runs 200 ms after start.
                    videoView.seekTo(seekBar.getProgress());
                    videoView.start();
                    handler.postDelayed(progressUpdater, 200);
                    videoView.setVisibility(View.VISIBLE);
                    playVideoButton.setVisibility(View.VISIBLE);
                    playVideoButton.setBackgroundResource(R.drawable.pause);

                }
                playing = !playing;
            }
        });

        // At the end the controls go back to the play state and position and labels reset to zero,
        // then the flag is inverted from true to false so the next tap starts playback again.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playVideoButton.setBackgroundResource(R.drawable.play);
                playVideoButton.setVisibility(View.VISIBLE);
                playOverlayButton.setBackgroundResource(R.drawable.play);

                videoView.seekTo(0);
                seekBar.setProgress(0);
                startTimeText.setText("00:00");
                handler.removeCallbacks(progressUpdater);
                playing = !playing;


            }
        });

        playVideoButton.setOnClickListener(playClickListener);

        // Clears the overlay icon on every tap, then toggles the same way as playClickListener.
        playOverlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    playOverlayButton.setBackground(null);
                if (playing) {
                    videoView.pause();
                    handler.removeCallbacks(progressUpdater);
                    playVideoButton.setVisibility(View.VISIBLE);
                    playVideoButton.setBackgroundResource(R.drawable.play);

                } else {
                    videoView.seekTo(seekBar.getProgress());
                    videoView.start();
                    handler.postDelayed(progressUpdater, 200);
                    videoView.setVisibility(View.VISIBLE);
                    playVideoButton.setVisibility(View.VISIBLE);
                    playVideoButton.setBackgroundResource(R.drawable.pause);

                }
                playing = !playing;
            }
        });

    }

    /**
     * Formats milliseconds as minutes and leftover seconds, with no hour field: 125000 ms gives 2
     * minutes and 125 - 120 = 5 seconds, "02:05"; 3725000 ms gives "62:05". Fractions of a second
     * are dropped by the TimeUnit conversions.
     */
    public static String formatTime(long milliseconds) throws ParseException {
        return String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(milliseconds),
                TimeUnit.MILLISECONDS.toSeconds(milliseconds) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds)));
    }


    /**
     * Polls the player every 200 ms while it plays, copying the position to the seek bar and start
     * label; it reposts itself only while playing and not at the exact duration. If the player has
     * stopped, it snaps the bar and label to the full duration and stops polling.
     */
    Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (videoView.isPlaying()) {
                int currentPosition = videoView.getCurrentPosition();
                seekBar.setProgress(currentPosition);
                try {
                    startTimeText.setText(formatTime(currentPosition));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (currentPosition == videoDuration) {

                    seekBar.setProgress(0);
                    startTimeText.setText("00:00");
                    handler.removeCallbacks(progressUpdater);
                } else {
                    handler.postDelayed(progressUpdater, 200);

                }
            } else {
                seekBar.setProgress(videoDuration);
                try {
                    startTimeText.setText(formatTime(videoDuration));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                handler.removeCallbacks(progressUpdater);

            }
        }
    };

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek the player; progressUpdater's own setProgress calls arrive with
        // fromUser false, so they do not cause a seek back into the video.
        if (fromUser) {
            videoView.seekTo(progress);
            try {
                startTimeText.setText(formatTime(progress));
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Shared toggle for the play button: pausing stops polling and shows the play icon, starting
     * seeks to the seek bar position, starts, and schedules the first poll after 200 ms; the flag
     * is inverted last.
     */
    View.OnClickListener playClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Log.e("","play status "+playing);
            playOverlayButton.setBackground(null);

            if (playing) {
                videoView.pause();
                handler.removeCallbacks(progressUpdater);
                playVideoButton.setVisibility(View.VISIBLE);
                playVideoButton.setBackgroundResource(R.drawable.play);

            } else {
                videoView.seekTo(seekBar.getProgress());
                videoView.start();
                handler.postDelayed(progressUpdater, 200);
                videoView.setVisibility(View.VISIBLE);
                playVideoButton.setVisibility(View.VISIBLE);
                playVideoButton.setBackgroundResource(R.drawable.pause);

            }
            playing = !playing;
        }
    };


    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {


    }
    /**
     * Destroys any previous interstitial before creating a new one, so only one is held. Both ads
     * report to this activity, whose listener methods are empty except onInterstitialDismissed;
     * the banner is added to banner_container in the current layout before it loads.
     */
    private void loadAds() {

        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }

        interstitialAd = new InterstitialAd(this, this.getString(R.string.fb_interstitial_id));
        // Set a listener to get notified on changes or when the user interact with the ad.
        interstitialAd.setAdListener(this);
        // Initiate a request to load an ad.
        interstitialAd.loadAd(EnumSet.of(CacheFlag.VIDEO));

        bannerAd = new AdView(this, this.getString(R.string.fb_banner_idsetresolution), AdSize.BANNER_HEIGHT_50);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.banner_container);
        adContainer.addView(bannerAd);

        bannerAd.setAdListener(this);


        bannerAd.loadAd();
    }

    /**
     * Shows the interstitial only when it exists and has finished loading; otherwise leaving the
     * screen shows no ad.
     */
    private void showInterstitialAd() {
        if (interstitialAd != null && interstitialAd.isAdLoaded()) {
            interstitialAd.show();
        }
    }

    /**
     * Chooses the return screen from the static MazeMainActivity.launchedFromMain flag, clears the
     * task so that screen starts a fresh stack, shows a loaded interstitial, and finishes this
     * activity.
     */
    @Override
    public void onBackPressed() {

        Intent intent;
        if (MazeMainActivity.launchedFromMain){
            intent = new Intent(MazeVideoViewActivity.this, MazeMainActivity.class);

        }else{
            intent = new Intent(MazeVideoViewActivity.this, MazeMyVideoActivity.class);

        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        showInterstitialAd();
        finish();
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Both ad objects are released and nulled before super.onDestroy(). The null checks cover the
     * case where onInterstitialDismissed has already released interstitialAd.
     */
    @Override
    public void onDestroy() {
        if (bannerAd != null) {
            bannerAd.destroy();
            bannerAd = null;
        }
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
        super.onDestroy();
    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {

    }

    @Override
    public void onLoggingImpression(Ad ad) {

    }

    /**
     * Releases the interstitial once the user closes it and nulls the field, so showInterstitialAd
     * and onDestroy find no ad to show or destroy again.
     */
    @Override
    public void onInterstitialDismissed(Ad ad) {
        interstitialAd.destroy();
        interstitialAd = null;

    }

    @Override
    public void onAdClicked(Ad ad) {

    }

    @Override
    public void onAdLoaded(Ad ad) {

    }

    @Override
    public void onError(Ad ad, AdError adError) {

    }

}
