/*
 * Stand-in for the config server at https://app-host.example/setConfig.php, which can't be had
 * here. It is an HTTPS server on 127.0.0.1 that keeps the settings sent to setConfig.php, one set
 * per mId, and answers with what it stored. The tests point app-host.example at it with the JVM's
 * jdk.net.hosts.file and trust its self-signed certificate through javax.net.ssl.trustStore.
 */
package example.apphost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ConfigServer {

    private final HttpsServer server;
    private final Map<String, Map<String, String>> configs = new ConcurrentHashMap<String, Map<String, String>>();

    /**
     * Starts serving on 127.0.0.1 at the port, with the key and certificate in the PKCS12 file.
     */
    public ConfigServer(String keyStoreFile, char[] password, int port) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(keyStoreFile);
        try {
            keyStore.load(in, password);
        } finally {
            in.close();
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/setConfig.php", exchange -> setConfig(exchange));
        server.start();
    }

    private void setConfig(HttpExchange exchange) throws IOException {
        Map<String, String> values = new LinkedHashMap<String, String>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : (query == null ? "" : query).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        String mediaId = values.get("mId");
        byte[] body;
        if (mediaId == null) {
            body = "mId missing".getBytes("UTF-8");
            exchange.sendResponseHeaders(400, body.length);
        } else {
            configs.put(mediaId, values);
            body = values.toString().getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
        }
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * The settings last stored for the mId, or null.
     */
    public Map<String, String> getConfig(String mediaId) {
        return configs.get(mediaId);
    }

    public void stop() {
        server.stop(0);
    }
}
