/*
 * Stand-in for the device's media store (Robolectric's device has no media provider): a
 * ContentProvider for the "media" authority, backed by an SQLite table per kind (images, video).
 * Files are handed to it as the device's scanner would, by inserting a row with its _data path
 * into MediaStore.Images/Video.Media.EXTERNAL_CONTENT_URI; the provider scans the real file: mime
 * type, size, dates, bucket id and name from its folder, and for videos duration, width and
 * height read with ffprobe. Values given with the insert (such as datetaken) are kept. Queries take
 * the caller's projection, selection with ? arguments and sort order as the media store does.
 * As on the device, images and videos take their ids from one sequence, and a row's Uri opens its
 * file read-only.
 * Tests and the example register it: Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 */
package device.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class MediaStoreProvider extends ContentProvider {

    private static final String COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, "
            + "_display_name TEXT, mime_type TEXT, _size INTEGER, date_added INTEGER, date_modified INTEGER, "
            + "datetaken INTEGER, bucket_id INTEGER, bucket_display_name TEXT, width INTEGER, height INTEGER, "
            + "duration INTEGER";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE images (" + COLUMNS + ")");
                db.execSQL("CREATE TABLE video (" + COLUMNS + ")");
                db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** "images" or "video" for .../images/media[/id] and .../video/media[/id] */
    private static String table(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() >= 3 && "media".equals(segments.get(2))) {
            if ("images".equals(segments.get(1))) {
                return "images";
            }
            if ("video".equals(segments.get(1))) {
                return "video";
            }
        }
        throw new IllegalArgumentException("unknown media uri " + uri);
    }

    /** The selection, narrowed to the row id when the uri names one. */
    private static String withId(Uri uri, String selection) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 4) {
            return selection;
        }
        String byId = "_id=" + Long.parseLong(segments.get(3));
        return selection == null ? byId : "(" + selection + ") AND " + byId;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query(table(uri), projection, withId(uri, selection),
                selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues given) {
        String table = table(uri);
        ContentValues values;
        try {
            values = scan(new File(given.getAsString(MediaStore.MediaColumns.DATA)), "video".equals(table));
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        values.putAll(given);
        SQLiteDatabase db = helper.getWritableDatabase();
        values.put(MediaStore.MediaColumns._ID, db.insert("files", MediaStore.MediaColumns._ID, new ContentValues()));
        long id = db.insertWithOnConflict(table, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    /** The row the device's scanner would write for a real file. */
    private static ContentValues scan(File file, boolean video) throws IOException {
        if (!file.isFile()) {
            throw new IOException("no such file: " + file);
        }
        ContentValues values = new ContentValues();
        String name = file.getName();
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        File folder = file.getAbsoluteFile().getParentFile();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        // Taken from the file's modified time, where the device's scanner reads it from EXIF or
        // video metadata when present.
        values.put(MediaStore.MediaColumns.DATE_TAKEN, file.lastModified());
        values.put(MediaStore.MediaColumns.BUCKET_ID, folder.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
        values.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, folder.getName());
        Ffprobe.Info info = Ffprobe.probe(file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.WIDTH, info.width);
        values.put(MediaStore.MediaColumns.HEIGHT, info.height);
        if (video) {
            values.put(MediaStore.MediaColumns.DURATION, info.durationMs);
        }
        return values;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Removes only the row, while the media store also deletes the file on disk.
        int count = helper.getWritableDatabase().delete(table(uri), withId(uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(table(uri), values, withId(uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor cursor = query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                throw new FileNotFoundException("no media row for " + uri);
            }
            // The mode is ignored, so a write mode still opens read-only, where the media store
            // would open the file for writing.
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Override
    public String getType(Uri uri) {
        // Gives the dir type even for a Uri with an id, unlike the media store, which answers with
        // that row's own mime type.
        return "images".equals(table(uri)) ? "vnd.android.cursor.dir/image" : "vnd.android.cursor.dir/video";
    }
}
