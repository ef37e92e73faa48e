// Stand-in: the delivery, script-update and activation (licence) servers, which can't be had here.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the delivery and script-update origins and for the activation server, on
 * 127.0.0.1:443 (stubs/server/hosts points the code's server names here). GET serves files from a
 * folder; the activation server is a licence server, so its release endpoint always refuses, and
 * every body posted to it is kept in `received`.
 */
public final class StandInServer {
    public static final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private static volatile File folder;
    private static HttpsServer server;

    /** Serves `www` (null: nothing) from now on; the server is started once per test JVM. */
    public static synchronized void start(File www) throws Exception {
        folder = www;
        received.clear();
        if (server != null) return;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", StandInServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    private static void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("POST".equals(exchange.getRequestMethod()) && path.equals("/api/client/release")) {
                received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                send(exchange, 403, "{\"ok\":false,\"error\":\"LICENSE_SERVER_REFUSED\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            File file = folder == null ? null : new File(folder, path);
            if ("GET".equals(exchange.getRequestMethod()) && file != null && file.isFile()
                    && file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                send(exchange, 200, Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, new byte[0]);
            }
        } catch (Exception error) {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws Exception {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private StandInServer() {}
}
