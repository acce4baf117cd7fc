// Stand-in for the card server that online cards are downloaded from: a local HTTP server holding
// the cards of a JSON data file, answering GET /vcard?uuid=... as CardDownload asks it.
package com.evrivo.developmentkit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;

/**
 * The data file: {"cards": [{"uuid": ..., "expires": ISO instant (optional), "card": {id, name,
 * confName, siteCode, options, data, ...}}]}. Answers {"status": 0, "card": ...}, or the download
 * codes {"status": 1} for an unknown uuid and {"status": 2} for a link past its expiry.
 */
public class CardServer {
    private final HttpServer server;
    private final JSONArray cards;

    public CardServer(int port, String dataFile) throws Exception {
        cards = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8))
                .getJSONArray("cards");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/vcard", this::answer);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public int size() {
        return cards.length();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws java.io.IOException {
        String uuid = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("uuid=")) {
                uuid = URLDecoder.decode(pair.substring(5), "UTF-8");
            }
        }
        JSONObject answer = new JSONObject();
        try {
            answer.put("status", 1);
            for (int i = 0; i < cards.length(); i++) {
                JSONObject entry = cards.getJSONObject(i);
                if (entry.getString("uuid").equals(uuid)) {
                    String expires = entry.optString("expires", "");
                    if (!expires.isEmpty() && Instant.parse(expires).isBefore(Instant.now())) {
                        answer.put("status", 2);
                    } else {
                        answer.put("status", 0);
                        answer.put("card", entry.getJSONObject("card"));
                    }
                }
            }
        } catch (Exception e) {
            throw new java.io.IOException(e);
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
