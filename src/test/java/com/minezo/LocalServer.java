/*
 * put stores a body and type under a path and returns its loopback URL. One handler, run on a
 * cached thread pool so requests overlap, looks the path up and streams the body in 1 KB pieces.
 * The concurrent collections and the volatile delay let the test thread read and change them while
 * handlers run.
 */
package com.minezo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Serves the files a test puts, on 127.0.0.1; honours "Range: bytes=N-", answers a broken path with 500
 * and records each request and the cookies it carried.
 * Also the tests' waiting on the main looper and laying out of list rows.
 */
class LocalServer {
    final HttpServer server;
    final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    final Map<String, String> types = new ConcurrentHashMap<>();
    final List<String> requests = new CopyOnWriteArrayList<>();
    final List<String> cookies = new CopyOnWriteArrayList<>();
    final Set<String> broken = ConcurrentHashMap.newKeySet();
    /**
     * Milliseconds slept after each kilobyte; 0 means no pause, and volatile lets a change reach
     * handlers already running.
     */
    volatile int delayPerKb;

    LocalServer() throws IOException {
        // Port 0 makes the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String range = exchange.getRequestHeaders().getFirst("Range");
            // A ranged request is logged as "path bytes=N-", the form tests look for.
            requests.add(path + (range == null ? "" : " " + range));
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            if (cookie != null) cookies.add(cookie);
            byte[] body = bodies.get(path);
            // Unknown paths get 404 and known broken ones get 500, both with no body (length -1).
            if (body == null || broken.contains(path)) {
                exchange.sendResponseHeaders(body == null ? 404 : 500, -1);
                exchange.close();
                return;
            }
            // Keeps only the digits, so "bytes=2500-" gives 2500.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            exchange.getResponseHeaders().set("Content-Type", types.get(path));
            // Declares only what remains after from, e.g. 6000 - 2500 = 3500, and answers 206 for
            // a ranged reply.
            exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = from; i < body.length; i += 1024) {
                    out.write(body, i, Math.min(1024, body.length - i));
                    out.flush();
                    // With a delay of 20, a 100 KB body takes about two seconds to send.
                    if (delayPerKb > 0) Thread.sleep(delayPerKb);
                }
            } catch (InterruptedException | IOException ignored) {
            }
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String put(String path, String type, byte[] body) {
        bodies.put(path, body);
        types.put(path, type);
        return url(path);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Runs the main looper until done holds, for at most ten seconds. */
    static void waitFor(BooleanSupplier done) {
        // idle runs the main-looper tasks already posted, so callbacks from download threads land
        // between checks, and the 10 ms sleep gives those threads time to work.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lays the list out and returns the row at position. */
    static View row(RecyclerView list, int position) {
        // Rows get view holders only after measure and layout. At 1080 by at most 1920 pixels, a
        // position beyond the rows that fit has no holder, and the call throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    void stop() {
        server.stop(0);
    }
}
