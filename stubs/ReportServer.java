// A stand-in for the score report server, which can't be had here. It serves the score reports that the
// Downloader asks for, over HTTPS with the key in stubs/localhost.p12 and over plain HTTP, from the
// accounts in stubs/accounts.csv and the scores in stubs/scores.csv, which it reads at start.
// Start it from the project's root: java stubs/ReportServer.java [https-port http-port]

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class ReportServer {
    public static final String KEY_STORE = "stubs/localhost.p12";
    public static final String KEY_STORE_PASSWORD = "changeit";

    private final List<String[]> accounts; // username, password, pgmCode
    private final String header; // the header line of scores.csv
    private final List<String> scores; // its other lines, as they stand

    private ReportServer() throws IOException {
        List<String> lines = Files.readAllLines(Path.of("stubs/accounts.csv"));
        accounts = lines.subList(1, lines.size()).stream().map(line -> line.split(",")).toList();
        lines = Files.readAllLines(Path.of("stubs/scores.csv"));
        header = lines.get(0);
        scores = lines.subList(1, lines.size());
    }

    public static void main(String[] args) throws Exception {
        int httpsPort = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        for (HttpServer server : start(httpsPort, httpPort)) {
            System.out.println("Report server stand-in listening on port " + server.getAddress().getPort());
        }
    }

    /**
     * Starts the stand-in over HTTPS and over plain HTTP (port 0 picks a free port) and returns both servers.
     */
    public static HttpServer[] start(int httpsPort, int httpPort) throws Exception {
        ReportServer reports = new ReportServer();
        HttpServer[] servers = { https(httpsPort), HttpServer.create(new InetSocketAddress(httpPort), 0) };
        for (HttpServer server : servers) {
            server.createContext("/entry/gmat/download.jsp", exchange -> reports.download(exchange, "GMAT"));
            server.createContext("/entry/pte/download.jsp", exchange -> reports.download(exchange, "PTE"));
            server.start();
        }
        return servers;
    }

    /**
     * Creates an HTTPS server, not yet started, with the key in stubs/localhost.p12.
     */
    public static HttpsServer https(int port) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keyStore.load(in, KEY_STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEY_STORE_PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ctx));
        return server;
    }

    private void download(HttpExchange exchange, String exam) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
        }
        String username = params.get("username");
        String password = params.get("password");
        String pgmCode = params.get("pgmCode");
        List<String[]> own = accounts.stream().filter(a -> a[0].equals(username) && a[1].equals(password)).toList();
        if (own.isEmpty()) {
            refuse(exchange, 401, "Unknown username or password.");
            return;
        }
        if (own.stream().noneMatch(a -> a[2].equals(pgmCode))) {
            refuse(exchange, 403, "Program code " + pgmCode + " may not be downloaded by " + username + ".");
            return;
        }

        String format = params.get("format");
        String start = params.get("publishedStartDate");
        String end = params.get("publishedEndDate");
        String reportRequest = params.get("reportRequest");
        if (!"TXT".equals(format) && !"CSV".equals(format)) {
            refuse(exchange, 400, "Invalid format " + format + ": use TXT or CSV.");
            return;
        }
        if ((start == null) != (end == null)) {
            refuse(exchange, 400, "Give both publishedStartDate and publishedEndDate, or neither.");
            return;
        }
        if (start != null && !(isDate(start) && isDate(end))) {
            refuse(exchange, 400, "Published dates must be written yyyy-MM-dd.");
            return;
        }
        if (reportRequest != null && !reportRequest.matches("(?i)reportAlias:report[12]")) {
            refuse(exchange, 400, "reportRequest must be reportAlias:report1 or reportAlias:report2.");
            return;
        }

        // Rows are exam,pgmCode,report,publishedDate,...; the dates compare as strings.
        List<String> rows = new ArrayList<>();
        List<String> dates = new ArrayList<>();
        for (String row : scores) {
            String[] f = row.split(",");
            if (f[0].equals(exam) && f[1].equals(pgmCode)
                    && (start == null || (f[3].compareTo(start) >= 0 && f[3].compareTo(end) <= 0))
                    && (reportRequest == null || reportRequest.substring("reportAlias:".length()).equalsIgnoreCase(f[2]))) {
                rows.add(row);
                dates.add(f[3]);
            }
        }
        if (start == null) {
            start = dates.isEmpty() ? LocalDate.now().toString() : Collections.min(dates);
            end = dates.isEmpty() ? start : Collections.max(dates);
        }

        boolean csv = "CSV".equals(format);
        StringBuilder body = new StringBuilder();
        if (csv && !"Yes".equalsIgnoreCase(params.get("removeHeaders"))) {
            body.append(header).append('\n');
        }
        for (String row : rows) {
            body.append(csv ? row : row.replace(',', '\t')).append('\n');
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);

        String examName = params.get("examname");
        Headers headers = exchange.getResponseHeaders();
        headers.set("Content-Type", csv ? "text/csv" : "text/plain");
        headers.set("Content-MD5", md5Base64(bytes));
        headers.set(examName + "-Published-Date-Range-Start", start);
        headers.set(examName + "-Published-Date-Range-End", end);
        headers.set("Content-Disposition",
                "attachment; filename=\"Scores-" + start + "-" + end + (csv ? ".csv" : ".txt") + "\"");
        send(exchange, 200, bytes);
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static boolean isDate(String s) {
        try {
            LocalDate.parse(s); // yyyy-MM-dd
            return true;
        }
        catch (DateTimeParseException e) {
            return false;
        }
    }

    private static String md5Base64(byte[] bytes) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(bytes));
        }
        catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void refuse(HttpExchange exchange, int code, String reason) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        send(exchange, code, ("<html><head><title>Error " + code + "</title></head><body><p>" + reason
                + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        // A length of -1 sends an empty body with Content-Length 0; 0 would send it chunked.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
