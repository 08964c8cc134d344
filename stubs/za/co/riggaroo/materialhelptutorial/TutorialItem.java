// Stand-in for the material help tutorial library (not served here): one tutorial page.
package za.co.riggaroo.materialhelptutorial;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A tutorial page: title, text, background colour resource and picture resource.
 */
public class TutorialItem implements Parcelable {

    public final String title;
    public final String content;
    /**
     * Colour resource behind the page.
     */
    public final int backgroundColor;
    /**
     * Drawable resource shown on the page.
     */
    public final int drawable;

    public TutorialItem(String title, String content, int backgroundColor, int drawable) {
        this.title = title;
        this.content = content;
        this.backgroundColor = backgroundColor;
        this.drawable = drawable;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(content);
        dest.writeInt(backgroundColor);
        dest.writeInt(drawable);
    }

    public static final Creator<TutorialItem> CREATOR = new Creator<TutorialItem>() {
        @Override
        public TutorialItem createFromParcel(Parcel in) {
            return new TutorialItem(in.readString(), in.readString(), in.readInt(), in.readInt());
        }

        @Override
        public TutorialItem[] newArray(int size) {
            return new TutorialItem[size];
        }
    };
}
