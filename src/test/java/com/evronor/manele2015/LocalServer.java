package com.evronor.manele2015;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Serves the folder www/ (the placeholder data at http://localhost:8000/) while a test needs it. Port 8000 may
 * be held for a moment by another test run on this machine, so binding is retried for up to 60 s.
 */
final class LocalServer implements AutoCloseable {

    private final HttpServer server;

    private LocalServer(HttpServer server) {
        this.server = server;
    }

    /** Serves www/ on the data's port, 8000. */
    static LocalServer start() throws Exception {
        return start(8000);
    }

    /** Serves www/ on the given port; 0 picks a free one (see port()). */
    static LocalServer start(int port) throws Exception {
        long deadline = System.currentTimeMillis() + 60000;
        while (true) {
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
                server.createContext("/", exchange -> {
                    File file = new File("www", exchange.getRequestURI().getPath()).getCanonicalFile();
                    if (!file.isFile() || !file.getPath().startsWith(new File("www").getCanonicalPath())) {
                        exchange.sendResponseHeaders(404, -1);
                    } else {
                        byte[] body = Files.readAllBytes(file.toPath());
                        exchange.sendResponseHeaders(200, body.length);
                        try (OutputStream out = exchange.getResponseBody()) {
                            out.write(body);
                        }
                    }
                    exchange.close();
                });
                server.start();
                return new LocalServer(server);
            } catch (BindException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
