// Stand-in for the remote ad policy server (https://policy.example), which can't be had here: a
// small HTTPS server on 127.0.0.1:443 that answers GET /games/banana/ads/api.php?game=NAME with the
// policy kept in NAME.json in the folder it is given, and 404 for any other path or game. Its key
// pair for policy.example is the PKCS12 file that the JVM is told to trust (javax.net.ssl.trustStore).
package policyserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PolicyServer {
    private PolicyServer() {}

    public static HttpsServer start(File folder) throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(input, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            File policy = query != null && query.matches("game=\\w+")
                ? new File(folder, query.substring(5) + ".json") : null;
            boolean found = "GET".equals(exchange.getRequestMethod()) && policy != null && policy.isFile()
                && "/games/banana/ads/api.php".equals(exchange.getRequestURI().getPath());
            byte[] body = found ? Files.readAllBytes(policy.toPath()) : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 ? args[0] : "stubs/policies");
        start(folder);
        System.out.println("Policy server stand-in serving " + folder + " on https://127.0.0.1:443");
    }
}
