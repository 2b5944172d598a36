/*
 * Reads every audio row from the external MediaStore collection and turns the list into one JSON
 * string for a caller. Rows are sorted by title, and rows with no positive duration are dropped.
 * Recordings are either dropped or flagged, depending on the RecFilter result and the
 * includeRecordings argument. The folder and path of each item come from BUCKET_DISPLAY_NAME and
 * RELATIVE_PATH on API 29 and above, and from the DATA column on older versions. The JSON always
 * carries ok, permission, items, total and hiddenRec, and adds shown only after a successful
 * query.
 */
package com.lanteno.shmp3cutter;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * 기기 오디오를 MediaStore 에서 조회한다.
 */
final class AudioStore {
    private AudioStore() {}

    /** 전체 오디오 목록을 JSON 으로 반환한다. */
    static String listJson(Context ctx, boolean canRead, boolean includeRecordings) {
        // Without read access no query runs at all, and the reply reports permission false with an
        // empty list.
        if (!canRead) {
            return "{\"ok\":true,\"permission\":false,\"items\":[],\"total\":0,\"hiddenRec\":0}";
        }
        Uri coll;
        // API 29 is the first level that has the volume-named collection URI and the RELATIVE_PATH
        // and BUCKET_DISPLAY_NAME columns, so this flag picks both the URI and the projection.
        boolean q = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        if (q) {
            coll = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        } else {
            coll = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }

        List<String> proj = new ArrayList<>();
        proj.add(MediaStore.Audio.Media._ID);
        proj.add(MediaStore.Audio.Media.TITLE);
        proj.add(MediaStore.Audio.Media.ARTIST);
        proj.add(MediaStore.Audio.Media.ALBUM);
        proj.add(MediaStore.Audio.Media.DURATION);
        proj.add(MediaStore.Audio.Media.SIZE);
        proj.add(MediaStore.Audio.Media.MIME_TYPE);
        proj.add(MediaStore.Audio.Media.DISPLAY_NAME);
        // Columns left out of the projection give getColumnIndex -1, which is why every read below
        // is guarded by an index >= 0 check.
        if (q) {
            proj.add(MediaStore.Audio.Media.BUCKET_DISPLAY_NAME);
            proj.add(MediaStore.Audio.Media.RELATIVE_PATH);
        } else {
            proj.add(MediaStore.Audio.Media.DATA);
        }

        StringBuilder out = new StringBuilder();
        int count = 0;
        int hiddenRec = 0;
        int total = 0;
        // Because of this order, the 4000-item cap keeps the first items by case-insensitive
        // title.
        String sort = MediaStore.Audio.Media.TITLE + " COLLATE NOCASE ASC";
        // No selection is passed, so every audio row is fetched, and all filtering happens in the
        // loop.
        try (Cursor c = ctx.getContentResolver().query(coll, proj.toArray(new String[0]), null, null, sort)) {
            if (c != null) {
                // total counts raw cursor rows, including those skipped later for zero duration,
                // recording status or the cap.
                total = c.getCount();
                int iId = c.getColumnIndex(MediaStore.Audio.Media._ID);
                int iTitle = c.getColumnIndex(MediaStore.Audio.Media.TITLE);
                int iArtist = c.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                int iAlbum = c.getColumnIndex(MediaStore.Audio.Media.ALBUM);
                int iDur = c.getColumnIndex(MediaStore.Audio.Media.DURATION);
                int iSize = c.getColumnIndex(MediaStore.Audio.Media.SIZE);
                int iMime = c.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE);
                int iName = c.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
                int iBucket = c.getColumnIndex(MediaStore.Audio.Media.BUCKET_DISPLAY_NAME);
                int iRel = c.getColumnIndex(MediaStore.Audio.Media.RELATIVE_PATH);
                int iData = c.getColumnIndex(MediaStore.Audio.Media.DATA);

                while (c.moveToNext()) {
                    // count grows only when an item is emitted, so skipped rows do not use up the
                    // 4000 limit.
                    if (count >= 4000) break;
                    long id = c.getLong(iId);
                    long dur = iDur >= 0 ? c.getLong(iDur) : 0;
                    // Rows skipped here are counted nowhere except total, unlike hidden
                    // recordings.
                    if (dur <= 0) continue; // 길이가 있는 항목만
                    String title = iTitle >= 0 ? c.getString(iTitle) : null;
                    String name = iName >= 0 ? c.getString(iName) : null;
                    // A blank title falls back to the display name, and if that is also null, to a
                    // fixed label.
                    if (title == null || title.trim().isEmpty()) title = name;
                    if (title == null) title = "이름 없는 오디오";
                    String rel = iRel >= 0 ? c.getString(iRel) : null;
                    String data = iData >= 0 ? c.getString(iData) : null;
                    String bucket = iBucket >= 0 ? c.getString(iBucket) : null;
                    // The last segment of the relative path becomes the folder, e.g.
                    // "Music/Podcasts/" splits into [Music, Podcasts] and gives "Podcasts"; an
                    // empty rel splits to [""] and leaves the folder empty.
                    if ((bucket == null || bucket.isEmpty()) && rel != null) {
                        String[] seg = rel.split("/");
                        bucket = seg.length > 0 ? seg[seg.length - 1] : rel;
                    }
                    // On older versions the parent directory name is cut out of DATA, e.g.
                    // "/storage/emulated/0/Music/a.mp3" gives "Music"; with fewer than two slashes
                    // s2 is -1 and the folder stays unset.
                    if ((bucket == null || bucket.isEmpty()) && data != null) {
                        int s1 = data.lastIndexOf('/');
                        int s2 = data.lastIndexOf('/', s1 - 1);
                        if (s2 >= 0 && s1 > s2) bucket = data.substring(s2 + 1, s1);
                    }
                    if (bucket == null) bucket = "";
                    // path is the relative path when present, otherwise the directory of DATA with
                    // its trailing slash, e.g. "/storage/emulated/0/Music/".
                    String path = rel;
                    if (path == null && data != null) {
                        int slash = data.lastIndexOf('/');
                        if (slash > 0) path = data.substring(0, slash + 1);
                    }
                    if (path == null) path = "";

                    boolean rec = RecFilter.isRecording(path, bucket, name, title);
                    // Recordings that are shown keep rec true in their JSON, and hidden ones are
                    // only counted.
                    if (rec && !includeRecordings) { hiddenRec++; continue; }

                    // Each item gets a per-row content URI built from its _ID, using the
                    // collection that matches the API level.
                    Uri uri = q
                            ? MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL, id)
                            : ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);

                    // The comma is keyed on count rather than on the cursor position, so skipped
                    // rows never leave a stray separator.
                    if (count > 0) out.append(',');
                    // Missing artist, album and MIME values are passed as null, and a missing size
                    // as 0.
                    out.append(Js.obj(
                            "id", id,
                            "uri", uri.toString(),
                            "title", title,
                            "artist", iArtist >= 0 ? c.getString(iArtist) : null,
                            "album", iAlbum >= 0 ? c.getString(iAlbum) : null,
                            "folder", bucket,
                            "path", path,
                            "rec", rec,
                            "dur", dur,
                            "size", iSize >= 0 ? c.getLong(iSize) : 0L,
                            "mime", iMime >= 0 ? c.getString(iMime) : null,
                            "name", name));
                    count++;
                }
            }
        } catch (Exception e) {
            // Any exception during the query or the loop throws away the items built so far; a
            // null message becomes the text "null" through String.valueOf.
            return "{\"ok\":false,\"permission\":true,\"error\":"
                    + Js.quote(String.valueOf(e.getMessage()))
                    + ",\"items\":[],\"total\":0,\"hiddenRec\":0}";
        }
        return "{\"ok\":true,\"permission\":true,\"items\":[" + out + "],\"total\":" + total
                + ",\"shown\":" + count + ",\"hiddenRec\":" + hiddenRec + "}";
    }
}
