/*
 * Stand-in for the push server that GcmUtils calls (the maker's server can't be had here): takes
 * the register (POST) and unregister (DELETE) forms (type, deviceID, appcode) at
 * /PushMessage/v1/mobile/<token> on 127.0.0.1 and keeps the registrations.
 */
package com.selvetix.ipcam.host;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PushServerStandIn implements Closeable {
    private static final String PATH = "/PushMessage/v1/mobile/";

    private final HttpServer server;
    /** The MACs (deviceID) registered for each token. */
    private final Map<String, Set<String>> registrations = new HashMap<>();

    public static PushServerStandIn start() throws IOException {
        return new PushServerStandIn();
    }

    private PushServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, exchange -> {
            String token = exchange.getRequestURI().getPath().substring(PATH.length());
            Map<String, String> form = form(exchange.getRequestBody());
            int code = 200;
            synchronized (registrations) {
                Set<String> macs = registrations.computeIfAbsent(token, t -> new HashSet<>());
                if ("POST".equals(exchange.getRequestMethod())) {
                    macs.add(form.get("deviceID"));
                } else if ("DELETE".equals(exchange.getRequestMethod())) {
                    macs.remove(form.get("deviceID"));
                } else {
                    code = 405;
                }
            }
            byte[] body = "{}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    /** The base address that GcmUtils appends the token to. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public Set<String> registeredMacs(String token) {
        synchronized (registrations) {
            Set<String> macs = registrations.get(token);
            return macs == null ? Collections.<String>emptySet() : new HashSet<>(macs);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static Map<String, String> form(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        Map<String, String> form = new HashMap<>();
        for (String pair : bytes.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }
}
