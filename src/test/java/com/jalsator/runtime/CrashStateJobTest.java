/*
 * Checks how JalsatorStateTracker records crash state and how CRFallbackUploader uploads crash
 * dumps, using the Robolectric application that Host.install returns and a cache directory under
 * its files dir. Each test first seeds the state file and the failure counter through the tracker.
 * It then either launches the host or calls the uploader directly, and checks the dump files, the
 * counter and the state file left behind. The upload tests point the JVM-wide https proxy
 * properties at a local socket and restore them in finally blocks, because those properties are
 * shared global state.
 */
package com.jalsator.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.jalsator.runtime.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Job 15: crash state tracking and the fallback upload of crash dumps. */
@RunWith(RobolectricTestRunner.class)
public class CrashStateJobTest {

    /**
     * Returns the directory the tests treat as the tracker's cache. mkdirs makes sure it exists
     * before dumps are written into it, and does nothing if it already exists.
     */
    private static File cacheDir(Application app) {
        File dir = new File(app.getFilesDir(), "jalsator_cache");
        dir.mkdirs();
        return dir;
    }

    /**
     * Reads the whole file as ASCII. The state file holds one character per logged state, so three
     * logState calls yield a three-character string such as "015".
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII);
    }

    /**
     * Reads the counter as one big-endian int from the first four bytes of the counter file. This
     * throws if the file is missing or shorter than four bytes.
     */
    private static int counter(File dir) throws Exception {
        try (DataInputStream in = new DataInputStream(new FileInputStream(new File(dir, "state_tracking_cr_fail_counter")))) {
            return in.readInt();
        }
    }

    /**
     * The upload address is fixed (https), so the test routes it through the JVM's https proxy
     * setting to a local server on 127.0.0.1, which records each request line and refuses it.
     */
    @Test
    public void launchAfterRepeatedCrashReportFailuresUploadsTheDumpsAndDeletesThem() throws Exception {
        Application app = Host.install();
        File dir = cacheDir(app);
        // Two earlier runs crashed while crash reporting was running: state "015", counter at 2.
        JalsatorStateTracker previous = JalsatorStateTracker.create(app);
        previous.logState(JalsatorStateTracker.kOSTJalsatorEntry);
        previous.logState(JalsatorStateTracker.kOSTAppLaunched);
        previous.logState(JalsatorStateTracker.kOSTBreakpadDumpGenerated);
        assertEquals("015", read(new File(dir, "state_tracking")));
        previous.bumpAndGetCRFailCounter();
        previous.bumpAndGetCRFailCounter();
        // One dump has a lowercase extension and one an uppercase one, and the second is empty.
        // Expecting both to vanish requires the upload to pick dumps whatever the extension's
        // case, including zero-length ones.
        File first = new File(dir, "a.dmp");
        File second = new File(dir, "b.DMP");
        try (OutputStream out = new FileOutputStream(first)) {
            out.write(new byte[] { 1, 2, 3 });
        }
        assertTrue(second.createNewFile());

        // Port 0 lets the OS choose a free port, the backlog of 2 fits the two expected
        // connections, and binding to loopback keeps the server local.
        final ServerSocket proxy = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"));
        // The list is synchronized because the server thread adds to it while the test thread
        // reads it after the join.
        final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
        // Serves one connection at a time. It records the first line, drains headers up to the
        // blank line, then answers 502, so every tunnel, and so every upload, fails. The loop ends
        // only when accept throws after proxy.close().
        Thread server = new Thread(() -> {
            while (true) {
                try (Socket socket = proxy.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
                    requests.add(in.readLine());
                    for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                    }
                    socket.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                } catch (Exception e) {
                    return;
                }
            }
        });
        server.start();
        // The current values are saved so restore can put them back afterwards.
        String host = System.getProperty("https.proxyHost");
        String port = System.getProperty("https.proxyPort");
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
        try {
            Host.launch();
        } finally {
            restore("https.proxyHost", host);
            restore("https.proxyPort", port);
            // Closing the socket makes accept throw, which ends the server thread. The join then
            // ensures every request is recorded before the assertions read the list.
            proxy.close();
            server.join();
        }

        // One CONNECT per dump: two dumps give two requests.
        assertEquals(2, requests.size());
        for (String request : requests) {
            assertTrue(request, request.startsWith("CONNECT crash-reports.example:443 "));
        }
        // Both dumps are deleted even though every upload was refused.
        assertFalse(first.exists());
        assertFalse(second.exists());
        // Every upload failed, so the counter stays raised.
        assertEquals(3, counter(dir));
        // The launch starts a new state file, which again begins with the entry state '0'.
        assertTrue(read(new File(dir, "state_tracking")).startsWith("0"));
    }

    @Test
    public void fallbackUploadGivesUpWhenTheServerNeverAnswers() throws Exception {
        // These are final because the upload thread's lambda captures them.
        final Application app = Host.install();
        assertTrue(new File(cacheDir(app), "stalled.dmp").createNewFile());
        final JalsatorStateTracker tracker = JalsatorStateTracker.create(app);
        tracker.logState(JalsatorStateTracker.kOSTJalsatorEntry);
        tracker.logState(JalsatorStateTracker.kOSTBreakpadDumpGenerated);
        // The proxy's port takes the connection, and nobody ever reads or answers it.
        ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String host = System.getProperty("https.proxyHost");
        String port = System.getProperty("https.proxyPort");
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
        // The upload runs on its own thread so the test can bound the wait with join(60000) rather
        // than block forever.
        Thread upload = new Thread(() -> CRFallbackUploader.performFallbackIfNeeded(app, tracker));
        try {
            upload.start();
            upload.join(60000);
        } finally {
            restore("https.proxyHost", host);
            restore("https.proxyPort", port);
            proxy.close();
        }
        // The proxy holds the connection without ever answering, so the uploader must give up on
        // its own within 60 seconds for this to pass.
        assertFalse("upload still waits", upload.isAlive());
    }

    /**
     * Puts back a system property saved earlier. A null value means it was unset, so it is cleared
     * rather than passed to setProperty.
     */
    private static void restore(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    @Test
    public void certainFailureUsesTheFallbackAtOnceUncertainOnesOnlyAfterTwoAndACleanRunResetsTheCounter()
            throws Exception {
        Application app = Host.install();
        File dir = cacheDir(app);
        File dump = new File(dir, "kept.dmp");
        assertTrue(dump.createNewFile());
        JalsatorStateTracker tracker = JalsatorStateTracker.create(app);

        // The states "05" (entry, then dump generated, with no launch) count as a certain
        // crash-reporting failure. The first processing therefore turns the fallback on.
        tracker.logState('0');
        tracker.logState('5');
        tracker.processPreviousStateFile();
        assertTrue("crash before launch", tracker.shouldUseCRFallback());

        // The states "0135" include the launch, so the failure is uncertain. The counter rises to
        // 1, then 2, and the fallback stays off in both runs; the first test shows that a third
        // such run uploads.
        for (int run = 1; run <= 2; run++) {
            tracker = JalsatorStateTracker.create(app);
            tracker.logState('0');
            tracker.logState('1');
            tracker.logState('3');
            tracker.logState('5');
            CRFallbackUploader.performFallbackIfNeeded(app, tracker);
            assertFalse("uncertain failure " + run, tracker.shouldUseCRFallback());
            assertEquals(run, counter(dir));
        }
        // The dump survives both runs, so nothing was uploaded while the fallback was off.
        assertTrue("no upload without the fallback", dump.exists());

        // The states "012" never reach dump generation and count as a clean run: the fallback
        // stays off and the counter drops back to 0.
        tracker = JalsatorStateTracker.create(app);
        tracker.logState('0');
        tracker.logState('1');
        tracker.logState('2');
        tracker.processPreviousStateFile();
        assertFalse(tracker.shouldUseCRFallback());
        assertEquals(0, counter(dir));
    }
}
