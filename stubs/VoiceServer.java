// Stand-in for the voice server that both apps ask; its news, weather, currency and jokes are not
// rebuilt here: every reply is computed from a data file, UTF-8, one "key<TAB>text" a line.
// Start: java stubs/VoiceServer.java PORT DATA_FILE. It listens on 127.0.0.1:PORT, and the apps
// reach it as their HTTP proxy, so it answers requests that name the whole URL.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class VoiceServer {
    public static void main(String[] args) throws IOException {
        List<String> lines = Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8);
        AtomicInteger jokes = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        // /alina/index.php?s=Q: one text for Q is a "string" answer, several an "array"; none gives
        // a "string" answer with no .content.
        server.createContext("/alina/index.php", exchange -> {
            String query = "";
            for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
                if (pair.startsWith("s=")) query = URLDecoder.decode(pair.substring(2), "UTF-8");
            }
            System.out.println("VoiceServer query: " + query);
            List<String> texts = texts(lines, query);
            String type = texts.size() > 1 ? "array" : "string";
            StringBuilder page = new StringBuilder("<p class=\"type\">" + type + "</p>");
            for (String text : texts) {
                page.append(type.equals("array") ? "<p class=\"mystring\">" : "<p class=\"content\">").append(text).append("</p>");
            }
            reply(exchange, page.toString());
        });
        // /alina/fun.php: the texts of key fun.php in turn, one a request; a tab in a text breaks the line.
        server.createContext("/alina/fun.php", exchange -> {
            List<String> texts = texts(lines, "fun.php");
            reply(exchange, "<p>" + texts.get(jokes.getAndIncrement() % texts.size()).replace("\t", "<br>") + "</p>");
        });
        server.start();
    }

    private static List<String> texts(List<String> lines, String key) {
        List<String> texts = new ArrayList<>();
        for (String line : lines) {
            if (line.startsWith(key + "\t")) {
                texts.add(line.substring(key.length() + 1).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
            }
        }
        return texts;
    }

    private static void reply(HttpExchange exchange, String page) throws IOException {
        byte[] body = ("<html><body>" + page + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
