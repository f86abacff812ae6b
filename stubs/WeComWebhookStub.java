// Stand-in for the WeCom (企业微信) group-robot webhook, which can't be reached here. It is not the
// real server: it takes the POSTs code-checker sends, checks that each is
// {"msgtype":"markdown","markdown":{"content":"…"}}, prints the markdown and answers errcode 0,
// or a non-zero errcode for a malformed message. Start: java stubs/WeComWebhookStub.java <port>

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class WeComWebhookStub {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        AtomicInteger received = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // Every path is accepted and no key is checked, unlike the real WeCom group-robot webhook,
        // whose URL carries a key that it validates.
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String answer;
            try {
                Object message = new Json(body).document();
                Object markdown = message instanceof Map<?, ?> m ? m.get("markdown") : null;
                Object content = markdown instanceof Map<?, ?> md ? md.get("content") : null;
                if (!"POST".equals(exchange.getRequestMethod())) {
                    answer = "{\"errcode\":1,\"errmsg\":\"POST expected\"}";
                } else if (!"markdown".equals(((Map<?, ?>) message).get("msgtype"))) {
                    answer = "{\"errcode\":2,\"errmsg\":\"msgtype must be markdown\"}";
                } else if (!(content instanceof String text) || text.isBlank()) {
                    answer = "{\"errcode\":3,\"errmsg\":\"markdown.content must be a non-empty string\"}";
                } else {
                    System.out.println("----- markdown #" + received.incrementAndGet() + " -----");
                    System.out.println(text);
                    answer = "{\"errcode\":0,\"errmsg\":\"ok\"}";
                }
            } catch (RuntimeException e) {
                answer = "{\"errcode\":4,\"errmsg\":\"body is not a JSON object\"}";
            }
            if (!answer.contains("\"errcode\":0")) {
                System.out.println("rejected: " + answer);
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("WeCom webhook stand-in on http://127.0.0.1:" + port + "/");
    }

    /** A small JSON reader: objects become maps, arrays lists, strings strings, other literals their text. */
    static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object document() {
            Object value = value();
            skip();
            if (i != s.length()) {
                throw new IllegalArgumentException("trailing text at " + i);
            }
            return value;
        }

        private Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                if (accept('}')) {
                    return map;
                }
                do {
                    skip();
                    String key = string();
                    expect(':');
                    map.put(key, value());
                } while (accept(','));
                expect('}');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                if (accept(']')) {
                    return list;
                }
                do {
                    list.add(value());
                } while (accept(','));
                expect(']');
                return list;
            }
            if (c == '"') {
                return string();
            }
            int start = i;
            while (i < s.length() && "+-.0123456789eEtrufalsn".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String literal = s.substring(start, i);
            if (!literal.matches("true|false|null|-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?")) {
                throw new IllegalArgumentException("bad literal at " + start);
            }
            return literal;
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') {
                    return out.toString();
                }
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                char escaped = s.charAt(i++);
                switch (escaped) {
                    case 'n' -> out.append('\n');
                    case 't' -> out.append('\t');
                    case 'r' -> out.append('\r');
                    case 'b' -> out.append('\b');
                    case 'f' -> out.append('\f');
                    case 'u' -> {
                        out.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                    }
                    default -> out.append(escaped);
                }
            }
        }

        private boolean accept(char c) {
            skip();
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!accept(c)) {
                throw new IllegalArgumentException("expected " + c + " at " + i);
            }
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }
    }
}
