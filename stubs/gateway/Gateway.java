/*
 * Stand-in for the payment gateway, which can't be had here. It is not the real gateway: it
 * checks a request's HMAC and echoes the request back as the answer, so that GWLib's sending
 * path can be run against it.
 *
 *   java stubs/gateway/Gateway.java PORT KEY_HA1 [PKCS12_KEY_STORE PASSWORD]
 *
 * PORT 0 takes a free port. With a key store it serves HTTPS. It prints "listening on PORT" once
 * it listens, then one line for each request. It answers POST /cvsgw/<command>/<secret>:
 * HTTP 401 when the v= of Content-HMAC is not the HMAC-SHA1 of the body with KEY_HA1, else
 * HTTP 200 with MStatus=success (or the request's dummy-type, then with the request's err-code),
 * the request's txn-version and order-id, and a receipt-no of its own.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Gateway {
    private static final AtomicInteger receipts = new AtomicInteger();

    public static void main(String[] args) throws Exception {
        InetSocketAddress address = new InetSocketAddress(Integer.parseInt(args[0]));
        // The key is read as GWLib's Crypto reads it: hex pairs, an odd last digit ignored.
        String hexKey = args[1].substring(0, args[1].length() / 2 * 2);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(HexFormat.of().parseHex(hexKey), "HmacSHA1"));
        HttpServer server;
        if (args.length > 2) {
            char[] password = args[3].toCharArray();
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(args[2])) {
                store.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server = https;
        } else {
            server = HttpServer.create(address, 0);
        }
        // The default executor is one thread, so the one Mac is never used by two requests at once.
        server.createContext("/cvsgw/", exchange -> answer(exchange, mac));
        server.start();
        System.out.println("listening on " + server.getAddress().getPort());
    }

    private static void answer(HttpExchange exchange, Mac mac) throws java.io.IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String header = exchange.getRequestHeaders().getFirst("Content-HMAC");
        String received = header == null ? "" : header.substring(header.lastIndexOf("v=") + 2).trim();
        int status = HexFormat.of().formatHex(mac.doFinal(body.getBytes())).equalsIgnoreCase(received) ? 200 : 401;
        StringBuilder answer = new StringBuilder();
        if (status == 200) {
            Map<String, String> request = new HashMap<>();
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                request.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            String dummyType = request.get("dummy-type");
            Map<String, String> fields = new HashMap<>();
            fields.put("MStatus", dummyType == null ? "success" : dummyType);
            if (dummyType != null) {
                fields.put("err-code", request.getOrDefault("err-code", ""));
            }
            fields.put("txn-version", request.getOrDefault("txn-version", ""));
            fields.put("order-id", request.getOrDefault("order-id", ""));
            fields.put("receipt-no", String.format("R%08d", receipts.incrementAndGet()));
            for (Map.Entry<String, String> field : fields.entrySet()) {
                answer.append(answer.length() == 0 ? "" : "&")
                        .append(URLEncoder.encode(field.getKey(), StandardCharsets.UTF_8)).append('=')
                        .append(URLEncoder.encode(field.getValue(), StandardCharsets.UTF_8));
            }
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + status);
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
