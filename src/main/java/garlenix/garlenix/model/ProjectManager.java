/*
 * Persists Slideshow projects through one shared instance. getInstance only records the caller's
 * context, and the first query or save then opens the database through the application context.
 * save writes the project row, its photo file and its arrows in one transaction. getProject and
 * getMask read them back separately, so a loaded project needs Slideshow.init to get its bitmaps.
 */
package garlenix.garlenix.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;

import garlenix.garlenix.util.MediaUtils;

/**
 * Stores projects in an SQLite database: one row per project (its photo as a PNG file, its mask
 * as a PNG blob) and one row per arrow.
 */
public class ProjectManager {

    private static ProjectManager instance;

    /**
     * The context of the last caller. It may be an activity that has no base context yet, so it
     * is only used once the database is needed.
     */
    private Context context;
    /**
     * Opened on first use, for the application the helper was made in.
     */
    private Helper helper;

    private ProjectManager() {
    }

    /**
     * Keeps only the reference: it runs in activity field initializers, before the activity has
     * its base context.
     */
    public static ProjectManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProjectManager();
        }
        instance.context = context;
        return instance;
    }

    private SQLiteDatabase getDatabase() {
        Context app = context.getApplicationContext();
        // A new helper is made only when the application context differs from the one the current
        // helper was opened with.
        if (helper == null || helper.app != app) {
            helper = new Helper(app);
        }
        // SQLiteOpenHelper opens the file on the first call, running Helper.onCreate if the file
        // does not exist, and returns the same database on later calls.
        return helper.getWritableDatabase();
    }

    /**
     * The stored project with its arrows, or null if there is none. Its photo and mask are loaded
     * by Slideshow.init.
     */
    public Slideshow getProject(long id) {
        SQLiteDatabase db = getDatabase();
        String[] args = {String.valueOf(id)};
        Cursor c = db.query("projects", new String[]{"name", "title", "width", "height", "duration", "size", "photo"},
                "_id = ?", args, null, null, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            // The column indexes follow the order of the projection above.
            Slideshow s = new Slideshow(id, c.getString(0), c.getString(1), c.getInt(2), c.getInt(3), c.getInt(4), c.getInt(5));
            s.photoPath = c.getString(6);
            // Rows are ordered by _id, which follows insertion order, so arrows come back in the
            // same list order that save wrote them.
            Cursor p = db.query("points", new String[]{"x", "y", "x2", "y2"}, "project = ?", args, null, null, "_id");
            while (p.moveToNext()) {
                s.getControlPoints().add(new ControlPoint(p.getFloat(0), p.getFloat(1), p.getFloat(2), p.getFloat(3)));
            }
            p.close();
            return s;
        } finally {
            c.close();
        }
    }

    /**
     * The stored mask of the project, or null when it has none.
     */
    Bitmap getMask(long id) {
        // The NOT NULL filter makes moveToFirst return false both for a missing row and for a
        // project without a mask.
        Cursor c = getDatabase().query("projects", new String[]{"mask"}, "_id = ? AND mask IS NOT NULL",
                new String[]{String.valueOf(id)}, null, null, null);
        try {
            return c.moveToFirst() ? MediaUtils.bytesToBitmap(c.getBlob(0)) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Inserts a new project (its photo is written once, named after its id) or updates a stored
     * one, and replaces its arrows.
     */
    void save(Slideshow s) {
        SQLiteDatabase db = getDatabase();
        ContentValues values = new ContentValues();
        values.put("name", s.getName());
        values.put("title", s.getTitle());
        values.put("width", s.getWidth());
        values.put("height", s.getHeight());
        values.put("duration", s.getFrameDuration());
        values.put("size", s.getFrameSize());
        // A null foreground stores NULL, which getMask reads back as no mask.
        values.put("mask", s.getForeground() == null ? null : MediaUtils.bitmapToPngBytes(s.getForeground(), 100));
        // Everything runs in one transaction, so an exception before setTransactionSuccessful
        // rolls back the row, the photo path and the arrows together.
        db.beginTransaction();
        try {
            // An id of 0 means the project is unsaved; the insert assigns the row id and stores it
            // on the project.
            if (s.id == 0) {
                s.id = db.insertOrThrow("projects", null, values);
            } else {
                db.update("projects", values, "_id = ?", new String[]{String.valueOf(s.id)});
            }
            // The photo file is named after the id, so it can only be written after the insert;
            // once photoPath is set, the file is never written again.
            if (s.photoPath == null) {
                s.photoPath = MediaUtils.saveBitmapAsPng(context, s.getBackground(), "project_" + s.id).getPath();
                values.clear();
                values.put("photo", s.photoPath);
                db.update("projects", values, "_id = ?", new String[]{String.valueOf(s.id)});
            }
            // Arrows are replaced as a whole rather than compared, so the stored set always
            // matches the list, deletions included.
            db.delete("points", "project = ?", new String[]{String.valueOf(s.id)});
            for (ControlPoint p : s.getControlPoints()) {
                // values is reused, so it is cleared before each arrow row.
                values.clear();
                values.put("project", s.id);
                values.put("x", p.getX());
                values.put("y", p.getY());
                values.put("x2", p.getX2());
                values.put("y2", p.getY2());
                db.insertOrThrow("points", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static class Helper extends SQLiteOpenHelper {

        /**
         * The application context the database was opened with.
         */
        final Context app;

        Helper(Context app) {
            // This is version 1, and onCreate runs only when the database file is first created.
            super(app, "projects.db", null, 1);
            this.app = app;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE projects (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, title TEXT,"
                    + " width INTEGER, height INTEGER, duration INTEGER, size INTEGER, photo TEXT, mask BLOB)");
            db.execSQL("CREATE TABLE points (_id INTEGER PRIMARY KEY AUTOINCREMENT, project INTEGER,"
                    + " x REAL, y REAL, x2 REAL, y2 REAL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
