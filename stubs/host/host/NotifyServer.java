/*
 * Stand-in for the attribution server at notify.example: an HTTPS server on 127.0.0.1:443 that
 * takes the notices posted to /it.php, checks each one's signature (the MD5 of the body before
 * "&sig=" followed by the decoded dev_id_2), records the decoded fields of each valid notice and
 * answers 200, or 403 to a notice whose signature does not match. The test JVM reaches it through
 * settings in pom.xml: a hosts file naming notify.example, and a key store that holds its key and
 * trusts its certificate.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

public class NotifyServer implements AutoCloseable {
    public final List<Map<String, String>> notices = Collections.synchronizedList(new ArrayList<>());
    private final HttpsServer server;

    public NotifyServer() throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/it.php", this::take);
        server.start();
    }

    private void take(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            fields.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
        }
        int signed = body.lastIndexOf("&sig=");
        boolean valid = "POST".equals(exchange.getRequestMethod()) && signed >= 0
                && md5(body.substring(0, signed) + fields.get("dev_id_2")).equals(fields.get("sig"));
        if (valid) {
            notices.add(fields);
        }
        System.out.println("notify.example <- " + (valid ? "" : "(bad signature) ") + fields);
        exchange.sendResponseHeaders(valid ? 200 : 403, -1);
        exchange.close();
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
