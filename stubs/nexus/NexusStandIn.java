/*
 * Each request's path after /repository/ is resolved against the folder. The credential check runs
 * before the file lookup, so a wrong or missing password gets 401 even for a file that does not
 * exist.
 */
package nexus;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

/**
 * Stand-in for a Nexus server: GET /repository/{id}/{path} answers the file {folder}/{id}/{path}
 * with its content type, or 404. Given a username and password, it asks for them (Basic).
 * Arguments: folder, port, then optionally username and password.
 */
public class NexusStandIn {
    public static void main(String[] args) throws IOException {
        start(Path.of(args[0]), Integer.parseInt(args[1]), args.length > 3 ? args[2] : null,
                args.length > 3 ? args[3] : null);
    }

    public static HttpServer start(Path folder, int port, String username, String password) throws IOException {
        String expected = "Basic " + Base64.getEncoder()
                .encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/repository/", exchange -> {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring("/repository/".length()));
            if (username != null && !expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"nexus\"");
                exchange.sendResponseHeaders(401, -1);
            } else if (!Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                String type = URLConnection.guessContentTypeFromName(file.toString());
                byte[] body = Files.readAllBytes(file);
                exchange.getResponseHeaders().add("Content-Type", type == null ? "application/octet-stream" : type);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }
}
