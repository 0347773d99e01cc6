/*
 * Serves the view-inspection protocol. get creates one shared instance and, only in debuggable
 * builds, a daemon thread that runs run. run accepts one connection at a time on the loopback
 * interface and answers one command line per connection. Activities register decor views with
 * addWindow and removeWindow and mark focus with setFocusedWindow; these methods and answer's
 * snapshot synchronize on the instance. Windows are named on the wire by the hex form of their
 * identity hash code.
 */
package com.zaltavio.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;
import android.view.View;
import android.view.ViewDebug;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * Lets the hierarchy viewer inspect this app's screens: in a debuggable build it listens on
 * localhost port 4939, lists the registered windows (LIST, GET_FOCUS) and hands the other view
 * commands (DUMP, CAPTURE, ...) for a window to the framework's ViewDebug. Otherwise it only
 * keeps the list.
 */
public class ViewServer implements Runnable {

    private static ViewServer server;
    private final Map<View, String> windows = new HashMap<View, String>();
    private View focusedWindow;

    public static synchronized ViewServer get(Context context) {
        if (server == null) {
            server = new ViewServer();
            // In a build that is not debuggable no socket is ever opened, and the instance only
            // records windows.
            if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                Thread thread = new Thread(server, "ViewServer");
                // A daemon thread does not keep the process alive.
                thread.setDaemon(true);
                thread.start();
            }
        }
        return server;
    }

    public synchronized void addWindow(Activity activity) {
        // Concatenating with "" stores a null title as the text "null" instead of null.
        windows.put(activity.getWindow().getDecorView(), activity.getTitle() + "");
    }

    public synchronized void removeWindow(Activity activity) {
        View window = activity.getWindow().getDecorView();
        windows.remove(window);
        // Clears focus so GET_FOCUS never reports a window that has been removed.
        if (focusedWindow == window) {
            focusedWindow = null;
        }
    }

    public synchronized void setFocusedWindow(Activity activity) {
        focusedWindow = activity.getWindow().getDecorView();
    }

    @Override
    public void run() {
        // If binding fails, the failure is logged and the thread ends; the window list keeps
        // working.
        try (ServerSocket serverSocket = new ServerSocket(4939, 10, InetAddress.getLoopbackAddress())) {
            while (true) {
                // A failing command is logged and the loop goes on to the next connection; each
                // socket is closed after one command.
                try (Socket socket = serverSocket.accept()) {
                    answer(socket);
                } catch (Exception e) {
                    Log.w("ViewServer", "Command failed", e);
                }
            }
        } catch (Exception e) {
            Log.w("ViewServer", "Could not start", e);
        }
    }

    /**
     * Works on a copy of the window list, so ViewDebug can wait for the UI thread while the UI
     * thread registers windows.
     */
    private void answer(Socket socket) throws Exception {
        Map<View, String> shown;
        View focused;
        synchronized (this) {
            shown = new HashMap<View, String>(windows);
            focused = focusedWindow;
        }
        // Splits into at most three parts (command, window id, parameters): "DUMP 1a2b3c a b"
        // gives ["DUMP", "1a2b3c", "a b"].
        String[] request = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine().split(" ", 3);
        OutputStream out = socket.getOutputStream();
        Writer writer = new OutputStreamWriter(out);
        String command = request[0];
        if (command.equalsIgnoreCase("PROTOCOL") || command.equalsIgnoreCase("SERVER")) {
            writer.write("4\n");
        } else if (command.equalsIgnoreCase("LIST")) {
            for (Map.Entry<View, String> window : shown.entrySet()) {
                // Each line is the hex id, a space and the title; DONE. ends the list.
                writer.write(Integer.toHexString(System.identityHashCode(window.getKey())) + " " + window.getValue() + "\n");
            }
            writer.write("DONE.\n");
        } else if (command.equalsIgnoreCase("GET_FOCUS")) {
            // With no focused window only the newline is written.
            if (focused != null) {
                writer.write(Integer.toHexString(System.identityHashCode(focused)) + " " + shown.get(focused));
            }
            writer.write("\n");
        } else {
            // Any other command goes to each window whose hex id matches; an unknown id gets no
            // reply. ViewDebug.dispatchCommand is not public, so it is reached through reflection
            // and setAccessible and writes straight to the raw stream.
            for (View window : shown.keySet()) {
                if (request.length > 1 && Integer.toHexString(System.identityHashCode(window)).equals(request[1])) {
                    Method dispatch = ViewDebug.class.getDeclaredMethod("dispatchCommand", View.class, String.class, String.class, OutputStream.class);
                    dispatch.setAccessible(true);
                    dispatch.invoke(null, window, command, request.length > 2 ? request[2] : "", out);
                }
            }
        }
        // Sends the text buffered by the branches above; dispatchCommand output bypasses the
        // writer.
        writer.flush();
    }
}
