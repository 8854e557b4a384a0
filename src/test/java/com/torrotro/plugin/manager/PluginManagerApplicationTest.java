package com.torrotro.plugin.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import nexus.NexusStandIn;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

/**
 * Runs the plugin manager as its main class assembles it, against the Nexus stand-in serving a
 * folder that the test writes.
 */
class PluginManagerApplicationTest {
    static final String REPOSITORY = "{name: %s, enabled: %s, nexusRepositoryId: releases, serverRef: %s,"
            + " nexusMetadataArtifact: {groupId: com.acme, artifactId: plugins}}\n";

    @TempDir
    static Path folder;

    static Path plugins;

    static HttpServer nexus;

    static String url;

    @BeforeAll
    static void start() throws Exception {
        nexus("plugins/maven-metadata.xml", "<metadata><latest>2</latest><release>1</release></metadata>");
        nexus("plugins/1/plugins-1.json", "[" + entry("alpha", "First plugin") + "," + entry("beta", "Second") + "]");
        nexus("alpha/maven-metadata.xml", "<metadata><latest>2.0</latest></metadata>");
        for (String file : List.of("1.0/alpha-1.0.jar", "2.0/alpha-2.0.jar", "1.0/alpha-1.0.zip", "2.0/alpha-2.0.zip")) {
            nexus("alpha/" + file, file);
        }
        nexus("alpha.png", "image");
        nexus = NexusStandIn.start(folder.resolve("nexus"), 0, "admin", "secret");
        int port = nexus.getAddress().getPort();
        plugins = folder.resolve("plugins");
        url = start("servers:\n- {name: nexus, url: 'http://localhost:" + port + "', credentials: {username: admin, password: secret}}\n"
                + "- {name: proxied, url: 'http://nexus.invalid', credentials: {username: admin, password: secret},"
                + " proxy: {host: localhost, port: " + port + ", credentials: {username: proxy, password: secret}}}\n"
                + "repositories:\n- " + REPOSITORY.formatted("acme", true, "nexus") + "- " + REPOSITORY.formatted("off", false, "nexus")
                + "- " + REPOSITORY.formatted("proxied", true, "proxied"));
    }

    static String start(String configuration) throws Exception {
        Path file = Files.writeString(Files.createTempFile(folder, "config", ".yaml"), configuration);
        Server server = PluginManagerApplication.start(file.toString(), plugins.toString(), 0);
        return "http://localhost:" + server.getURI().getPort() + "/plugin-manager/";
    }

    static String entry(String artifactId, String description) {
        return "{\"groupId\":\"com.acme\",\"artifactId\":\"" + artifactId + "\",\"version\":\"2.0\",\"description\":\""
                + description + "\"" + (artifactId.equals("alpha") ? ",\"logo\":\"com/acme/alpha.png\"" : "") + "}";
    }

    static void nexus(String path, String content) throws Exception {
        Path file = folder.resolve("nexus/releases/com/acme/" + path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    static HttpResponse<String> call(String method, String path) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(path.startsWith("http") ? path : url + path))
                .method(method, HttpRequest.BodyPublishers.noBody()));
    }

    static HttpResponse<String> upload(String path, String fileName) throws Exception {
        String body = "--b\r\nContent-Disposition: form-data; name=\"file\"" + (fileName == null ? "" : "; filename=\"" + fileName + "\"")
                + "\r\n\r\nuploaded\r\n--b--\r\n";
        return send(HttpRequest.newBuilder(URI.create(url + path)).header("Content-Type", "multipart/form-data; boundary=b")
                .POST(HttpRequest.BodyPublishers.ofString(body)));
    }

    static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static void install(String... files) throws Exception {
        for (String file : files) {
            Files.writeString(plugins.resolve(file), file);
        }
    }

    static List<String> installed() throws Exception {
        try (Stream<Path> files = Files.list(plugins)) {
            return files.map(file -> file.getFileName().toString()).sorted().toList();
        }
    }

    static void assertAnswer(int status, HttpResponse<String> response) {
        assertEquals(status, response.statusCode(), response.body());
    }

    @BeforeEach
    void emptyPlugins() throws Exception {
        for (String file : installed()) {
            Files.delete(plugins.resolve(file));
        }
    }

    @Test
    void listsInstalledPluginsUnderBothPrefixes() throws Exception {
        install("alpha-1.0.jar", "some-tool-2.1-SNAPSHOT.zip");
        String expected = "[{\"name\":\"alpha\",\"version\":\"1.0\",\"packaging\":\"jar\"},"
                + "{\"name\":\"some-tool\",\"version\":\"2.1-SNAPSHOT\",\"packaging\":\"zip\"}]";
        assertEquals(expected, call("GET", "list").body());
        assertEquals(expected, call("GET", url.replace("plugin-manager", "api/v1/plugin-manager") + "list").body());
    }

    @Test
    void listsRepositoriesWithTheirServersWithoutPasswords() throws Exception {
        String body = call("GET", "repositories").body();
        assertTrue(body.startsWith("[{\"name\":\"acme\",\"enabled\":\"true\",\"nexusGroupId\":null,\"nexusRepositoryId\":\"releases\""), body);
        assertTrue(body.contains("\"serverRef\":\"proxied\",\"xlComponent\":null,"), body);
        assertTrue(body.contains("\"url\":\"http://nexus.invalid\""), body);
        assertFalse(body.contains("secret"), body);
    }
}
