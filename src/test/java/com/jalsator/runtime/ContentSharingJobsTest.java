/*
 * Robolectric tests for the content-URI mapper, the provider that serves mapped files and the
 * content-observer bridge. Files are written under the test application's folders, turned into
 * content URIs by OMContentProviderFileUriMapper and read back through the ContentResolver. Paths
 * that leave a root or reach private data must be refused. The observer tests register on the
 * resolver, post changes from different origins and compare the native calls, filtered by class
 * prefix, in order. The mapper's static table is reset before each test.
 */
package com.jalsator.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;

import com.jalsator.runtime.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

/** Jobs 16 (file sharing through the content provider) and 18 (content observer). */
@RunWith(RobolectricTestRunner.class)
public class ContentSharingJobsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.loadApplication();
        // The mapper builds its table once per process from the files folder; every test's
        // Application has a folder of its own.
        Field mappings = OMContentProviderFileUriMapper.class.getDeclaredField("sMappings");
        mappings.setAccessible(true);
        // Setting the static field to null makes the next mapper call build its table again from
        // this test's folders.
        mappings.set(null, null);
        Host.clearNativeCalls();
    }

    private static File write(File file, String text) throws Exception {
        // mkdirs creates folders such as shared_prefs that may not exist yet; its result is not
        // checked.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // The canonical file has no relative or linked parts, so its getPath matches the form the
        // expected URIs are built from.
        return file.getCanonicalFile();
    }

    private static List<String> calls(String prefix) {
        return Host.nativeCalls().stream().filter(l -> l.startsWith(prefix)).collect(Collectors.toList());
    }

    @Test
    public void job16_fileSharedThroughContentUri() throws Exception {
        File notes = write(new File(app.getFilesDir(), "notes.txt"), "hello");
        File picture = write(new File(app.getCacheDir(), "pic.png"), "png-bytes");
        // A file in the files folder maps under the files alias, while the cache file below maps
        // differently.
        Uri notesUri = OMContentProviderFileUriMapper.getContentUriForFilePath(notes.getPath(), app);
        Uri pictureUri = OMContentProviderFileUriMapper.getContentUriForFilePath(picture.getPath(), app);
        assertEquals("content://com.jalsator.runtime/files/notes.txt", notesUri.toString());
        // The cache file maps through the root alias: /root followed by the full absolute path.
        assertEquals("/root" + picture.getPath(), pictureUri.getPath());

        ContentResolver resolver = app.getContentResolver();
        try (Cursor cursor = resolver.query(notesUri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("notes.txt", cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            // The size is the byte count of "hello", 5.
            assertEquals(5, cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        try (InputStream in = resolver.openInputStream(pictureUri)) {
            assertEquals("png-bytes", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // The type follows the file extension: .txt gives text/plain and .png gives image/png.
        assertEquals("text/plain", resolver.getType(notesUri));
        assertEquals("image/png", resolver.getType(pictureUri));
        // Update and delete both report 0 rows and leave the file in place.
        assertEquals(0, resolver.update(notesUri, new ContentValues(), null, null));
        assertEquals(0, resolver.delete(notesUri, null, null));
        assertTrue(notes.exists());
        // A URI that climbs out of its root is refused.
        assertNull(resolver.query(Uri.parse("content://com.jalsator.runtime/files/../../../etc/hosts"), null, null, null, null));
    }

    @Test
    public void rootsMatchWholePathSegmentsOnly() throws Exception {
        File files = app.getFilesDir().getCanonicalFile();
        // files_old shares the files folder's name as a prefix but is not inside it.
        File sibling = new File(files.getParentFile(), files.getName() + "_old/a.txt");
        Uri uri = OMContentProviderFileUriMapper.getContentUriForFilePath(sibling.getPath(), app);
        // So it gets the root alias, not the files alias, and maps back to the same path.
        assertEquals("/root" + sibling.getPath(), uri.getPath());
        assertEquals(sibling.getPath(), OMContentProviderFileUriMapper.getFilePathForContentUri(uri, app));

        // Climbing out of files with .. to reach files_old must be refused, even though that path
        // is reachable through the root alias.
        Uri sideways = Uri.parse("content://com.jalsator.runtime/files/../" + files.getName() + "_old/a.txt");
        try {
            OMContentProviderFileUriMapper.getFilePathForContentUri(sideways, app);
            fail("a path beside the files root resolved through the files alias");
        } catch (SecurityException expected) {
        }
    }

    @Test
    public void rootAliasKeepsPrivateDataOut() throws Exception {
        File data = new File(app.getApplicationInfo().dataDir);
        // A database file and a shared_prefs file, both under the app's data folder.
        for (File file : new File[] { write(app.getDatabasePath("notes.db"), "db"),
                write(new File(data, "shared_prefs/prefs.xml"), "<map/>") }) {
            // Building the URI succeeds; only mapping it back is refused, with SecurityException.
            Uri uri = OMContentProviderFileUriMapper.getContentUriForFilePath(file.getPath(), app);
            try {
                OMContentProviderFileUriMapper.getFilePathForContentUri(uri, app);
                fail(file + " was served through the root alias");
            } catch (SecurityException expected) {
            }
        }
    }

    @Test
    public void job18_contentChangeReachesNative() {
        Uri uri = Uri.parse("content://com.jalsator.runtime/files/notes.txt");
        // The observer's onChange runs on a handler bound to the main looper.
        OMContentObserver observer = new OMContentObserver(new Handler(Looper.getMainLooper()));
        observer.setNativePtr(18);
        // Registered on the parent files URI with descendants on, so a change to notes.txt below
        // it is delivered.
        observer.registerForContentResolver(app.getContentResolver(), Uri.parse("content://com.jalsator.runtime/files"), true, false);
        app.getContentResolver().notifyChange(uri, null);
        Host.idle();
        observer.unregisterFromContentResolver(app.getContentResolver());
        // The Uri's simple class name is used because Uri.parse returns a subclass of Uri.
        assertEquals(List.of("OMContentObserver.nativeOnChange(18, " + uri.getClass().getSimpleName() + ", false)"),
            calls("OMContentObserver."));
    }

    @Test
    public void observerRegistersOnceAndDeliversSelfChangesOnlyWhenAsked() {
        ContentResolver resolver = app.getContentResolver();
        Uri uri = Uri.parse("content://com.jalsator.runtime/files/notes.txt");
        String u = uri.getClass().getSimpleName();
        OMContentObserver quiet = new OMContentObserver(new Handler(Looper.getMainLooper()));
        quiet.setNativePtr(1);
        // quiet is registered twice, yet each change must still reach it only once.
        quiet.registerForContentResolver(resolver, uri, false, false);
        quiet.registerForContentResolver(resolver, uri, false, false);
        OMContentObserver self = new OMContentObserver(new Handler(Looper.getMainLooper()));
        self.setNativePtr(2);
        // Only self asks to hear changes it caused itself.
        self.registerForContentResolver(resolver, uri, false, true);

        // quiet is the origin and did not ask for its own changes, so only self hears this, with
        // selfChange false.
        resolver.notifyChange(uri, quiet);
        Host.idle();
        // Now self is the origin: quiet hears it once, and self hears it with selfChange true.
        resolver.notifyChange(uri, self);
        Host.idle();
        quiet.unregisterFromContentResolver(resolver);
        self.unregisterFromContentResolver(resolver);
        // Both observers are unregistered, so this change adds nothing and the list stops at
        // three.
        resolver.notifyChange(uri, null);
        Host.idle();
        assertEquals(List.of(
                "OMContentObserver.nativeOnChange(2, " + u + ", false)",
                "OMContentObserver.nativeOnChange(1, " + u + ", false)",
                "OMContentObserver.nativeOnChange(2, " + u + ", true)"),
            calls("OMContentObserver."));
    }
}
