/*
 * Stand-in for the MIDlet's news server, which can't be had here. It answers the requests the
 * MIDlet sends (Startup, Structure, Headlines, Ticker, ArticleWithBinaries) from the files in its
 * data folder, on a port of this machine. The subscription is always unpaid: only test code may
 * set paid on an instance that it runs.
 *
 *   java stubs/server/NewsServer.java [port [data folder]]     (defaults: 8765 stubs/server/data)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class NewsServer {

    static final String SEPARATOR = "\u00a4\u00a4";
    static final String[] REQUIRED = {"service", "dev", "spkey", "exauthid", "object", "cert"};
    static final Map<String, String> ALIASES = Map.of("s", "service", "o", "object", "d", "dev",
            "sp", "spkey", "e", "exauthid", "c", "cert", "a", "aid");

    final HttpServer http;
    final File data;
    /** Every request received, in order: its method and parameters, as "POST object=Startup&...". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** Whether the subscription is paid. Nothing but test code sets it. */
    public volatile boolean paid;
    final Set<String> issued = ConcurrentHashMap.newKeySet();

    public NewsServer(int port, File data) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestMethod().equals("POST")
                ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                : exchange.getRequestURI().getRawQuery();
        requests.add(exchange.getRequestMethod() + " " + query);
        byte[] body = answer(parse(query));
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Splits name=value pairs joined by '&', taking the short names that GET requests use. */
    static Map<String, String> parse(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            String name = pair.substring(0, eq);
            params.put(ALIASES.getOrDefault(name, name), pair.substring(eq + 1));
        }
        if ("S".equals(params.get("object"))) params.put("object", "Startup");
        return params;
    }

    byte[] answer(Map<String, String> params) throws IOException {
        for (String name : REQUIRED) {
            if (params.get(name) == null) return text("ERROR missing " + name);
        }
        String cert = params.get("cert");
        switch (params.get("object")) {
            case "Startup":
                return text(startup(cert));
            case "Structure":
                return text(structure(cert));
            case "Headlines":
                return text(headlines());
            case "Ticker":
                return text(read("ticker.txt"));
            case "ArticleWithBinaries":
                return article(cert, params.get("aid"));
            default:
                return text("ERROR unknown object " + params.get("object"));
        }
    }

    String startup(String cert) throws IOException {
        String certificate = certificate(cert);
        if (certificate.startsWith("CERT ")) cert = certificate.substring(5);
        StringBuilder sb = new StringBuilder();
        sb.append("[Ticker]").append(read("ticker.txt"));
        sb.append("[Certificate]").append(certificate);
        sb.append("[Structure]").append(structure(cert));
        sb.append("[Info]").append(read("message.txt"));
        String ip = read("ip.txt");
        if (!ip.isEmpty()) sb.append("[IP]").append(ip);
        return sb.toString();
    }

    /** The offer while unpaid; once paid, a new certificate, or OK for one issued before. */
    String certificate(String cert) throws IOException {
        if (!paid) return "ERROR " + read("offer.txt") + operators();
        if (issued.contains(cert)) return "OK";
        String id = "N" + (issued.size() + 1) + Long.toHexString(System.nanoTime());
        issued.add(id);
        return "CERT " + id;
    }

    /** @@@@Country@@Operator@@code@@number@@price@@Operator2@@...@@@@Country2@@... */
    String operators() throws IOException {
        StringBuilder sb = new StringBuilder();
        String country = null;
        for (String[] row : rows("operators.txt")) {
            if (!row[0].equals(country)) sb.append("@@@@").append(country = row[0]);
            for (int i = 1; i < row.length; i++) sb.append("@@").append(row[i]);
        }
        return sb.toString();
    }

    String structure(String cert) throws IOException {
        if (!paid || !issued.contains(cert)) return "ERROR not subscribed";
        StringBuilder sb = new StringBuilder();
        for (String[] row : rows("articles.txt")) sb.append(row[0]).append('-').append(row[1]).append(';');
        return sb.toString();
    }

    String headlines() throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String[] row : rows("articles.txt")) {
            sb.append(row[0]).append(SEPARATOR).append(row[2]).append(SEPARATOR).append(row[3]);
            sb.append(SEPARATOR).append(row[1]).append(';').append(SEPARATOR);
        }
        return sb.toString();
    }

    /** source¤¤headline¤¤body lines¤¤link, then @@@@ picture @@@@ list icon. */
    byte[] article(String cert, String key) throws IOException {
        if (!paid || !issued.contains(cert)) return text("ERROR not subscribed");
        for (String[] row : rows("articles.txt")) {
            if (!row[0].equals(key)) continue;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(text(row[2] + SEPARATOR + row[3] + SEPARATOR + read(key + ".txt") + SEPARATOR + row[4]));
            out.write(text("@@@@"));
            out.write(Files.readAllBytes(new File(data, key + ".png").toPath()));
            out.write(text("@@@@"));
            out.write(Files.readAllBytes(new File(data, key + "_icon.png").toPath()));
            return out.toByteArray();
        }
        return text("ERROR unknown article " + key);
    }

    /** The tab-separated rows of a data file, without comments and empty lines. */
    List<String[]> rows(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : read(name).split("\n")) {
            if (!line.isEmpty() && !line.startsWith("#")) rows.add(line.split("\t"));
        }
        return rows;
    }

    /** A data file's text without its final line break, or "" when there is no such file. */
    String read(String name) throws IOException {
        File file = new File(data, name);
        return file.exists() ? Files.readString(file.toPath()).replaceFirst("\n$", "") : "";
    }

    static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File data = new File(args.length > 1 ? args[1] : "stubs/server/data");
        NewsServer server = new NewsServer(port, data);
        System.out.println("News server stand-in on http://localhost:" + server.port() + "/news, data in " + data);
    }
}
