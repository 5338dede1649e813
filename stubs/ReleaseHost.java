/*
 * Stand-in for the release host https://release-host.example, which can not be had here: an HTTPS
 * file server on 127.0.0.1:443 that serves the folder given on its command line, 404 for what is
 * not there. Its TLS key and certificate (CN and SAN release-host.example) are release-host.p12.
 *
 *   java stubs/ReleaseHost.java <folder> [keystore, default stubs/release-host.p12]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ReleaseHost {

    private static final char[] password = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        if(args.length < 1) {
            System.err.println("usage: java ReleaseHost.java <folder> [keystore]");
            System.exit(1);
        }
        final Path root = Paths.get(args[0]).toRealPath();
        final String keystorePath = args.length >= 2 ? args[1] : "stubs/release-host.p12";

        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try(InputStream in = new FileInputStream(keystorePath)) {
            keyStore.load(in, password);
        }
        final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        final SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);

        final HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> serve(root, exchange));
        server.start();
        System.out.println("Release host serving " + root + " on https://127.0.0.1:443");
    }

    private static void serve(Path root, HttpExchange exchange) throws IOException {
        final Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());

        if(!file.startsWith(root) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }

        exchange.sendResponseHeaders(200, Files.size(file));
        try(OutputStream out = exchange.getResponseBody()) {
            Files.copy(file, out);
        }
    }
}
