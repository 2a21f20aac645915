package org.ta.easy;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Servers on the brand's two domains, which stubs/hosts maps to loopback addresses, for the tests:
 * the stand-in from stubs/, or one that gives every request the same answer.
 */
public final class DirectoryServers {
    public static final String PRIMARY = "127.0.0.2";
    public static final String MIRROR = "127.0.0.3";
    private static final String KEY_STORE = System.getProperty("javax.net.ssl.trustStore");
    private static final String PASSWORD = System.getProperty("javax.net.ssl.trustStorePassword");

    private DirectoryServers() {
    }

    /** Starts stubs/DirectoryServer.java on port 443 of the address, and waits until it listens. */
    public static AutoCloseable standIn(String address) throws Exception {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        Process process = new ProcessBuilder(java, "stubs/DirectoryServer.java", address, "stubs/directory.tsv", KEY_STORE, PASSWORD)
                .inheritIO().start();
        AutoCloseable stop = () -> {
            process.destroy();
            process.waitFor();
        };
        for (int tries = 0; tries < 200 && process.isAlive(); tries++) {
            try (Socket probe = new Socket(address, 443)) {
                return stop;
            } catch (IOException notYet) {
                Thread.sleep(50);
            }
        }
        stop.close();
        throw new IllegalStateException("The stand-in did not start on " + address);
    }

    /**
     * Answers every request on port 443 of the address with the status and body, and adds to
     * requests each one's query and Accept-Language.
     */
    public static AutoCloseable answering(String address, int status, String body, List<String> requests) throws Exception {
        char[] password = PASSWORD.toCharArray();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(new File(KEY_STORE), password), password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getQuery() + " " + exchange.getRequestHeaders().getFirst("Accept-Language"));
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return () -> server.stop(0);
    }
}
