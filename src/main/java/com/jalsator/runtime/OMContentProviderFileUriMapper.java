package com.jalsator.runtime;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Utility class to convert file paths to jalsator content uris, and vice versa.
 *
 * Content uris have the form content://(app package name)/(alias)/(path),
 * where the alias selects a root directory from the mappings table.
 */
public class OMContentProviderFileUriMapper {
    /**
     * Built once, under the class lock held by ensureMappingInitialized. Order matters: the first
     * mapping whose root prefixes a path wins, so "files" is checked before the catch-all "root".
     */
    private static ArrayList<Mapping> sMappings;

    /**
     * Represents a subdirectory within the OS.
     */
    public static class Mapping {
        /** Path alias used to find the Mapping. */
        private String mAlias;
        /** Root directory represented by the Mapping. */
        private File mRoot;

        /**
         * Creates a Mapping.
         *
         * @param alias Path alias for the Mapping
         * @param root Root directory represented by the Mapping
         */
        public Mapping(String alias, File root) {
            mAlias = alias;
            mRoot = root;
        }

        /**
         * @return Path alias for the Mapping
         */
        public String getAlias() {
            return mAlias;
        }

        /**
         * @return Root directory represented by the Mapping
         */
        public File getRoot() {
            return mRoot;
        }
    }

    private OMContentProviderFileUriMapper() {
    }

    // Set up the file mapping table.
    private synchronized static void ensureMappingInitialized(Context context) {

        if (context == null) {
            throw new IllegalArgumentException("context");
        }

        // Only used here to read the files directory.
        context = context.getApplicationContext();

        if (null == sMappings) {
            sMappings = new ArrayList<Mapping>();
            // If the files directory cannot be resolved, only "root" is added, and every path maps
            // under that alias.
            try {
                sMappings.add(new Mapping("files",
                                          context.getFilesDir().getCanonicalFile()));
            }
            catch (IOException e) {
                Log.e("jalsator", "IOException getting files directory", e);
            }
            catch (SecurityException e) {
                Log.e("jalsator", "SecurityException getting files directory", e);
            }
            // "/" prefixes every absolute path, so this entry must stay last as the catch-all.
            sMappings.add(new Mapping("root", new File("/")));
        }
    }


    /**
     * Convert a file path into an jalsator content URI.
     *
     * @param filePath Fully qualified file system path. Must start with '/'.
     * Cannot be null.
     * @param context Current context. Must not be null.
     * @return Content URI for filePath.
     */
    public static Uri getContentUriForFilePath(String filePath,
                                               Context context) {
        ensureMappingInitialized(context);
        if (null == filePath || !filePath.startsWith("/")) {
            throw new IllegalArgumentException("filePath");
        }
        String pref = null;
        // Example: with root /data/x/files, "/data/x/files/a.txt" gives "files/a.txt", and
        // "/etc/hosts" falls through to "root/etc/hosts".
        for (Mapping mapping : sMappings) {
            String candidatePref = mapping.getRoot().getPath();
            // The root matches the path itself or the path followed by "/".
            if (filePath.equals(candidatePref)
                    || filePath.startsWith(candidatePref.endsWith("/") ? candidatePref : candidatePref + "/")) {
                // File joins the alias and the remainder; the remainder's leading "/" does not
                // produce a double slash.
                pref = new File(new File(mapping.getAlias()),
                    filePath.substring(candidatePref.length())).getPath();
                break;
            }
        }
        if (null == pref) {
            // We should at least have an entry with prefix "/", so no match
            // means the mappings table is incomplete.
            throw new IllegalStateException(
                "No prefix matched, can't generate content-uri");
        }
        // The builder escapes each path segment, keeping the "/" between them;
        // getFilePathForContentUri decodes each part with Uri.decode.
        return new Uri.Builder().scheme("content")
                                .authority(context.getPackageName())
                                .path(pref).build();
    }


    /**
     * Converts an jalsator content URI into the corresponding file path.
     *
     * @param contentUri Content URI. Must not be null and must be a content uri.
     * @param context Current context. Must not be null.
     * @return path File path corresponding to contentUri.
     */
    public static String getFilePathForContentUri(Uri contentUri,
                                                  Context context) {
        ensureMappingInitialized(context);
        if (null == contentUri) {
            throw new IllegalArgumentException("contentUri");
        }
        String path = contentUri.getEncodedPath();
        // All content path starts with "/(alias)/(path)", we currently
        // resolve it using the mappings table.
        if (!path.startsWith("/")) {
            throw new IllegalStateException("path isn't starting with /");
        }
        // The alias lies between the first and second "/". Example: "/files/a%20b.txt" gives alias
        // "files" and remainder "a b.txt"; "/files" alone names the root itself.
        if (path.indexOf('/', 1) < 0) {
            path = path + "/";
        }
        int secondpos = path.indexOf('/', 1);
        String alias = Uri.decode(path.substring(1, secondpos));
        String pathBelowAlias = Uri.decode(path.substring(secondpos + 1));
        File root = null;
        for (Mapping mapping : sMappings) {
            if (mapping.getAlias().equals(alias)) {
                root = mapping.getRoot();
                break;
            }
        }
        if (null == root) {
            throw new IllegalStateException("Unknown path alias " + alias);
        }

        // Security implications: The incoming paramater is a content uri,
        // which can be exposed to other apps. This only restricts them
        // to only looking at files under the configured alias and subdirs,
        // outside the app's private databases and preferences.
        File res = new File(root, pathBelowAlias);
        // Both sides are canonicalized so that ".." segments and symlinks are resolved before the
        // prefix comparison.
        File cres, croot, cdatabases, cprefs;
        try {
            cres = res.getCanonicalFile();
            croot = root.getCanonicalFile();
            cdatabases = context.getDatabasePath("x").getParentFile().getCanonicalFile();
            cprefs = new File(context.getApplicationInfo().dataDir, "shared_prefs").getCanonicalFile();
        } catch (IOException e) {
            throw new IllegalStateException("Could not get canonical file");
        }
        // The canonical path must be the root or lie below it, compared by whole path segments.
        // The catch-all "/" lies above every folder, so the app's databases and preferences are
        // refused by name. The non-canonical path res is what gets returned.
        if (!cres.toPath().startsWith(croot.toPath()) || cres.toPath().startsWith(cdatabases.toPath())
                || cres.toPath().startsWith(cprefs.toPath())) {
            throw new SecurityException("Resolved path jumped beyond "
                    + "configured root");
        }
        return res.getPath();
    }


    /**
     * Guessed from the file name's extension only; the file is not read. An unknown extension
     * yields "application/octet-stream".
     */
    public static String getMimeTypeForPath(String path) {
        String mimeType = URLConnection.guessContentTypeFromName(path);
        return mimeType != null ? mimeType : "application/octet-stream";
    }

    // Returns a mime type covering both given mime types.
    public static String getCombinedMimeType(String mimeType1, String mimeType2) {
        if (mimeType1 == null || mimeType2 == null) {
            throw new IllegalArgumentException("mimeType must not be null");
        }

        // If either doesn't contain /, couldn't parse
        if (mimeType1.indexOf('/') == -1 ||
            mimeType2.indexOf('/') == -1) {
            // This check comes before the equality test, so even two identical strings without "/"
            // give the default.
            return "application/octet-stream";
        }

        if (!mimeType1.equals(mimeType2)) {
            // If main mime type doesn't match, bail out
            String mainMimeType1 = mimeType1.substring(0, mimeType1.indexOf('/'));
            String mainMimeType2 = mimeType2.substring(0, mimeType2.indexOf('/'));
            if (!mainMimeType1.equals(mainMimeType2)) {
                return "application/octet-stream";
            }

            // If main mime type is "application", use the default
            if (mainMimeType1.equals("application")) {
                return "application/octet-stream";
            }

            return mainMimeType1 + "/*";

        }

        return mimeType1;
    }
}
