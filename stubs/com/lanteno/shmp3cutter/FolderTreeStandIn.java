/*
 * Stand-in for the system's documents provider behind a folder picked with ACTION_OPEN_DOCUMENT_TREE
 * (start and tests only): serves one real directory on disk. Document ids are "local:" plus the
 * path inside it, so Saver sees a non-primary volume. Lists, creates, deletes and opens real files.
 */
package com.lanteno.shmp3cutter;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FolderTreeStandIn extends DocumentsProvider {
    static final String AUTHORITY = "com.lanteno.shmp3cutter.stub.documents";
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE, Document.COLUMN_FLAGS};
    /** The directory that the user picked. */
    static File root;

    @Override public boolean onCreate() { return true; }

    private static File fileOf(String docId) throws FileNotFoundException {
        if (!docId.startsWith("local:")) throw new FileNotFoundException(docId);
        String rel = docId.substring("local:".length());
        return rel.isEmpty() ? root : new File(root, rel);
    }

    private static String idOf(File f) {
        String rel = f.getAbsolutePath().substring(root.getAbsolutePath().length());
        return "local:" + (rel.startsWith("/") ? rel.substring(1) : rel);
    }

    private static void addRow(MatrixCursor c, File f) {
        String n = f.getName().toLowerCase();
        // Only .mp3 and .m4a get an audio type in this stub; a system provider derives the type
        // from the full extension table.
        String mime = f.isDirectory() ? Document.MIME_TYPE_DIR
                : n.endsWith(".mp3") ? "audio/mpeg" : n.endsWith(".m4a") ? "audio/mp4" : "application/octet-stream";
        c.newRow().add(Document.COLUMN_DOCUMENT_ID, idOf(f)).add(Document.COLUMN_DISPLAY_NAME, f.getName())
                .add(Document.COLUMN_MIME_TYPE, mime).add(Document.COLUMN_SIZE, f.length())
                .add(Document.COLUMN_FLAGS, f.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_DELETE);
    }

    @Override public Cursor queryRoots(String[] projection) {
        MatrixCursor c = new MatrixCursor(new String[]{DocumentsContract.Root.COLUMN_ROOT_ID,
                DocumentsContract.Root.COLUMN_DOCUMENT_ID, DocumentsContract.Root.COLUMN_TITLE});
        c.newRow().add("local").add("local:").add(root.getName());
        return c;
    }

    @Override public Cursor queryDocument(String docId, String[] projection) throws FileNotFoundException {
        MatrixCursor c = new MatrixCursor(projection != null ? projection : COLUMNS);
        addRow(c, fileOf(docId));
        return c;
    }

    @Override public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder)
            throws FileNotFoundException {
        MatrixCursor c = new MatrixCursor(projection != null ? projection : COLUMNS);
        File[] kids = fileOf(parentId).listFiles();
        if (kids != null) for (File k : kids) addRow(c, k);
        return c;
    }

    @Override public boolean isChildDocument(String parentId, String docId) {
        return docId.startsWith(parentId);
    }

    @Override public String createDocument(String parentId, String mimeType, String displayName)
            throws FileNotFoundException {
        File f = new File(fileOf(parentId), displayName);
        try {
            // An existing name fails here, whereas the system's file-backed providers pick a
            // unique name instead.
            if (Document.MIME_TYPE_DIR.equals(mimeType) ? !f.mkdir() : !f.createNewFile())
                throw new FileNotFoundException("exists: " + displayName);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return idOf(f);
    }

    @Override public void deleteDocument(String docId) throws FileNotFoundException {
        if (!fileOf(docId).delete()) throw new FileNotFoundException(docId);
    }

    @Override public ParcelFileDescriptor openDocument(String docId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileOf(docId), ParcelFileDescriptor.parseMode(mode));
    }

    /** Robolectric's resolver asks a provider in the pre-O form, which DocumentsProvider refuses;
     *  a device's resolver passes query arguments, and this shadow does the same. */
    @Implements(DocumentsProvider.class)
    public static class NewQueryForm {
        @RealObject DocumentsProvider real;

        @Implementation
        protected Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The selection, its arguments and the sort order are dropped: the Bundle form gets
            // null query arguments.
            return real.query(uri, projection, (Bundle) null, null);
        }
    }
}
