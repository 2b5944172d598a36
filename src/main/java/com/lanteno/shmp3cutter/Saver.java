/*
 * Copies a finished temporary audio file into shared storage and reports the final name, a content
 * URI and a location label. save picks between two routes by the spec's mode: MediaStore (a
 * pending row on API 29+, or a real file plus a _data row below that) or a Storage Access
 * Framework tree where a subfolder is ensured, a clashing name avoided, a document created and
 * filled, and the result then optionally rescanned to obtain a MediaStore URI. On a failed write,
 * both routes delete the half-made entry before rethrowing. Some calls block the caller, since
 * scanAndFind can wait up to about 4.75 seconds. Separate helpers copy an existing audio URI into
 * Ringtones and turn a tree URI into a readable folder label.
 */
package com.lanteno.shmp3cutter;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 저장 라우팅.
 *
 *  - 'saf' 모드가 아닌 폴더 → MediaStore
 *  - 사용자 선택 폴더(SAF) → DocumentsContract
 *
 * MediaStore:
 *  - Android 10+ : relative_path 로 퍼블릭 컬렉션에 직접 기록.
 *  - 그 아래      : 파일을 직접 쓰고 _data(절대 경로)로 등록. 이름이 겹치면 ' (n)' 을 붙인다.
 *
 * 반환 uri: SAF 선택 폴더의 경우 MediaStore 에 등록되면 그 content:// URI, 아니면 SAF 문서 URI.
 */
final class Saver {

    private Saver() {}

    /**
     * Result record: name is the display name actually used, which can differ from the requested
     * one, uri is the string form of a content URI, and where is a location label for display.
     */
    static final class Saved {
        String name;
        String uri;
        String where;
    }

    /**
     * A null spec becomes a default FolderSpec; only a mode equal to "saf" takes the tree route,
     * so any other mode, including null, goes to MediaStore.
     */
    static Saved save(Context ctx, File tmp, String displayName, String mime,
                      String title, FolderSpec spec) throws IOException {
        if (spec == null) spec = new FolderSpec();
        return "saf".equals(spec.mode)
                ? saveToTree(ctx, tmp, displayName, mime, spec)
                : saveToMediaStore(ctx, tmp, displayName, mime, title, spec);
    }

    // ───── MediaStore ─────
    private static Saved saveToMediaStore(Context ctx, File tmp, String displayName,
                                          String mime, String title, FolderSpec spec) throws IOException {
        // The same relative path serves as RELATIVE_PATH on API 29+ and as a directory under the
        // external storage root below that; out.where starts with it and may be replaced by what
        // the provider recorded.
        String relPath = spec.relativePath();
        Saved out = new Saved();
        out.name = displayName;
        out.where = relPath;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Audio.Media.DISPLAY_NAME, displayName);
            cv.put(MediaStore.Audio.Media.TITLE, title);
            cv.put(MediaStore.Audio.Media.MIME_TYPE, mime);
            cv.put(MediaStore.Audio.Media.RELATIVE_PATH, relPath + "/");
            // IS_MUSIC is 0 only when the spec reports a ringtone folder, while IS_RINGTONE is set
            // in every case.
            cv.put(MediaStore.Audio.Media.IS_MUSIC, spec.isRingtoneDir() ? 0 : 1);
            cv.put(MediaStore.Audio.Media.IS_RINGTONE, 1);
            // IS_PENDING=1 keeps the row hidden from other apps while bytes are written; it is
            // cleared only after the copy succeeds.
            cv.put(MediaStore.Audio.Media.IS_PENDING, 1);

            Uri coll = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            Uri item = ctx.getContentResolver().insert(coll, cv);
            if (item == null) {
                throw new IOException("‘" + relPath + "’ 폴더에 저장할 수 없습니다. 다른 폴더를 골라 주세요.");
            }
            try (OutputStream os = ctx.getContentResolver().openOutputStream(item, "w")) {
                // Throwing here lands in the catch below, so the pending row is still deleted.
                if (os == null) throw new IOException("저장 통로를 열 수 없습니다.");
                copy(tmp, os);
            } catch (IOException e) {
                // Delete errors are swallowed so that the original IOException is the one
                // propagated.
                try { ctx.getContentResolver().delete(item, null, null); } catch (Exception ignore) {}
                throw e;
            }

            ContentValues done = new ContentValues();
            done.put(MediaStore.Audio.Media.IS_PENDING, 0);
            ctx.getContentResolver().update(item, done, null, null);

            // 시스템이 실제로 붙인 이름·경로를 다시 읽어 반영
            try (Cursor c = ctx.getContentResolver().query(item,
                    new String[]{MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.RELATIVE_PATH},
                    null, null, null)) {
                // If the read-back fails or returns blank values, out keeps the requested name and
                // relPath.
                if (c != null && c.moveToFirst()) {
                    String n = c.getString(0), p = c.getString(1);
                    if (n != null && !n.isEmpty()) out.name = n;
                    // For example, "Music/Cuts/" becomes "Music/Cuts".
                    if (p != null && !p.isEmpty()) out.where = trimSlash(p);
                }
            } catch (Exception ignore) {}
            out.uri = item.toString();
            return out;
        }

        // Android 10 미만 — RELATIVE_PATH 없이 _data 경로 방식
        File dir = new File(Environment.getExternalStorageDirectory(), relPath);
        // An existing directory passes; only a missing one that mkdirs cannot create fails.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("‘" + relPath + "’ 폴더를 만들 수 없습니다.");
        }
        File target = new File(dir, displayName);
        // 이름 충돌 시 ' (n)' suffix
        String baseNoExt = displayName, ext = "";
        int dot = displayName.lastIndexOf('.');
        // dot > 0 keeps names such as ".mp3" whole with no extension; example: with "song.mp3" and
        // "song (1).mp3" present, the loop tries "song (1).mp3", then settles on "song (2).mp3".
        if (dot > 0) { baseNoExt = displayName.substring(0, dot); ext = displayName.substring(dot); }
        int i = 1;
        while (target.exists()) {
            target = new File(dir, baseNoExt + " (" + i + ")" + ext);
            i++;
        }
        try (OutputStream os = new FileOutputStream(target)) { copy(tmp, os); }
        catch (IOException e) { target.delete(); throw e; }

        ContentValues cv = new ContentValues();
        cv.put(MediaStore.Audio.Media.DISPLAY_NAME, target.getName());
        cv.put(MediaStore.Audio.Media.TITLE, title);
        cv.put(MediaStore.Audio.Media.MIME_TYPE, mime);
        // Below API 29 the row is tied to the file through its absolute path in DATA.
        cv.put(MediaStore.Audio.Media.DATA, target.getAbsolutePath());
        cv.put(MediaStore.Audio.Media.IS_MUSIC, spec.isRingtoneDir() ? 0 : 1);
        cv.put(MediaStore.Audio.Media.IS_RINGTONE, 1);
        Uri item = ctx.getContentResolver()
                .insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cv);
        if (item == null) {
            target.delete();
            throw new IOException("MediaStore 에 등록할 수 없습니다.");
        }
        // The suffixed file name is reported; where stays the requested relPath.
        out.name = target.getName();
        out.uri = item.toString();
        return out;
    }

    // ───── SAF 트리(사용자가 고른 폴더 안) ─────
    private static Saved saveToTree(Context ctx, File tmp, String displayName,
                                    String mime, FolderSpec spec) throws IOException {
        ContentResolver cr = ctx.getContentResolver();
        Uri tree = Uri.parse(spec.tree);

        String rootId;
        // getTreeDocumentId throws for a URI that is not a tree, which is turned into a message
        // asking the user to pick the folder again.
        try { rootId = DocumentsContract.getTreeDocumentId(tree); }
        catch (Exception e) {
            throw new IOException("고른 폴더를 열 수 없습니다. ‘폴더 찾아보기’로 다시 골라 주세요.");
        }
        Uri parent = DocumentsContract.buildDocumentUriUsingTree(tree, rootId);
        // An empty sub saves straight into the picked root; otherwise one child folder with that
        // name is found or created and becomes the parent.
        if (!spec.sub.isEmpty()) {
            parent = ensureDir(cr, tree, parent, spec.sub);
        }

        // 폴더 안에 이미 있는 파일 이름과 겹치지 않게 고른다
        List<String> names = childNames(cr, tree, parent);
        // Only file names are passed; if listing fails, childNames returns an empty list and no
        // clash is checked.
        String finalName = FolderSpec.uniqueName(displayName, names);

        Uri doc;
        try {
            doc = DocumentsContract.createDocument(cr, parent, mime, finalName);
        } catch (Exception e) {
            throw new IOException("이 폴더에 저장할 수 없습니다. 다른 폴더를 골라 주세요.");
        }
        if (doc == null) {
            throw new IOException("이 폴더에 저장할 수 없습니다. 다른 폴더를 골라 주세요.");
        }
        try (OutputStream os = cr.openOutputStream(doc, "w")) {
            // Throwing here is caught below, so the empty document is still deleted.
            if (os == null) throw new IOException("저장 통로를 열 수 없습니다.");
            copy(tmp, os);
        } catch (IOException e) {
            try { DocumentsContract.deleteDocument(cr, doc); } catch (Exception ignore) {}
            throw e;
        }

        // 로컬 경로를 알 수 있으면 스캔해 MediaStore 항목을 찾고 벨소리로 표기한다
        Uri media = null;
        // Only document IDs on the primary or home volume map to a path; otherwise no scan
        // happens, and uri stays the SAF document URI.
        String absolutePath = absolutePathOf(doc);
        if (absolutePath != null) {
            media = scanAndFind(ctx, absolutePath, mime);
            if (media != null) markRingtone(ctx, media);
        }

        Saved out = new Saved();
        out.name = finalName;
        out.uri = (media != null) ? media.toString() : doc.toString();
        // The label comes from the spec, not from the subfolder actually used.
        out.where = spec.label();
        return out;
    }

    /**
     * Matches an existing child folder by name, ignoring case; a file with the same name is not a
     * match, so creation is attempted. A null result or an exception from createDocument ends in
     * IOException.
     */
    private static Uri ensureDir(ContentResolver cr, Uri tree, Uri parent, String name) throws IOException {
        for (Child c : children(cr, tree, parent)) {
            if (c.isDir && c.name != null && c.name.equalsIgnoreCase(name)) return c.uri;
        }
        try {
            Uri made = DocumentsContract.createDocument(cr, parent,
                    DocumentsContract.Document.MIME_TYPE_DIR, name);
            if (made != null) return made;
        } catch (Exception ignore) {}
        throw new IOException("‘" + name + "’ 폴더를 만들 수 없습니다.");
    }

    /**
     * Folders and rows without a name are left out, so only file names take part in clash checks.
     */
    private static List<String> childNames(ContentResolver cr, Uri tree, Uri parent) {
        List<String> out = new ArrayList<>();
        for (Child c : children(cr, tree, parent)) if (!c.isDir && c.name != null) out.add(c.name);
        return out;
    }

    /**
     * One row of a child listing: display name, whether its MIME type is the directory type, and
     * its document URI under the tree.
     */
    private static final class Child { String name; boolean isDir; Uri uri; }

    /**
     * Lists the parent's children through the tree's child-documents URI, reading the id, name and
     * MIME columns by position. Any failure returns whatever was collected so far, possibly empty,
     * rather than throwing.
     */
    private static List<Child> children(ContentResolver cr, Uri tree, Uri parent) {
        List<Child> out = new ArrayList<>();
        String pid;
        try { pid = DocumentsContract.getDocumentId(parent); } catch (Exception e) { return out; }
        Uri ch = DocumentsContract.buildChildDocumentsUriUsingTree(tree, pid);
        try (Cursor c = cr.query(ch, new String[]{
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null)) {
            if (c == null) return out;
            while (c.moveToNext()) {
                Child x = new Child();
                String id = c.getString(0);
                x.name = c.getString(1);
                String m = c.getString(2);
                x.isDir = DocumentsContract.Document.MIME_TYPE_DIR.equals(m);
                x.uri = DocumentsContract.buildDocumentUriUsingTree(tree, id);
                out.add(x);
            }
        } catch (Exception ignore) {}
        return out;
    }

    /** 문서의 로컬 경로 추정 (primary/home 볼륨 한정). 알 수 없으면 null. */
    static String absolutePathOf(Uri docUri) {
        String id;
        try { id = DocumentsContract.getDocumentId(docUri); } catch (Exception e) { return null; }
        if (id == null) return null;
        // Example: "primary:Music/Cuts/a.mp3" gives volume "primary" and rel "Music/Cuts/a.mp3",
        // resolved under the external storage root; an id without a colon is treated as primary
        // with the whole id as rel, and "home" ids are relative to the Documents directory.
        int colon = id.indexOf(':');
        String vol = (colon < 0) ? "primary" : id.substring(0, colon);
        String rel = (colon < 0) ? id : id.substring(colon + 1);
        if (!"primary".equals(vol) && !"home".equals(vol)) return null;
        if (rel.isEmpty()) return null;
        File root = Environment.getExternalStorageDirectory();
        if ("home".equals(vol)) root = new File(root, Environment.DIRECTORY_DOCUMENTS);
        return new File(root, rel).getAbsolutePath();
    }

    /**
     * Accepts any content URI whose authority contains "documents"; it does not check that the
     * path is a tree.
     */
    static boolean isTreeDocument(Uri uri) {
        return uri != null && "content".equals(uri.getScheme())
                && uri.getAuthority() != null && uri.getAuthority().contains("documents");
    }

    /** MediaScanner 결과 대기 후, 없으면 경로로 몇 번 더 조회. */
    private static Uri scanAndFind(Context ctx, String path, String mime) {
        // The one-element array lets the callback hand back its URI, and the latch lets this
        // thread wait for it.
        final Uri[] res = new Uri[1];
        final CountDownLatch latch = new CountDownLatch(1);
        try {
            MediaScannerConnection.scanFile(ctx, new String[]{path}, new String[]{mime},
                    (p, u) -> { res[0] = u; latch.countDown(); });
            // The await result is ignored: after 4 seconds the code simply checks whether the
            // callback set a URI, and a callback with a null URI also leads to the fallback.
            latch.await(4, TimeUnit.SECONDS);
        } catch (Exception ignore) {}
        if (res[0] != null) return res[0];

        // Falls back to three DATA lookups 250 ms apart; an interrupt during sleep is swallowed
        // and the loop goes on.
        for (int i = 0; i < 3; i++) {
            Uri hit = findByPath(ctx, path);
            if (hit != null) return hit;
            try { Thread.sleep(250); } catch (InterruptedException ignore) {}
        }
        return null;
    }

    private static Uri findByPath(Context ctx, String path) {
        // Exact match on the DATA column; the first _ID found, for example 42, is appended to
        // EXTERNAL_CONTENT_URI to form ".../42".
        try (Cursor c = ctx.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID},
                MediaStore.Audio.Media.DATA + "=?", new String[]{path}, null)) {
            if (c != null && c.moveToFirst()) {
                long id = c.getLong(0);
                return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                        .buildUpon().appendPath(String.valueOf(id)).build();
            }
        } catch (Exception ignore) {}
        return null;
    }

    /**
     * Sets IS_RINGTONE on the scanned row; any provider error is ignored, so saving still
     * succeeds.
     */
    private static void markRingtone(Context ctx, Uri uri) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Audio.Media.IS_RINGTONE, 1);
            ctx.getContentResolver().update(uri, cv, null, null);
        } catch (Exception ignore) {}
    }

    /** src 를 Ringtones 폴더에 벨소리로 복사한다 (Android 10+). */
    static Uri copyToRingtoneStore(Context ctx, Uri src, String displayName) throws IOException {
        // The insert below relies on RELATIVE_PATH and IS_PENDING, so older versions are refused
        // up front.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            throw new IOException("이 안드로이드 버전에서는 지원하지 않습니다.");
        }
        ContentResolver cr = ctx.getContentResolver();
        String mime = cr.getType(src);
        // An unknown type or one outside audio/ falls back to "audio/mpeg".
        if (mime == null || !mime.startsWith("audio/")) mime = "audio/mpeg";

        ContentValues cv = new ContentValues();
        // A null name becomes "SH_cut.mp3".
        cv.put(MediaStore.Audio.Media.DISPLAY_NAME,
                displayName == null ? "SH_cut.mp3" : displayName);
        cv.put(MediaStore.Audio.Media.MIME_TYPE, mime);
        cv.put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_RINGTONES + "/");
        cv.put(MediaStore.Audio.Media.IS_RINGTONE, 1);
        cv.put(MediaStore.Audio.Media.IS_PENDING, 1);
        Uri dst = cr.insert(MediaStore.Audio.Media.getContentUri(
                MediaStore.VOLUME_EXTERNAL_PRIMARY), cv);
        if (dst == null) throw new IOException("벨소리 폴더에 복사하지 못했습니다.");

        try (InputStream is = cr.openInputStream(src);
             OutputStream os = cr.openOutputStream(dst, "w")) {
            // A null stream throws inside the try and so reaches the catch, which removes the
            // pending row.
            if (is == null || os == null) throw new IOException("파일을 열 수 없습니다.");
            byte[] buf = new byte[131072];
            int n;
            while ((n = is.read(buf)) > 0) os.write(buf, 0, n);
        } catch (IOException e) {
            try { cr.delete(dst, null, null); } catch (Exception ignore) {}
            throw e;
        }
        ContentValues done = new ContentValues();
        done.put(MediaStore.Audio.Media.IS_PENDING, 0);
        // The update's row count is not checked; dst is returned either way.
        cr.update(dst, done, null, null);
        return dst;
    }

    /** ──── 폴더 라벨 표기용 ──────────────────────── */
    static String treeName(Context ctx, Uri tree) {
        try {
            // The root's display name is preferred; a blank name or a failed query falls back to
            // pathOfTree, and a URI that is not a tree gets the fixed fallback label.
            String rootId = DocumentsContract.getTreeDocumentId(tree);
            Uri root = DocumentsContract.buildDocumentUriUsingTree(tree, rootId);
            try (Cursor c = ctx.getContentResolver().query(root,
                    new String[]{ DocumentsContract.Document.COLUMN_DISPLAY_NAME },
                    null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    String n = c.getString(0);
                    if (n != null && !n.isEmpty()) return n;
                }
            } catch (Exception ignore) {}
            return pathOfTree(tree);
        } catch (Exception e) {
            return "내 폰 폴더";
        }
    }

    /**
     * Builds a label from the tree's document ID: "primary:Music" gives the phone-storage label
     * plus "/Music", "SDCARD:Ringtones" gives "SDCARD/Ringtones", and an empty rel gives the head
     * alone.
     */
    static String pathOfTree(Uri tree) {
        try {
            String id = DocumentsContract.getTreeDocumentId(tree);
            int colon = id.indexOf(':');
            String vol = (colon < 0) ? "primary" : id.substring(0, colon);
            String rel = (colon < 0) ? id : id.substring(colon + 1);
            String head = "primary".equals(vol) ? "내 폰 저장소" : vol;
            return rel.isEmpty() ? head : head + "/" + rel;
        } catch (Exception e) {
            return "내 폰 폴더";
        }
    }

    /**
     * Removes every trailing slash, so "Music//" becomes "Music" and "/" becomes "".
     */
    private static String trimSlash(String s) {
        String r = s;
        while (r.endsWith("/")) r = r.substring(0, r.length() - 1);
        return r;
    }

    /**
     * Copies in 128 KiB chunks and closes only the input; the caller owns os and closes it, and
     * the flush happens after the input is closed.
     */
    private static void copy(File f, OutputStream os) throws IOException {
        try (InputStream is = new FileInputStream(f)) {
            byte[] buf = new byte[131072];
            int n;
            while ((n = is.read(buf)) > 0) os.write(buf, 0, n);
        }
        os.flush();
    }
}
