/*
 * Lets the user pick the frame duration and output resolution of a slideshow project, then exports
 * it as an MP4 through MotionPictureTask. onCreate reloads the project from ProjectManager by the
 * id in the intent. It then wires two seek bars whose listeners write frame duration and frame
 * size into the project and save it when a drag ends, and decides from the current frame size
 * which buttons get handlers. saveVideo locks orientation and outside touches while the task runs;
 * on completion it opens the player on the new file. Facebook banner and interstitial ads are set
 * up on create, tried on leaving and released on destroy.
 */
package garlenix.garlenix.activityMaze;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.CacheFlag;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.io.File;
import java.text.NumberFormat;
import java.util.EnumSet;

import garlenix.garlenix.R;
import garlenix.garlenix.model.ProjectManager;
import garlenix.garlenix.model.Slideshow;
import garlenix.garlenix.util.AdManager;
import garlenix.garlenix.util.MediaUtils;
import garlenix.garlenix.util.MotionPictureTask;

public class MazeSetResolutionActivity extends AppCompatActivity implements InterstitialAdListener {

    public static String EXTRA_PROJECT = "PROJETO";
    /**
     * Resolution means the long side in pixels; the seek bar spans MAX minus MIN, 480 steps, so
     * progress p maps to 600 + p.
     */
    public static int MAX_RESOLUTION = 1080, MIN_RESOLUTION = 600;
    /**
     * (600 + 1080) / 2 = 840, the frame size above which onCreate wires the ideal-size label and
     * the no-logo button.
     */
    public static int MID_RESOLUTION = (MIN_RESOLUTION + MAX_RESOLUTION) / 2;

    private SeekBar durationSeekBar, resolutionSeekBar;
    private TextView saveDurationText, resolutionText,
            adStatusText;
    /**
     * The project's longer side, capped at 1080 and rounded up to even; it is a float, so
     * comparisons cast it to int.
     */
    private float idealSize;
    private Button saveButton, saveNoLogoButton;

    private Slideshow project;
    private NumberFormat numberFormat;
    private MotionPictureTask videoSaver;
    private ProjectManager projectManager = ProjectManager.getInstance(this);

    private InterstitialAd interstitialAd;

    private AdView bannerAd;

    private void setupDefaults() {
    }


    /**
     * Colors the ideal-size label with the accent color only when length equals idealSize exactly,
     * for example 1080 for a 1920x1080 project, and with the primary color otherwise.
     */
    private void highlightIdealSize(int length) {
        ((TextView) findViewById(R.id.txTamanhoIdeal)).setTextColor(MediaUtils.getCompatColor(this,
                length == (int) idealSize ? R.color.colorAccent : R.color.colorPrimary));
    }

    /**
     * Sets whether the no-logo button is enabled; onCreate calls it with false after finding that
     * button in either branch.
     */
    private void setSaveEnabled(boolean enabled) {
        saveNoLogoButton.setEnabled(enabled);
        AppCompatResources.getColorStateList(this, R.color.colorAccent);
        if (!enabled)
            AppCompatResources.getColorStateList(this, R.color.colorPrimary);
    }

    /**
     * Must follow setContentView, because the banner goes into R.id.banner_container; any previous
     * interstitial is destroyed first, and the activity listens to both ads.
     */
    private void setupAds() {
        if (this.interstitialAd != null) {
            this.interstitialAd.destroy();
            this.interstitialAd = null;
        }

        this.interstitialAd = new InterstitialAd(this, this.getString(R.string.fb_interstitial_id));
        this.interstitialAd.setAdListener(this);
        this.interstitialAd.loadAd(EnumSet.of(CacheFlag.VIDEO));

        this.bannerAd = new AdView(MazeSetResolutionActivity.this, getString(R.string.fb_banner_idsetresolution), AdSize.BANNER_HEIGHT_50);
        ((LinearLayout) findViewById(R.id.banner_container)).addView(this.bannerAd);
        this.bannerAd.setAdListener(this);
        this.bannerAd.loadAd();

    }

    /**
     * Turns off outside touches and sensor rotation first, so a touch can't finish the activity
     * and rotation can't recreate it while the export runs; onError turns both back on. The task
     * takes the project's current frame duration and size and whether to draw the overlay. It
     * writes the project name plus .mp4 into the external images_folder directory, and execute
     * receives that path together with the bitmap decoded from R.drawable.motion.
     */
    private void saveVideo(final boolean drawLogo) {
        setFinishOnTouchOutside(false);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        videoSaver = new MotionPictureTask(this, this.project);
        videoSaver.setFrameDuration(project.getFrameDuration());
        videoSaver.setFrameSize(project.getFrameSize());
        videoSaver.setDrawOverlay(drawLogo);

        final File video = new File(MediaUtils.getExternalDir(getResources().getString(R.string.images_folder)).getPath()
                + "/" + project.getName() + ".mp4");
        videoSaver.setListener(new MotionPictureTask.ExportListener() {
            MazeSetResolutionActivity activity = MazeSetResolutionActivity.this;

            @Override
            public void onStart(int length) {

                if (drawLogo) {
                    AdManager.getInstance();
                }
                Log.i("PROGRESSO", "INICIOU");
            }

            @Override
            public void onFrameSaved(int frameNumber) {

            }

            @Override
            public void onError(final String error) {
                // The toast is posted through runOnUiThread so it appears on the main thread,
                // whichever thread reports the error.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Some failures, such as a full codec buffer, carry no message.
                        if (error != null) {
                            Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
                        }
                    }
                });
                activity.setFinishOnTouchOutside(true);
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }

            @Override
            public void onComplete(File videoFile) {
                // Clears videoSaver so the finished task is no longer held, then opens the player
                // on the saved file's absolute path, tries the interstitial and closes this
                // screen.
                activity.videoSaver = null;
                Log.i("PROGRESSO", "SALVOU");
                Log.println(Log.ASSERT, "videovideovideo", videoFile.getAbsolutePath());


                Intent i = new Intent(getApplicationContext(), MazeVideoViewActivity.class);
                i.putExtra("videourl", videoFile.getAbsolutePath());
                startActivity(i);
                showInterstitial();
                finish();

            }
        });

        Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.motion, null);
        videoSaver.execute(video.getPath(), logo);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setTitle("Set Resolution");

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.maze_setresolution);

        setupAds();

        this.setupDefaults();

        adStatusText = (TextView) findViewById(R.id.txStatusPropaganda);
        if (AdManager.getInstance() == null) {
            AdManager.init(this);
        }
        getResources().getDisplayMetrics();
        // The intent must carry a project under EXTRA_PROJECT. Only its id is used, to fetch the
        // stored copy from ProjectManager, and init then binds that copy to this activity and the
        // manager.
        project = getIntent().getParcelableExtra(EXTRA_PROJECT);
        project = projectManager.getProject(project.getId());
        project.init(this, this.projectManager);

        durationSeekBar = (SeekBar) findViewById(R.id.seekTempoSave);
        // Progress p stands for a duration of 10000 - p ms, so the bar covers 10000 down to 2000
        // ms; DurationSeekListener allows p only up to 4000, which is 6000 ms.
        durationSeekBar.setMax(8000);
        saveDurationText = (TextView) findViewById(R.id.txTempoSave);
        durationSeekBar.setOnSeekBarChangeListener(new DurationSeekListener(this));
        numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(1);

        int duration = project.getFrameDuration();
        // Durations below 6000 ms are raised to 6000, which keeps the starting progress at 4000 or
        // less, a value the listener accepts.
        duration = duration < 6000 ? 6000 : duration;

        // Stepping through 1 and 2 first makes the listener fire for the final value even if it
        // equals the bar's starting progress, because SeekBar only notifies on a change; the
        // listener then fills the label and sets the project.
        durationSeekBar.setProgress(1);
        durationSeekBar.setProgress(2);
        durationSeekBar.setProgress(10000 - duration);

        resolutionSeekBar = (SeekBar) findViewById(R.id.seekResolucaoSave);

        resolutionSeekBar.setMax(MAX_RESOLUTION - MIN_RESOLUTION);
        resolutionText = (TextView) findViewById(R.id.txResolucaoSave);
        resolutionSeekBar.setOnSeekBarChangeListener(new ResolutionSeekListener(this));

        // For example, a 1920x1080 project gives min(1920, 1080) = 1080, and a 721x500 project
        // gives 721, rounded up to 722.
        idealSize = Math.min(Math.max(project.getHeight(), project.getWidth()), MAX_RESOLUTION);
        idealSize = idealSize % 2 != 0 ? idealSize + 1 : idealSize;
        int videoSize = project.getFrameSize();

        Log.e("d v", "" + videoSize);
        Log.e("f13142p v", "" + videoSize);

        // Frame sizes above 840 get the ideal-size shortcut and the no-logo handler, while smaller
        // ones get only the save handler; both branches set the same seek position, videoSize -
        // 600.
        if (videoSize > MID_RESOLUTION) {

            Log.e("if v", "" + videoSize + "--" + MID_RESOLUTION);
            resolutionSeekBar.setProgress(1);
            resolutionSeekBar.setProgress(2);
            resolutionSeekBar.setProgress(videoSize - MIN_RESOLUTION);
            ((TextView) findViewById(R.id.txTamanhoIdeal)).setOnClickListener(new IdealSizeClickListener(this));

            saveNoLogoButton = (Button) findViewById(R.id.btSalvarSemLogo);
            saveNoLogoButton.setOnClickListener(new RemoveLogoClickListener(this));
            saveButton = (Button) findViewById(R.id.btSalvar);
            saveButton.setOnClickListener(new SaveClickListener(this));

        } else {
            Log.e("else v", "" + videoSize + "--" + MID_RESOLUTION);
            resolutionSeekBar.setProgress(1);
            resolutionSeekBar.setProgress(2);
            resolutionSeekBar.setProgress(videoSize - MIN_RESOLUTION);
            saveNoLogoButton = (Button) findViewById(R.id.btSalvarSemLogo);
            saveButton = (Button) findViewById(R.id.btSalvar);
            saveButton.setOnClickListener(new SaveClickListener(this));
        }

        setFinishOnTouchOutside(true);

        // A task handed over by a previous instance of this activity is attached to the new
        // context; if it is still running, outside touches stay disabled and its progress dialog
        // is shown again.
        MotionPictureTask retainedTask = (MotionPictureTask) getLastCustomNonConfigurationInstance();
        if (retainedTask != null) {
            videoSaver = retainedTask;
            videoSaver.setContext(this);
            if (videoSaver.isRunning()) {
                // If the task is running, disable outside touches
                setFinishOnTouchOutside(false);

                // Show updated progress dialog
                videoSaver.showProgressDialog();
            }
        }
        setSaveEnabled(false);
    }

    @Override
    public void onDestroy() {
        if (this.interstitialAd != null) {
            this.interstitialAd.destroy();
            this.interstitialAd = null;
        }
        if (this.bannerAd != null) {
            this.bannerAd.destroy();
            this.bannerAd = null;
        }

        super.onDestroy();
    }

    /**
     * Opens a dialog about the logo: its positive button only shows the unloaded toast, and its
     * neutral button sends the user to rate the app through MediaUtils.
     */
    class RemoveLogoClickListener implements View.OnClickListener {
        final MazeSetResolutionActivity activity;

        RemoveLogoClickListener(MazeSetResolutionActivity currentActivity) {
            activity = currentActivity;
        }

        @Override
        public void onClick(View v) {
            new AlertDialog.Builder(activity)
                    .setTitle(activity.getResources().getString(R.string.remove_logo))
                    .setMessage(activity.getResources().getString(R.string.logo_ad))
                    .setPositiveButton(R.string.save_video, new UnloadedToastListener(this))
                    .setNeutralButton(R.string.confirm_professional, new ProUpgradeListener(this))
                    .create()
                    .show();
        }

        // Shows the "unloaded" message as a toast
        class UnloadedToastListener implements DialogInterface.OnClickListener {
            final RemoveLogoClickListener parent;

            UnloadedToastListener(RemoveLogoClickListener parent) {
                this.parent = parent;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(parent.activity, parent.activity.getResources().getString(R.string.unloaded),
                        Toast.LENGTH_LONG).show();
            }
        }

        // Handles the professional-version button
        class ProUpgradeListener implements DialogInterface.OnClickListener {
            final RemoveLogoClickListener parent;

            ProUpgradeListener(RemoveLogoClickListener parent) {
                this.parent = parent;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                MediaUtils.rateApp(parent.activity);
            }
        }


    }

    class IdealSizeClickListener implements View.OnClickListener {
        final MazeSetResolutionActivity activity;

        IdealSizeClickListener(MazeSetResolutionActivity currentActivity) {
            activity = currentActivity;
        }

        @Override
        public void onClick(View v) {
            // Setting progress runs ResolutionSeekListener, which updates the label, the highlight
            // and the project's frame size; the project is not saved, because saving happens only
            // when a drag ends.
            activity.resolutionSeekBar.setProgress((int) activity.idealSize - MIN_RESOLUTION);
        }
    }

    class SaveClickListener implements View.OnClickListener {
        final MazeSetResolutionActivity activity;

        SaveClickListener(MazeSetResolutionActivity currentActivity) {
            activity = currentActivity;
        }

        @Override
        public void onClick(View v) {
            // Exports without the overlay, because drawLogo is false.
            activity.saveVideo(false);
        }
    }

    class ResolutionSeekListener implements SeekBar.OnSeekBarChangeListener {
        final MazeSetResolutionActivity activity;

        ResolutionSeekListener(MazeSetResolutionActivity currentActivity) {
            activity = currentActivity;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            float ratio = (float) progress / seekBar.getMax();
            int desiredLength = MIN_RESOLUTION + Math.round(ratio * (MAX_RESOLUTION - MIN_RESOLUTION));
            if (desiredLength % 2 != 0)
                desiredLength = desiredLength + 1;
            resolutionText.setText(project.getWidth() > project.getHeight() ? desiredLength + "x" + Math.round(desiredLength * ((float) project.getHeight() / project.getWidth()))
                    : Math.round(desiredLength * ((float) project.getWidth() / project.getHeight())) + " x " + desiredLength);
            highlightIdealSize(desiredLength);
            project.setFrameSize(desiredLength);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            project.save(projectManager);
        }
    }

    class DurationSeekListener implements SeekBar.OnSeekBarChangeListener {
        final MazeSetResolutionActivity activity;

        DurationSeekListener(MazeSetResolutionActivity currentActivity) {
            activity = currentActivity;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (10000 - progress < 6000) {
                MediaUtils.showFreeDialog(activity);
                durationSeekBar.setProgress(4000);
            } else {
                float ratio = (float) progress / seekBar.getMax();
                int duration = 10000 - Math.round(ratio * 8000);
                MazeSetResolutionActivity.this.project.setFrameDuration(duration);
                saveDurationText.setText(numberFormat.format(project.getFrameDuration() / 1000f) + " " + getResources().getString(R.string.seconds));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            project.save(projectManager);
        }
    }

    /**
     * Shows the interstitial only if it exists and has finished loading; after
     * onInterstitialDismissed nulls it, later calls do nothing.
     */
    private void showInterstitial() {
        if (this.interstitialAd != null && this.interstitialAd.isAdLoaded()) {
            this.interstitialAd.show();
        }

    }

    @Override
    public void onBackPressed() {
        // Starts MazeEditActivity afresh instead of returning to it, tries the interstitial, then
        // finishes.
        startActivity(new Intent(getApplicationContext(), MazeEditActivity.class));
        showInterstitial();
        finish();
    }

    @Override
    public void onInterstitialDismissed(Ad ad) {

        // Releases the dismissed ad; setupAds runs only in onCreate, so this activity shows at
        // most one interstitial.
        this.interstitialAd.destroy();
        this.interstitialAd = null;


    }
    @Override
    public void onLoggingImpression(Ad ad) {

    }

    @Override
    public void onError(Ad ad, AdError adError) {

    }

    @Override
    public void onAdLoaded(Ad ad) {

    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {

    }

    @Override
    public void onAdClicked(Ad ad) {

    }
}
