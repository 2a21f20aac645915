// Stand-in for the brand's directory servers, list.fleet-directory.example and its mirror, which
// can't be had here. An HTTPS server on port 443 of one loopback address: GET /customer/<brand>
// answers {"taxi_list":[...]} made of that brand's lines of the data file, and 404 for a brand
// that the file doesn't hold. The data file holds one service a line, tab-separated:
// brand, srv_id, web, srv_ip, srv_f, srv_info.
// Run: java stubs/DirectoryServer.java <address> <data file> <PKCS12 key store> <password>

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.StringJoiner;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DirectoryServer {
    private static final String PATH = "/customer/";

    public static void main(String[] args) throws Exception {
        char[] password = args[3].toCharArray();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(new File(args[2]), password), password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(args[0], 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext(PATH, exchange -> {
            String brand = exchange.getRequestURI().getPath().substring(PATH.length());
            StringJoiner list = new StringJoiner(",", "{\"taxi_list\":[", "]}");
            int services = 0;
            for (String line : Files.readAllLines(Path.of(args[1]))) {
                String[] field = line.split("\t");
                if (field[0].equals(brand)) {
                    list.add(String.format("{\"srv_id\":%d,\"web\":%s,\"srv_ip\":%s,\"srv_f\":%s,\"srv_info\":%s}",
                            Integer.parseInt(field[1]), quote(field[2]), quote(field[3]), quote(field[4]), quote(field[5])));
                    services++;
                }
            }
            byte[] body = (services > 0 ? list.toString() : "{\"error\":\"unknown brand\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(services > 0 ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Directory stand-in at https://" + args[0] + ":443" + PATH);
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
