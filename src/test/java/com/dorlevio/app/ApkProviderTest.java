/*
 * Checks, under Robolectric, the content provider behind ApkProvider.uriFor, which serves files
 * from the app's external "updates" directory. One test writes a four-byte APK there and expects a
 * query to report its display name and size, and a stream to give back the same four bytes. The
 * other test expects a null query and a FileNotFoundException for a non-APK name, for a name that
 * climbs out of the directory through an encoded slash, and for a file that does not exist.
 */
package com.dorlevio.app;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApkProviderTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @Test public void servesAnApkFromUpdates() throws Exception {
        File apk = new File(app.getExternalFilesDir("updates"), "app-1.0.5.apk");
        Files.write(apk.toPath(), new byte[]{1, 2, 3, 4});
        Uri uri = ApkProvider.uriFor(apk);
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("app-1.0.5.apk", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(4, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        try (InputStream in = resolver.openInputStream(uri)) {
            assertArrayEquals(new byte[]{1, 2, 3, 4}, in.readAllBytes());
        }
    }

    @Test public void refusesOtherNamesAnEncodedSlashAndMissingFiles() throws Exception {
        File updates = app.getExternalFilesDir("updates");
        Files.write(new File(updates, "notes.txt").toPath(), new byte[1]);
        // "outside.apk" is written in the parent of "updates", so it exists and has the right
        // extension; only its place should make "..%2Foutside.apk" be refused.
        Files.write(new File(updates.getParentFile(), "outside.apk").toPath(), new byte[1]);
        for (String name : new String[]{"notes.txt", "..%2Foutside.apk", "missing.apk"}) {
            Uri uri = Uri.parse("content://com.dorlevio.app.apk/" + name);
            assertNull(name, resolver.query(uri, null, null, null, null));
            // close runs only if a stream came back, and then fail reports the name that was
            // served.
            try { resolver.openInputStream(uri).close(); fail(name); } catch (FileNotFoundException expected) {}
        }
    }
}
