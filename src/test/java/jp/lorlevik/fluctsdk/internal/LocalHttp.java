/*
 * Runs an in-process JDK HttpServer that counts each request and, after an optional delay, sends
 * the fixed status and body. Tests build request URLs with url() and pump Robolectric's main
 * looper with runMainLooperUntil while the server answers on its own thread.
 */
package jp.lorlevik.fluctsdk.internal;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** A test server on 127.0.0.1 that answers every request with one status and body. */
public class LocalHttp implements AutoCloseable {

    public final AtomicInteger requests = new AtomicInteger();
    private final HttpServer server;

    public LocalHttp(int status, byte[] body, long delayMillis) throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            try {
                // The delay comes before any header, so a client with a shorter read timeout sees
                // no response at all.
                Thread.sleep(delayMillis);
                exchange.sendResponseHeaders(status, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } catch (InterruptedException | IOException e) {
                // An interrupted or failed exchange is closed without a full response.
                exchange.close();
            }
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Runs the main looper, where the loaders' callbacks land, until done or 10 s have passed. */
    public static void runMainLooperUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        // Reaching the deadline just returns, so callers must check the outcome themselves.
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
