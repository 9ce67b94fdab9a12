/*
 * Runs library decompression as a started service whose work happens off the main thread. Each
 * start is queued on the worker, which lists the pending files through
 * OMBrotliDecompressionActivity, loads OMApplication through an OMClassLoader and calls its static
 * decompressFiles by reflection. It then adds the integer result to the intent the caller supplied
 * and broadcasts it. Each job stops the service with its own start id.
 */
package com.jalsator.runtime.decompression;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.jalsator.runtime.OMClassLoader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Started by OMBrotliDecompressionServiceHelper.startService. Decompresses the app libraries on a
 * worker thread, then broadcasts the intent carried under IntentToBroadcastOnCompletion with the
 * result code added, and stops itself.
 */
public class OMBrotliDecompressionService extends Service {
  private static final String TAG = "jalsator";

  private static final String OMAPPLICATION_CLASS_NAME = "com.jalsator.runtime.OMApplication";
  private static final String DECOMPRESS_FILES_METHOD_NAME = "decompressFiles";

  private static final String BROTLI_DECOMPRESSION_INTENT_EXTRA = "IntentToBroadcastOnCompletion";
  private static final String BROTLI_DECOMPRESSION_RESULT_CODE_EXTRA = "BrotliDecompressionResultCode";

  private static final int RESULT_SUCCESS = 0;
  private static final int RESULT_ERROR = 2;

  // One worker, so requests are decompressed one after another.
  private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

  @Override
  public IBinder onBind(Intent pIntent) {
    return null;
  }

  @Override
  public int onStartCommand(final Intent pIntent, int pFlags, final int pStartId) {
    // onStartCommand runs on the main thread, so both the decompression and the broadcast happen
    // on the worker instead.
    mExecutor.execute(new Runnable() {
      @Override
      public void run() {
        // With no intent there is nothing to decompress or report, but stopSelf below still runs
        // so the service can end.
        if (pIntent != null) {
          int resultCode = decompress(pIntent);
          Intent intentToBroadcast = pIntent.getParcelableExtra(BROTLI_DECOMPRESSION_INTENT_EXTRA);
          if (intentToBroadcast != null) {
            intentToBroadcast.putExtra(BROTLI_DECOMPRESSION_RESULT_CODE_EXTRA, resultCode);
            sendBroadcast(intentToBroadcast);
          }
        }
        // stopSelf with this start id ends the service only if no later start has arrived, so a
        // request still queued behind this one keeps it alive.
        stopSelf(pStartId);
      }
    });
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    mExecutor.shutdown();
  }

  /**
   * Lists the files still to decompress and decompresses them through OMApplication.
   *
   * @return 0 when done, 1 when the disk is full, 2 on error.
   */
  private int decompress(Intent pIntent) {
    try {
      final OMClassLoader omClassLoader = new OMClassLoader(this);
      String[] fileNames = OMBrotliDecompressionActivity.listFileNamesForDecompression(omClassLoader, this, pIntent);
      if (fileNames.length == 0) {
        return RESULT_SUCCESS;
      }
      final Class omApplicationClass = omClassLoader.forName(OMAPPLICATION_CLASS_NAME);
      // The (Object) cast passes fileNames as the single String[] argument; without it, invoke
      // would spread two names into two arguments. A null return fails the Integer unboxing and
      // ends in the catch as RESULT_ERROR.
      return (Integer) omApplicationClass.getMethod(DECOMPRESS_FILES_METHOD_NAME, String[].class)
        .invoke(null, (Object) fileNames);
    } catch (Exception e) {
      // Class lookup, reflection failures and exceptions thrown inside decompressFiles all end
      // here.
      Log.e(TAG, "Error decompressing libraries: " + e);
      return RESULT_ERROR;
    }
  }
}
