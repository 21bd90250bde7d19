package com.Dalbetec.goodapp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An HTTP server on 127.0.0.1 for the tests, counting the requests of each path.
 */
final class LocalServer {

    /**
     * A gated body must be at least this many bytes long, since the handler writes exactly HELD
     * bytes before waiting.
     */
    static final int HELD = 70000;

    final HttpServer server;
    final Map<String, AtomicInteger> hits = new ConcurrentHashMap<String, AtomicInteger>();

    LocalServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back from the bound address.
        // Backlog 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    int hits(String path) {
        AtomicInteger count = hits.get(path);
        // A path that was never served counts as 0 rather than failing.
        return null == count ? 0 : count.get();
    }

    /**
     * Serves the body at the path and returns its URL. With a gate, the first HELD bytes are sent
     * and the rest once the gate opens.
     */
    String serve(final String path, final int status, final String type, final byte[] body,
            final CountDownLatch gate) {
        // Serving a path resets its count to zero before any request can reach the handler.
        hits.put(path, new AtomicInteger());
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                hits.get(path).incrementAndGet();
                exchange.getResponseHeaders().set("Content-Type", type);
                // The length is fixed in advance, so the client sees the full size even while the
                // gate holds back the tail. An empty body gives length 0, which HttpServer treats
                // as chunked.
                exchange.sendResponseHeaders(status, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    int sent = 0;
                    if (null != gate) {
                        out.write(body, 0, HELD);
                        out.flush();
                        sent = HELD;
                        try {
                            // The wait ends after 10 seconds even if the gate never opens, and the
                            // remaining bytes are then sent anyway.
                            gate.await(10, TimeUnit.SECONDS);
                        } catch (InterruptedException e) {
                            throw new IOException(e);
                        }
                    }
                    out.write(body, sent, body.length - sent);
                }
            }
        });
        return url(path);
    }

    void stop() {
        server.stop(0);
    }
}
