/*
 * Part of the STAND-INS for the servers that the app talks to: an HTTP server on 127.0.0.1 (a free
 * port) that takes JSON posts and answers JSON, for SchoolServer and LoanProvider.
 */
package com.pridevio.solitaire.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

abstract class JsonServer {
    private final HttpServer server;

    JsonServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            int code = 200;
            JSONObject reply;
            try (InputStream in = exchange.getRequestBody()) {
                String path = exchange.getRequestURI().getPath().substring(1);
                synchronized (this) {
                    reply = answer(path, exchange.getRequestHeaders(), new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                }
                if (reply == null) {
                    code = 404;
                    reply = error("no such script: " + path);
                }
            } catch (SecurityException e) {
                code = 401;
                reply = error(String.valueOf(e.getMessage()));
            } catch (Exception e) {
                code = 400;
                reply = error(String.valueOf(e.getMessage()));
            }
            byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The answer to a post of request to path, or null when there is no such path. */
    protected abstract JSONObject answer(String path, Headers headers, JSONObject request) throws Exception;

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private static JSONObject error(String message) {
        return new JSONObject(Map.of("success", false, "status", 0, "message", message));
    }
}
