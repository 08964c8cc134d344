// Stand-in for the alert banner library (not served here): a coloured strip with an icon and a
// word over the top of the screen.
package com.d.a;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * An alert banner; c() hides it.
 */
public class c {

    /**
     * The strip shown over the window's content.
     */
    private final TextView view;

    public c(Activity activity, String text, int iconRes, int colorRes, View.OnClickListener onClick) {
        view = new TextView(activity);
        view.setText(text);
        view.setTextColor(0xFFFFFFFF);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
        view.setBackgroundColor(activity.getResources().getColor(colorRes, null));
        view.setOnClickListener(onClick);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(view,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
    }

    /**
     * Hides the alert.
     */
    public void c() {
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
