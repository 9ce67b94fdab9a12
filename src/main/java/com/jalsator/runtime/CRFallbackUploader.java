package com.jalsator.runtime;

import android.content.Context;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fallback path for crash dump uploading.
 *
 * When the state tracker asks for the fallback, the leftover dump files are posted
 * directly to the crash log endpoint on a separate thread, and the caller waits for it.
 */
public final class CRFallbackUploader implements Runnable {
  private static final String CR_UPLOAD_ENDPOINT =
      "https://crash-reports.example/mobile/jalsator_crash_logs";
  private static final int CONNECTION_TIMEOUT_MS = 20000; // 20 seconds
  /**
   * Caps the dumps sent per call. Files beyond the first two are neither sent nor deleted, so they
   * stay on disk. listFiles() order is unspecified, so which two are sent is not fixed.
   */
  private static final int MAX_FALLBACK_UPLOADS = 2;
  private static final String TAG = "jalsator";
  private static final String DUMP_FILE_EXTENSION = "dmp";
  private static final int BUFFER_SIZE = 16 * 1024;

  private final File[] mDumpFiles;
  /**
   * Written only by the upload thread. The caller reads it after join(), which makes the write
   * visible. Nothing shown ever sets it back to false.
   */
  private static boolean sHasSuccessfulUpload = false;

  /**
   * Perform the fallback if needed.
   *
   * @param context Application's context
   * @param stateTracker The current JalsatorStateTracker instance
   */
  public static void performFallbackIfNeeded(
      Context context,
      final JalsatorStateTracker stateTracker) {
    // Runs on every call, before the fallback check, even when no fallback is taken.
    stateTracker.processPreviousStateFile();

    if (!stateTracker.shouldUseCRFallback()) {
      // We don't need to use it, just return.
      return;
    }

    Log.d(TAG, "CRFallbackUploader: Using CrashReporting fallback path.");
    File breakpadDumpDir =
        new File(context.getFilesDir(), "jalsator_cache");
    FilenameFilter dumpFileFilter = new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        // The match ignores case, so "a.DMP" and "a.dmp" are both picked up.
        return name.toLowerCase().endsWith("." + DUMP_FILE_EXTENSION);
      }
    };
    File[] dumpFiles = breakpadDumpDir.listFiles(dumpFileFilter);
    // listFiles() returns null when the directory is missing or cannot be read. That case is
    // treated as "no dumps".
    if (dumpFiles == null || dumpFiles.length == 0) {
      Log.d(TAG, "CRFallbackUploader: No dumps to upload.");
      return;
    }

    Log.d(TAG, "CRFallbackUploader: Found " + dumpFiles.length + " dump files.");

    Runnable crashUploadRunnable = new CRFallbackUploader(dumpFiles);
    Thread fallbackUploadThread = new Thread(crashUploadRunnable);

    // The upload runs on its own thread, but we wait for it to finish.
    fallbackUploadThread.start();
    try {
      // The caller blocks until every upload attempt has finished.
      fallbackUploadThread.join();
    } catch (InterruptedException e) {
      // On interrupt the upload thread keeps running and the flag may not be set yet, so the fail
      // counter is left as is.
      Log.e(TAG, "CRFallbackUploader: Synchronous upload was interrupted.", e);
    }
    if (sHasSuccessfulUpload) {
      // Reset our fail counter now.
      stateTracker.resetCRFailCounter();
    }
  }

  private CRFallbackUploader(File[] dumpFiles) {
    mDumpFiles = dumpFiles;
  }

  @Override
  public void run() {
    int numToUpload = Math.min(mDumpFiles.length, MAX_FALLBACK_UPLOADS);
    for (int i = 0; i < numToUpload; i++) {
      File thisDumpFile = mDumpFiles[i];
      boolean success = uploadDumpFile(thisDumpFile);
      if (success) {
        sHasSuccessfulUpload = true;
      }
    }
  }

  private static boolean uploadDumpFile(File dumpFile) {
    Log.d(TAG, "CRFallbackUploader: Begin uploading " + dumpFile);
    boolean success = false;
    HttpURLConnection connection = null;
    OutputStream os = null;
    FileInputStream is = null;
    try {
      URL url = new URL(CR_UPLOAD_ENDPOINT);
      connection = (HttpURLConnection) url.openConnection();
      connection.setConnectTimeout(CONNECTION_TIMEOUT_MS);
      // Without it, a server that never answers keeps the waiting caller blocked for good.
      connection.setReadTimeout(CONNECTION_TIMEOUT_MS);
      connection.setDoOutput(true);
      // The Content-Length is fixed to the file size. Writing a different number of bytes makes
      // the request fail with an IOException.
      connection.setFixedLengthStreamingMode(dumpFile.length());
      connection.setRequestProperty("Content-Type", "application/octet-stream");
      os = connection.getOutputStream();
      is = new FileInputStream(dumpFile);
      pipe(is, os);
      os.close();

      // Only 200 counts as success. Any other status, including other 2xx codes, is a failure.
      if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
        success = true;
      }
    } catch (Exception e) {
      Log.i(TAG, "CRFallbackUploader: Errored while making POST request.", e);
    } finally {
      closeQuietly(is);
      closeQuietly(os);
      if (connection != null) {
        connection.disconnect();
      }
      // Delete the dump file whether or not the upload succeeded
      dumpFile.delete();
    }
    if (success) {
      Log.d(TAG, "CRFallbackUploader: Successfully uploaded " + dumpFile);
    } else {
      Log.d(TAG, "CRFallbackUploader: Failed to upload " + dumpFile);
    }
    return success;
  }

  private static void closeQuietly(Closeable stream) {
    if (stream != null) {
      try {
        stream.close();
      } catch (IOException e) {
        Log.e(TAG, "CRFallbackUploader: Failed to close IO stream.", e);
      }
    }
  }

  /**
   * Copies in 16 KB chunks until end of input. Neither stream is closed here.
   */
  private static void pipe(InputStream is, OutputStream os) throws IOException {
    byte[] buffer = new byte[BUFFER_SIZE];
    while (true) {
      int numRead = is.read(buffer);
      if (numRead == -1) {
        // End of input.
        return;
      }
      os.write(buffer,
               0, // offset
               numRead);
    }
  }
}
