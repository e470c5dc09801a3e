/*
 * Serves a fixed body of AUDIO.length bytes for every request on the loopback address, with the
 * content type chosen from the path. A path containing "slow" sends one 8192-byte chunk, counts
 * down firstChunkSent so a test can act mid-download, and holds until release is counted down or
 * 10 seconds pass. close releases any held response before stopping the server.
 */
package com.velvevia.laguwali.fulloffline;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Serves audio on this machine's loopback address: any path ending in .html as text/html, the
 * rest as audio/mpeg. A path with "slow" in it stops after its first chunk until release.
 */
final class TrackServer implements AutoCloseable {
    /**
     * 200 * 1024 = 204,800 bytes, the length both sent in the header and written.
     */
    static final byte[] AUDIO = new byte[200 * 1024];
    final CountDownLatch firstChunkSent = new CountDownLatch(1);
    final CountDownLatch release = new CountDownLatch(1);
    private final HttpServer server;

    TrackServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                int sent = 0;
                if (path.contains("slow")) {
                    // Setting sent to 8192 makes the final write continue from there, with 204,800
                    // - 8192 = 196,608 bytes left.
                    out.write(AUDIO, 0, sent = 8192);
                    out.flush();
                    firstChunkSent.countDown();
                    // The wait is bounded, so an unreleased request still finishes. The rest is
                    // sent whether or not release came.
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(AUDIO, sent, AUDIO.length - sent);
            }
            catch (InterruptedException | IOException e) {
                // The client went away.
            }
        });
        server.start();
    }

    String uri(String path) {
        // The URI uses the address and port the server actually bound.
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // Releasing first lets a held slow response finish at once instead of waiting out its 10
        // seconds.
        release.countDown();
        server.stop(0);
    }
}
