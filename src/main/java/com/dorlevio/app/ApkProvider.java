/*
 * Serves downloaded APK files from the app's external "updates" files directory as read-only
 * content URIs. uriFor builds the URI from a file's name, and both openFile and query turn it back
 * into a file through file(), which checks the name and that the file exists. Insert, delete and
 * update change nothing.
 */
package com.dorlevio.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public class ApkProvider extends ContentProvider {
    static Uri uriFor(File f) {
        // Only the file name goes into the URI, so a file outside the updates directory gets a URI
        // that file() will resolve inside that directory instead.
        return Uri.parse("content://" + BuildConfig.APPLICATION_ID + ".apk/" + f.getName());
    }
    private File file(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // The segment is already decoded, so an encoded "/" would show up here; rejecting it keeps
        // the lookup inside the updates directory. Names not ending in ".apk" and missing files
        // both surface as FileNotFoundException.
        if (name == null || name.contains("/") || !name.endsWith(".apk")) throw new FileNotFoundException();
        File f = new File(getContext().getExternalFilesDir("updates"), name);
        if (!f.exists()) throw new FileNotFoundException();
        return f;
    }
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
        try {
            File f = file(uri);
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            // One row with the file name and its length in bytes; any name file() rejects makes
            // query return null instead of a cursor.
            c.addRow(new Object[]{f.getName(), f.length()});
            return c;
        } catch (FileNotFoundException e) { return null; }
    }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
