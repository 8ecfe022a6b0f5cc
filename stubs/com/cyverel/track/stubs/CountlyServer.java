package com.cyverel.track.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Countly server: answers /i on 127.0.0.1 at a free port with
 * {"result":"Success"}, and keeps each request's method and parameters as sent, and prints them decoded.
 */
public class CountlyServer {
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public CountlyServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/i", exchange -> {
            String params = exchange.getRequestURI().getRawQuery();
            if ("POST".equals(exchange.getRequestMethod())) params = read(exchange.getRequestBody());
            String request = exchange.getRequestMethod() + " " + params;
            requests.add(request);
            System.out.println("server got: " + decode(request));
            // Every request gets Success, with no check of app key or checksum, both of which a
            // real Countly server verifies.
            byte[] answer = "{\"result\":\"Success\"}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Waits up to ten seconds for as many decoded requests that hold text; returns the last, or
     * null. It returns a moment after the answer, when Countly's sender has ended: a request that
     * Countly queues just as its sender ends waits for its minute timer.
     */
    public String await(String text, int times) throws Exception {
        for (int i = 0; i < 100; i++, Thread.sleep(100)) {
            int found = 0;
            for (String request : requests) {
                if (decode(request).contains(text) && ++found == times) {
                    Thread.sleep(300);
                    return decode(request);
                }
            }
        }
        return null;
    }

    public void stop() {
        server.stop(0);
    }

    public static String decode(String request) throws UnsupportedEncodingException {
        return URLDecoder.decode(request, "UTF-8");
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        return bytes.toString("UTF-8");
    }
}
