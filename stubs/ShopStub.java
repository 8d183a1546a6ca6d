/*
 * Stand-in for the shop's notification endpoint, for running the app on this machine; it is not the
 * shop. Plain JDK, listening on 127.0.0.1 only:  java stubs/ShopStub.java PORT
 *   POST /api/notifications  one notification as a JSON object (target, title, body, url); the
 *                            stub gives it the next id, 1, 2, 3...
 *   GET  /api/notifications?since=N  {"latestId": highest id held, "items": [each item above N]}
 * Choosing items by the orders list and the Cookie header is left to the shop it stands in for:
 * every held item above N is answered.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShopStub {

    private static final List<String> items = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/notifications", ShopStub::handle);
        server.start();
        System.out.println("Shop stub on http://127.0.0.1:" + args[0]);
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        if ("POST".equals(exchange.getRequestMethod())) {
            String item = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (!item.startsWith("{") || !item.endsWith("}")) {
                send(exchange, 400, "{\"error\":\"expected one JSON object\"}");
                return;
            }
            // The stub's id goes last, so it wins over any id in the posted object.
            String fields = item.substring(1, item.length() - 1).trim();
            int id = items.size() + 1;
            items.add("{" + fields + (fields.isEmpty() ? "" : ",") + "\"id\":" + id + "}");
            send(exchange, 201, "{\"id\":" + id + "}");
            return;
        }
        Matcher since = Pattern.compile("(?:^|&)since=(-?\\d+)").matcher(
                String.valueOf(exchange.getRequestURI().getRawQuery()));
        long after = since.find() ? Long.parseLong(since.group(1)) : -1;
        StringBuilder answer = new StringBuilder("{\"latestId\":" + items.size() + ",\"items\":[");
        for (long id = Math.max(after, 0) + 1; id <= items.size(); id++) {
            if (answer.charAt(answer.length() - 1) != '[') answer.append(',');
            answer.append(items.get((int) id - 1));
        }
        send(exchange, 200, answer.append("]}").toString());
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
