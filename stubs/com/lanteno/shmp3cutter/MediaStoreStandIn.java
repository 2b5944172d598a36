/*
 * Stand-in for the device's MediaStore (start and tests only): a content provider for authority
 * "media" that keeps MediaStore.Audio rows in an in-memory SQLite table, each row backed by a real
 * file under external storage. Insert creates the file (or adopts an existing one given as DATA),
 * openFile opens it, update and delete change the row and the file. SIZE and DURATION are read
 * from the file (Mp3Slicer.scan for an MP3), as the device's scanner would.
 */
package com.lanteno.shmp3cutter;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Audio.Media;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

public class MediaStoreStandIn extends ContentProvider {
    private SQLiteDatabase db;

    @Override public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT,"
                + " title TEXT, artist TEXT, album TEXT, mime_type TEXT, relative_path TEXT,"
                + " bucket_display_name TEXT, _data TEXT, _size INTEGER, duration INTEGER,"
                + " is_music INTEGER, is_ringtone INTEGER, is_pending INTEGER DEFAULT 0)");
        return true;
    }

    /** Adds a user's existing audio file, as the media scanner would. */
    public Uri add(File file) {
        ContentValues cv = new ContentValues();
        cv.put(Media.DATA, file.getAbsolutePath());
        return insert(Media.EXTERNAL_CONTENT_URI, cv);
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        ContentValues cv = new ContentValues(values);
        File root = Environment.getExternalStorageDirectory();
        File file;
        if (cv.getAsString(Media.DATA) != null) {
            file = new File(cv.getAsString(Media.DATA));
        } else {
            String rel = cv.getAsString(Media.RELATIVE_PATH);
            File dir = new File(root, rel == null ? Environment.DIRECTORY_MUSIC : rel);
            dir.mkdirs();
            String[] names = dir.list();
            file = new File(dir, FolderSpec.uniqueName(cv.getAsString(Media.DISPLAY_NAME),
                    names == null ? Arrays.asList() : Arrays.asList(names)));
            try {
                file.createNewFile();
            } catch (Exception e) {
                return null;
            }
        }
        File dir = file.getParentFile();
        String path = file.getAbsolutePath(), top = root.getAbsolutePath() + "/";
        cv.put(Media.DATA, path);
        cv.put(Media.DISPLAY_NAME, file.getName());
        cv.put(Media.RELATIVE_PATH, path.startsWith(top) ? dir.getAbsolutePath().substring(top.length()) + "/" : dir.getAbsolutePath() + "/");
        cv.put(Media.BUCKET_DISPLAY_NAME, dir.getName());
        String n = file.getName(), base = n.contains(".") ? n.substring(0, n.lastIndexOf('.')) : n;
        if (cv.getAsString(Media.TITLE) == null) cv.put(Media.TITLE, base);
        if (cv.getAsString(Media.MIME_TYPE) == null)
            cv.put(Media.MIME_TYPE, n.toLowerCase().endsWith(".mp3") ? "audio/mpeg" : "audio/mp4");
        measure(file, cv);
        long id = db.insert("audio", null, cv);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    /** What the device's scanner reads from the file itself: its size and, for an MP3, its length. */
    private static void measure(File file, ContentValues cv) {
        cv.put(Media.SIZE, file.length());
        long dur = 0;
        // Duration comes only from Mp3Slicer here, so a non-MP3 or unreadable file gets 0, unlike
        // the device's scanner, which also measures formats such as AAC.
        try { dur = Mp3Slicer.scan(file).durationMs; } catch (Exception ignored) {}
        cv.put(Media.DURATION, dur);
    }

    private static String where(Uri uri, String selection) {
        if (!isItem(uri)) return selection;
        String byId = "_id=" + ContentUris.parseId(uri);
        return selection == null ? byId : byId + " AND (" + selection + ")";
    }

    private static boolean isItem(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+");
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // Rows with is_pending set to 1 are returned like any other here, unlike the real
        // MediaStore on Android 10 and later, which hides pending items from queries unless asked
        // to include them.
        return db.query("audio", projection, where(uri, selection), args, null, null, sort);
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        ContentValues cv = new ContentValues(values);
        File file = fileOf(uri);
        if (file != null) measure(file, cv);
        return db.update("audio", cv, where(uri, selection), args);
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        try (Cursor c = db.query("audio", new String[]{Media.DATA}, where(uri, selection), args, null, null, null)) {
            while (c.moveToNext()) new File(c.getString(0)).delete();
        }
        return db.delete("audio", where(uri, selection), args);
    }

    @Override public String getType(Uri uri) {
        if (!isItem(uri)) return "vnd.android.cursor.dir/audio";
        try (Cursor c = query(uri, new String[]{Media.MIME_TYPE}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private File fileOf(Uri uri) {
        if (!isItem(uri)) return null;
        try (Cursor c = query(uri, new String[]{Media.DATA}, null, null, null)) {
            return c.moveToFirst() ? new File(c.getString(0)) : null;
        }
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = fileOf(uri);
        if (file == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }
}
