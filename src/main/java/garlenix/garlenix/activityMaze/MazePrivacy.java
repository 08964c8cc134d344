/*
 * Shows the privacy policy page in a WebView with a back button; going back first starts
 * MazeMainActivity, then lets the default back handling finish this screen.
 */
package garlenix.garlenix.activityMaze;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;

import garlenix.garlenix.R;

public class MazePrivacy extends Activity {

    ImageView backButton;

    WebView webView;
    @Override
    public void onBackPressed() {
        startActivity(new Intent(getApplicationContext(),MazeMainActivity.class));
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must come before setContentView, because window features can't be requested once content
        // is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.maze_privacy);

        backButton =(ImageView) findViewById(R.id.backbtn);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();

            }
        });
         webView = (WebView) this.findViewById(R.id.webView);
        // The page loads into the WebView's default settings, with nothing configured beforehand.
        webView.loadUrl("https://privacy-policy.example/privacy_policy.html");

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
