/*
 * Checks that WeComMarkdownSender.send returns false, not success, for three kinds of bad answer
 * from a local HttpServer: a non-zero errcode, an HTTP 500, and a body that is not JSON. It also
 * checks that a blank URL returns false.
 */
package com.fenralor.common;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertFalse;

class WeComMarkdownSenderTest {

    @Test
    void errorAnswersAndABlankUrlAreNoSend() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress to build
        // the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/refuse", exchange -> answer(exchange, 200, "{\"errcode\":93000,\"errmsg\":\"invalid\"}"));
        // This route answers errcode 0, so a false here can only come from the 500 status.
        server.createContext("/broken", exchange -> answer(exchange, 500, "{\"errcode\":0}"));
        server.createContext("/html", exchange -> answer(exchange, 200, "<html></html>"));
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        WeComMarkdownSender sender = new WeComMarkdownSender();
        try {
            assertFalse(sender.send(base + "/refuse", "# x"));
            assertFalse(sender.send(base + "/broken", "# x"));
            assertFalse(sender.send(base + "/html", "# x"));
            // A whitespace-only URL must give false; none of the server routes is involved.
            assertFalse(sender.send(" ", "# x"));
        } finally {
            // Stopping in finally frees the port and server thread even when an assertion fails.
            server.stop(0);
        }
    }

    private static void answer(HttpExchange exchange, int status, String body)
            throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The body length is declared here as a fixed content length, and it has to be sent before
        // anything is written to the body.
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
