/*
 * Stand-in for the Log Analytics HTTP Data Collector API, which cannot be reached here: serves
 * /api/logs on https://127.0.0.1:443 with the javax.net.ssl.keyStore certificate, checks the
 * SharedKey signature, the x-ms-date form and Log-Type, and records each accepted JSON body.
 */
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;

public class DataCollectorStandIn {

    /** Each accepted record as "<Log-Type> <JSON body>". */
    public final List<String> records = new CopyOnWriteArrayList<>();
    private final HttpsServer server;

    public static void main(String[] args) throws Exception {
        new DataCollectorStandIn(args[0], args[1]);
        System.out.println("Listening on https://127.0.0.1:443/api/logs");
    }

    public DataCollectorStandIn(String customerId, String sharedKey) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(Base64.getDecoder().decode(sharedKey), "HmacSHA256"));
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/api/logs", exchange -> {
            // Any body size is read and accepted here, whereas the real service refuses posts over
            // 30 MB.
            byte[] body = readAll(exchange.getRequestBody());
            Headers headers = exchange.getRequestHeaders();
            String signed = exchange.getRequestMethod() + "\n" + body.length + "\n" + headers.getFirst("Content-Type")
                    + "\nx-ms-date:" + headers.getFirst("x-ms-date") + "\n/api/logs";
            String expected = "SharedKey " + customerId + ":"
                    + Base64.getEncoder().encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));
            String json = new String(body, StandardCharsets.UTF_8);
            String logType = headers.getFirst("Log-Type");
            if (!expected.equals(headers.getFirst("Authorization"))) {
                respond(exchange, 403, "Authorization is missing or its signature does not match");
            } else if (!headers.getFirst("x-ms-date").matches("[A-Z][a-z]{2}, \\d\\d [A-Z][a-z]{2} \\d{4} [\\d:]{8} GMT")) {
                respond(exchange, 403, "x-ms-date is not an RFC 1123 date");
            } else if (logType == null || logType.isEmpty()) {
                respond(exchange, 400, "Log-Type header is missing");
            } else if (!isObjectOrArray(json)) {
                respond(exchange, 400, "Body is not a JSON object or array");
            } else {
                // The real service stores the body as rows of a custom table named after Log-Type
                // with _CL appended. Here it is only kept in records and printed.
                String record = logType + " " + json;
                records.add(record);
                System.out.println(record);
                respond(exchange, 200, "");
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private static boolean isObjectOrArray(String json) {
        try {
            JsonElement parsed = JsonParser.parseString(json);
            return parsed.isJsonObject() || parsed.isJsonArray();
        } catch (JsonSyntaxException e) {
            return false;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void respond(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // No pooled connection outlives the stand-in: a stopped stand-in is then no server at all.
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
