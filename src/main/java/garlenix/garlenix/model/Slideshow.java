/*
 * Models one project and carries it between screens and the database. ProjectManager reads and
 * writes the package-private id and photoPath directly. getControlPoints hands out the live list
 * that the editor changes in place, and save passes the whole object to ProjectManager. A project
 * that was unparcelled or freshly queried has no bitmaps until init runs.
 */
package garlenix.garlenix.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import garlenix.garlenix.activityMaze.MazeSetResolutionActivity;

/**
 * One motion-picture project: the photo, the mask over what stays still, the arrows, the loop
 * duration and the export size. The parcel carries the stored values but no bitmaps or arrows;
 * screens reload the project by its id.
 */
public class Slideshow implements Parcelable {

    /**
     * Row id in ProjectManager's database; 0 until the first save.
     */
    long id;
    private String name;
    private String title;
    /**
     * Size of the photo in pixels; arrows and the mask use its coordinates.
     */
    private int width, height;
    /**
     * Length of one loop in ms.
     */
    private int frameDuration;
    /**
     * Longer side of the exported video in pixels.
     */
    private int frameSize;
    /**
     * File the photo is stored in; null until the first save.
     */
    String photoPath;
    /**
     * The photo, set by the public constructor or by init.
     */
    private Bitmap background;
    /**
     * The mask: opaque where the picture stays still; null when nothing is masked.
     */
    private Bitmap foreground;
    private final List<ControlPoint> controlPoints = new ArrayList<>();

    /**
     * A new, unsaved project for the picked photo. The loop lasts 6 s and the export size is the
     * photo's longer side, capped at MazeSetResolutionActivity.MAX_RESOLUTION.
     */
    public Slideshow(String name, Bitmap background) {
        // The title starts equal to the name and the id starts at 0, so the first save inserts a
        // row. For example, a 1200x800 photo gets a frameSize of min(1200, MAX_RESOLUTION).
        this(0, name, name, background.getWidth(), background.getHeight(), 6000,
                Math.min(Math.max(background.getWidth(), background.getHeight()), MazeSetResolutionActivity.MAX_RESOLUTION));
        this.background = background;
    }

    /**
     * Package-private; used by getProject and by the parcel creator to rebuild a project from
     * stored values.
     */
    Slideshow(long id, String name, String title, int width, int height, int frameDuration, int frameSize) {
        this.id = id;
        this.name = name;
        this.title = title;
        this.width = width;
        this.height = height;
        this.frameDuration = frameDuration;
        this.frameSize = frameSize;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFrameDuration() {
        return frameDuration;
    }

    public void setFrameDuration(int frameDuration) {
        this.frameDuration = frameDuration;
    }

    public int getFrameSize() {
        return frameSize;
    }

    public void setFrameSize(int frameSize) {
        this.frameSize = frameSize;
    }

    public Bitmap getBackground() {
        return background;
    }

    public Bitmap getForeground() {
        return foreground;
    }

    public void setForeground(Bitmap foreground) {
        this.foreground = foreground;
    }

    /**
     * The live list; changes to it are stored by the next save.
     */
    public List<ControlPoint> getControlPoints() {
        return controlPoints;
    }

    /**
     * Loads the stored photo and mask, which getProject leaves out.
     */
    public void init(Context context, ProjectManager manager) {
        // Decoded from the file that the first save wrote.
        background = BitmapFactory.decodeFile(photoPath);
        // Null when the row has no mask.
        foreground = manager.getMask(id);
    }

    public void save(ProjectManager manager) {
        // Each save rewrites the row and replaces all stored arrows with the current list.
        manager.save(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // No bitmaps, arrows or photoPath are written, and the write order must match the reads in
        // createFromParcel.
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(title);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(frameDuration);
        dest.writeInt(frameSize);
    }

    public static final Creator<Slideshow> CREATOR = new Creator<Slideshow>() {
        @Override
        public Slideshow createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the values are read in the order
            // writeToParcel wrote them.
            return new Slideshow(in.readLong(), in.readString(), in.readString(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
        }

        @Override
        public Slideshow[] newArray(int size) {
            return new Slideshow[size];
        }
    };
}
