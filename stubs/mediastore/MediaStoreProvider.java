/*
 * Each request is narrowed to the media type in the uri's second path segment, and for a
 * single-item uri to its id, before the caller's own selection is added. The parameter values are
 * given in that same order. Updates are refused and getType gives null.
 */
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the device's media store under Robolectric: the tests and the start register it
 * with Robolectric.setupContentProvider(MediaStoreProvider.class, "media"); a device has its own.
 * It keeps the rows of content://media/external/<type>/media (type: video, images, ...) in an
 * in-memory SQLite table and answers insert, query (also of .../media/<id>) and delete.
 */
public class MediaStoreProvider extends ContentProvider {

    private static final int ALL = 1, ONE = 2;
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        matcher.addURI("media", "external/*/media", ALL);
        matcher.addURI("media", "external/*/media/#", ONE);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null name keeps the database in memory: it lasts as long as this provider.
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, _data TEXT,"
                        + " _display_name TEXT, title TEXT, mime_type TEXT, _size INTEGER, duration INTEGER,"
                        + " date_added INTEGER, orientation INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    /**
     * Adds the row for the uri's media type and, as a device does, its display name (the file
     * name of _data) and the time added in seconds.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put("type", uri.getPathSegments().get(1));
        if (values.getAsString("_data") != null) {
            row.put("_display_name", new File(values.getAsString("_data")).getName());
        }
        row.put("date_added", System.currentTimeMillis() / 1000);
        return ContentUris.withAppendedId(uri, db.insertOrThrow("media", null, row));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("media", projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Always throws, while the device's media store updates the matching rows.
        throw new UnsupportedOperationException("update");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("media", where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        // Always null, while the device's media store reports the MIME type of a media uri.
        return null;
    }

    /**
     * The rows of the uri's type (and id), narrowed by the caller's selection.
     */
    private static String where(Uri uri, String selection) {
        int match = matcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String where = match == ONE ? "type = ? AND _id = ?" : "type = ?";
        return TextUtils.isEmpty(selection) ? where : where + " AND (" + selection + ")";
    }

    /**
     * The values of where's parameters: the type, the id, then the caller's.
     */
    private static String[] args(Uri uri, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        args.add(uri.getPathSegments().get(1));
        if (matcher.match(uri) == ONE) {
            args.add(uri.getLastPathSegment());
        }
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return args.toArray(new String[0]);
    }
}
