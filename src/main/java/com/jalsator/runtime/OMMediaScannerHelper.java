/*
 * Queues absolute paths and feeds them one at a time to one shared MediaScannerConnection,
 * reporting each finished scan to native code. The single instance connects when first used. Paths
 * added before the connection is up wait in the queue until onMediaScannerConnected drains it.
 * Each completion callback then starts the next queued path.
 */
package com.jalsator.runtime;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Helper class used to inform android media services about files under a given path.
 */
public class OMMediaScannerHelper {
  private static native void nativeOnMediaScanned(String filename, Uri uri);

  private Client                    mClient     = new Client();
  /**
   * The connection uses the application context when the singleton is first built, so
   * OMApplication needs a context by the first scanMedia call.
   */
  private MediaScannerConnection    mConnection = new MediaScannerConnection(OMApplication.getApplicationContext(), mClient);

  private static OMMediaScannerHelper getInstance() {
    return Singleton.INSTANCE;
  }

  private OMMediaScannerHelper() {
    // The client is given the connection before connect() so that a connected callback can already
    // call scanFile on it.
    mClient.mConnection = mConnection;
    mConnection.connect();
  }

  public static void scanMedia(String path) {
    File libraryRoot = new File(path);
    Log.d("jalsator", "Media scan started on path: " + libraryRoot.getAbsolutePath());
    // getAbsolutePath resolves a relative path against the process working directory before it is
    // queued.
    getInstance().scanNextMedia(libraryRoot.getAbsolutePath());
  }

  private void scanNextMedia(String absolutePath) {
    mClient.add(absolutePath);
  }

  private static class Singleton {
    /**
     * The holder class builds the instance, and so connects, only on the first getInstance call;
     * JVM class initialisation runs it once.
     */
    private static final OMMediaScannerHelper INSTANCE = new OMMediaScannerHelper();
  }

  private static class Client implements MediaScannerConnection.MediaScannerConnectionClient {
    private MediaScannerConnection mConnection;
    private ConcurrentLinkedQueue<String> mPaths = new ConcurrentLinkedQueue<String>();
    private boolean mScanning = false;
    private boolean mConnected = false;

    private void add(String absolutePath) {
      mPaths.add(absolutePath);
      scanNextPath(false);
    }

    public synchronized void onMediaScannerConnected() {
      mConnected = true;
      scanNextPath(false);
    }

    public void onScanCompleted(String path, Uri uri) {
      Log.d("jalsator", "Media scan completed on path: " + path);
      nativeOnMediaScanned(path, uri);
      // Passing true skips the mScanning guard, because this completion belongs to the scan that
      // set it; the next path starts, or the flag clears when the queue is empty.
      scanNextPath(true);
    }

    private synchronized void scanNextPath(boolean alreadyScanning) {
      // Until connected, paths only pile up in the queue.
      if (!mConnected) return;
        // Calls from add and onMediaScannerConnected pass false, so while a scan runs they only
        // queue: adding B while A scans leaves B for A's completion.
        if (!alreadyScanning && mScanning) return;
      String path = mPaths.poll();
      if (path == null) {
        mScanning = false;
      } else {
        mScanning = true;
        mConnection.scanFile(path, null);
      }
    }
  }
}
