/*
 * Serves a text description of registered activity windows to local socket clients. get starts one
 * daemon thread running run, which accepts connections one at a time and lets answer read one
 * command line and write the reply. Activities register their decor views through addWindow,
 * removeWindow and setFocusedWindow, and answer reads those same fields under the same lock, so
 * each command sees a consistent set of windows.
 */
package com.jalsator.runtime;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A small view server for the hierarchy viewer. It listens on localhost port 4939 and answers
 * one command per connection: LIST (the added windows), GET_FOCUS (the focused window),
 * DUMP &lt;window hash&gt; (the views of one window), PROTOCOL and SERVER (the versions).
 * Windows are named by the hexadecimal identity hash of their root view.
 */
public class ViewServer implements Runnable {
    private static final String TAG = "jalsator";
    private static final int PORT = 4939;
    private static final String VERSION = "4";

    /**
     * There is one server per process; get creates it and its thread on first use.
     */
    private static ViewServer sServer;

    /** Root view of each added window, with its title. */
    private final Map<View, String> mWindows = new LinkedHashMap<View, String>();
    /**
     * Decor view of the focused window, or null; removeWindow clears it when that window is
     * removed.
     */
    private View mFocusedWindow;

    private ServerSocket mServerSocket;

    public static synchronized ViewServer get(Context context) {
        if (sServer == null) {
            sServer = new ViewServer();
            Thread thread = new Thread(sServer, "jalsator ViewServer");
            // As a daemon thread, it does not keep the process alive by itself.
            thread.setDaemon(true);
            thread.start();
        }
        return sServer;
    }

    private ViewServer() {}

    public synchronized void addWindow(Activity activity) {
        // Entries are keyed by the decor view, so adding the same activity again replaces its
        // title, and LIST keeps the first insertion order.
        mWindows.put(activity.getWindow().getDecorView(), activity.getClass().getName());
    }

    public synchronized void removeWindow(Activity activity) {
        View root = activity.getWindow().getDecorView();
        mWindows.remove(root);
        if (mFocusedWindow == root) {
            mFocusedWindow = null;
        }
    }

    public synchronized void setFocusedWindow(Activity activity) {
        mFocusedWindow = activity.getWindow().getDecorView();
    }

    @Override
    public void run() {
        try {
            // The socket is bound to the loopback address with a backlog of 10 pending
            // connections.
            mServerSocket = new ServerSocket(PORT, 10, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            Log.e(TAG, "ViewServer could not listen on port " + PORT, e);
            // If the port cannot be bound, the thread ends and the server never answers.
            return;
        }
        while (true) {
            try {
                Socket client = mServerSocket.accept();
                try {
                    answer(client);
                } finally {
                    // Each connection carries one command and is closed after its reply.
                    client.close();
                }
            } catch (IOException e) {
                // A failed connection is logged, and the loop goes on to accept the next one.
                Log.w(TAG, "ViewServer connection failed", e);
            }
        }
    }

    private void answer(Socket client) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()), 1024);
        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(client.getOutputStream()), 8192);
        String request = in.readLine();
        if (request == null) {
            return;
        }
        String command = request;
        String parameters = "";
        // Example: "DUMP 1a2b3c" splits into the command DUMP and the parameters 1a2b3c; "LIST"
        // has no space, so the parameters stay empty.
        int space = request.indexOf(' ');
        if (space >= 0) {
            command = request.substring(0, space);
            parameters = request.substring(space + 1);
        }

        synchronized (this) {
            // Commands match regardless of case.
            if ("PROTOCOL".equalsIgnoreCase(command) || "SERVER".equalsIgnoreCase(command)) {
                out.write(VERSION);
                out.newLine();
            } else if ("LIST".equalsIgnoreCase(command)) {
                for (Map.Entry<View, String> window : mWindows.entrySet()) {
                    out.write(windowHash(window.getKey()) + " " + window.getValue());
                    out.newLine();
                }
                out.write("DONE.");
                out.newLine();
            } else if ("GET_FOCUS".equalsIgnoreCase(command)) {
                // A focused window that was never added, or has been removed, gives an empty line.
                if (mFocusedWindow != null && mWindows.containsKey(mFocusedWindow)) {
                    out.write(windowHash(mFocusedWindow) + " " + mWindows.get(mFocusedWindow));
                }
                out.newLine();
            } else if ("DUMP".equalsIgnoreCase(command)) {
                // An unknown hash dumps nothing, so the reply is just DONE.
                View root = findWindow(parameters.trim());
                if (root != null) {
                    dump(root, 0, out);
                }
                out.write("DONE.");
                out.newLine();
            } else {
                Log.w(TAG, "ViewServer: unknown command " + command);
                out.write("FAILED");
                out.newLine();
            }
        }
        // Nothing reaches the client before this flush unless the 8192-character buffer fills.
        out.flush();
    }

    private View findWindow(String hash) {
        for (View root : mWindows.keySet()) {
            // Hashes are compared as lowercase hex without leading zeros, as windowHash writes
            // them.
            if (windowHash(root).equals(hash)) {
                return root;
            }
        }
        return null;
    }

    private static String windowHash(View root) {
        // The identity hash ignores any hashCode override; dump also names every view this way,
        // not only the windows.
        return Integer.toHexString(System.identityHashCode(root));
    }

    /** One line per view, indented by depth: class@hash, then name=length,value properties. */
    private static void dump(View view, int depth, BufferedWriter out) throws IOException {
        // Children follow their parent, each indented one space deeper.
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < depth; i++) {
            line.append(' ');
        }
        line.append(view.getClass().getName()).append('@').append(windowHash(view));
        // Example: a view without an id gets mID=5,NO_ID.
        property(line, "mID", view.getId() == View.NO_ID ? "NO_ID" : String.valueOf(view.getId()));
        property(line, "mLeft", String.valueOf(view.getLeft()));
        property(line, "mTop", String.valueOf(view.getTop()));
        property(line, "getWidth()", String.valueOf(view.getWidth()));
        property(line, "getHeight()", String.valueOf(view.getHeight()));
        // Any value that is neither VISIBLE nor INVISIBLE is reported as GONE.
        property(line, "getVisibility()", view.getVisibility() == View.VISIBLE ? "VISIBLE"
                : view.getVisibility() == View.INVISIBLE ? "INVISIBLE" : "GONE");
        out.write(line.toString());
        out.newLine();

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), depth + 1, out);
            }
        }
    }

    private static void property(StringBuilder line, String name, String value) {
        // The length before the comma lets a reader take in a value that contains spaces or
        // commas: VISIBLE becomes getVisibility()=7,VISIBLE.
        line.append(' ').append(name).append('=').append(value.length()).append(',').append(value);
    }
}
