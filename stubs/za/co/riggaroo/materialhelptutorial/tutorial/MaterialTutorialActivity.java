// Stand-in for the material help tutorial library (not served here): shows the pages passed in
// MATERIAL_TUTORIAL_ARG_TUTORIAL_ITEMS one at a time and finishes after the last.
package za.co.riggaroo.materialhelptutorial.tutorial;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import za.co.riggaroo.materialhelptutorial.TutorialItem;

/**
 * The tutorial screen: a picture, a title, a text and a button to the next page.
 */
public class MaterialTutorialActivity extends Activity {

    /**
     * Extra key of the pages.
     */
    public static final String MATERIAL_TUTORIAL_ARG_TUTORIAL_ITEMS = "tutorial_items";

    private ArrayList<TutorialItem> items;
    /**
     * Index of the page on screen.
     */
    private int page;
    private LinearLayout root;
    private ImageView image;
    private TextView title, content;
    private Button next;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        items = getIntent().getParcelableArrayListExtra(MATERIAL_TUTORIAL_ARG_TUTORIAL_ITEMS);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        image = new ImageView(this);
        title = new TextView(this);
        title.setTextSize(24);
        title.setTextColor(0xFFFFFFFF);
        content = new TextView(this);
        content.setTextColor(0xFFFFFFFF);
        next = new Button(this);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (page + 1 < items.size()) {
                    show(page + 1);
                } else {
                    finish();
                }
            }
        });
        root.addView(image);
        root.addView(title);
        root.addView(content);
        root.addView(next);
        setContentView(root);
        show(0);
    }

    private void show(int index) {
        page = index;
        TutorialItem item = items.get(index);
        root.setBackgroundColor(getResources().getColor(item.backgroundColor, null));
        image.setImageResource(item.drawable);
        title.setText(item.title);
        content.setText(item.content);
        next.setText(index + 1 < items.size() ? "Next" : "Done");
    }
}
