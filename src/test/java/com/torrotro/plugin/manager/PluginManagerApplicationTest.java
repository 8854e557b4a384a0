/*
 * Writes repository files under a temporary folder, starts NexusStandIn on them and starts the
 * application on port 0 with a generated YAML configuration. It then drives every endpoint through
 * java.net.http and checks both the answers and the plugins folder. The folder, the repository
 * files and the servers are shared by all tests, and only the plugins folder is emptied before
 * each test.
 */
package com.torrotro.plugin.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import nexus.NexusStandIn;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the server as its main class assembles it, against the Nexus stand-in on a test folder.
 */
class PluginManagerApplicationTest {
    /**
     * alpha has a logo and a description containing First, and beta has neither. The search and
     * logo tests rely on this.
     */
    static final String ENTRIES = "[{\"groupId\":\"com.acme\",\"artifactId\":\"alpha\",\"description\":\"First plugin\","
            + "\"logo\":\"com/acme/alpha.png\"},{\"groupId\":\"com.acme\",\"artifactId\":\"beta\",\"description\":\"Second\"}]";

    /**
     * Every repository shares repository id releases and the metadata artifact com.acme:plugins;
     * only the name, the enabled flag and serverRef vary.
     */
    static final String REPOSITORY = "- {name: %s, enabled: %s, nexusRepositoryId: releases, serverRef: %s,"
            + " nexusMetadataArtifact: {groupId: com.acme, artifactId: plugins}}\n";

    @TempDir
    static Path folder;

    static Path plugins;
    static HttpServer nexus;
    static String url;

    @BeforeAll
    static void start() throws Exception {
        // latest is 2 but release is 1, so listings read plugins-1.json only if release is
        // preferred.
        nexus("plugins/maven-metadata.xml", "<metadata><latest>2</latest><release>1</release></metadata>");
        nexus("plugins/1/plugins-1.json", ENTRIES);
        // There is no release element here, so updates fall back to the latest version, 2.0.
        nexus("alpha/maven-metadata.xml", "<metadata><latest>2.0</latest></metadata>");
        for (String file : List.of("1.0/alpha-1.0.jar", "2.0/alpha-2.0.jar", "2.0/alpha-2.0.zip")) {
            // Each artifact's content is its own relative path, so tests can tell which file was
            // downloaded.
            nexus("alpha/" + file, file);
        }
        nexus("alpha.png", "image");
        // Port 0 lets it take a free port, read later through getAddress. It gets the same
        // username and password as the nexus server entry.
        nexus = NexusStandIn.start(folder.resolve("nexus"), 0, "admin", "secret");
        plugins = folder.resolve("plugins");
        // The proxied server's url is under .invalid, which never resolves, so its repository
        // answers only if requests go through the proxy at the NexusStandIn port. %1$d reuses that
        // single port, and the off repository is disabled.
        url = start("- {name: nexus, url: 'http://localhost:%d', credentials: {username: admin, password: secret}}\n"
                + "- {name: proxied, url: 'http://nexus.invalid', credentials: {username: admin, password: secret},"
                + " proxy: {host: localhost, port: %1$d, credentials: {username: proxy, password: secret}}}\n",
                REPOSITORY.formatted("acme", true, "nexus") + REPOSITORY.formatted("off", false, "nexus")
                        + REPOSITORY.formatted("proxied", true, "proxied"));
    }

    static String start(String servers, String repositories) throws Exception {
        // A new temporary file for each call lets several application instances run side by side
        // with different configurations, all of them sharing one plugins folder.
        Path file = Files.writeString(Files.createTempFile(folder, "config", ".yaml"), "servers:\n"
                + servers.formatted(nexus.getAddress().getPort()) + "repositories:\n" + repositories);
        int port = PluginManagerApplication.start(file.toString(), plugins.toString(), 0).getURI().getPort();
        return "http://localhost:" + port + "/plugin-manager/";
    }

    static void nexus(String path, String content) throws Exception {
        // Mirrors the path NexusClient builds for repository id releases and group com.acme.
        Path file = folder.resolve("nexus/releases/com/acme/" + path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    static HttpResponse<String> call(String method, String path) throws Exception {
        return send(method, path, "", "text/plain");
    }

    static HttpResponse<String> upload(String path, String fileName) throws Exception {
        // Builds a multipart body by hand, with boundary b and one part named file. A null
        // fileName leaves out the filename attribute, so that part has no submitted file name.
        return send("POST", path, "--b\r\nContent-Disposition: form-data; name=\"file\""
                + (fileName == null ? "" : "; filename=\"" + fileName + "\"") + "\r\n\r\nuploaded\r\n--b--\r\n",
                "multipart/form-data; boundary=b");
    }

    static HttpResponse<String> send(String method, String path, String body, String type) throws Exception {
        // Absolute URLs, used to reach a second instance, are sent as they are; other paths are
        // relative to the main instance.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(path.startsWith("http") ? path : url + path))
                .method(method, HttpRequest.BodyPublishers.ofString(body)).header("Content-Type", type).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    static void install(String... files) throws Exception {
        for (String file : files) {
            // Writes the file directly, bypassing the service; each file's content is its own
            // name.
            Files.writeString(plugins.resolve(file), file);
        }
    }

    static List<String> installed() {
        String[] files = plugins.toFile().list();
        // Sorted because the order of a directory listing is unspecified.
        Arrays.sort(files);
        return List.of(files);
    }

    static void assertAnswer(int status, HttpResponse<String> response) {
        assertEquals(status, response.statusCode(), response.body());
    }

    @BeforeEach
    void emptyPlugins() {
        // The plugins folder is shared by every test, so it is cleared before each one.
        for (File file : plugins.toFile().listFiles()) {
            file.delete();
        }
    }

    @Test
    void listsInstalledPluginsUnderBothPrefixes() throws Exception {
        install("alpha-1.0.jar", "some-tool-2.1-SNAPSHOT.zip");
        String expected = "[{\"name\":\"alpha\",\"version\":\"1.0\",\"packaging\":\"jar\"},"
                + "{\"name\":\"some-tool\",\"version\":\"2.1-SNAPSHOT\",\"packaging\":\"zip\"}]";
        // The same list must come back under both the plugin-manager and the api/v1/plugin-manager
        // prefixes, and the file path stays out of the JSON.
        assertEquals(expected, call("GET", "list").body());
        assertEquals(expected, call("GET", url.replace("plugin-manager", "api/v1/plugin-manager") + "list").body());
    }

    @Test
    void listsRepositoriesWithTheirServersWithoutPasswords() throws Exception {
        String body = call("GET", "repositories").body();
        // Null fields are still written, and each repository's linked server appears with its url,
        // but neither configured password appears.
        assertTrue(body.startsWith("[{\"name\":\"acme\",\"enabled\":\"true\",\"nexusGroupId\":null,"), body);
        assertTrue(body.contains("\"serverRef\":\"proxied\",\"xlComponent\":null,"), body);
        assertTrue(body.contains("\"url\":\"http://nexus.invalid\""), body);
        assertFalse(body.contains("secret"), body);
    }

    @Test
    void installsAnUpload() throws Exception {
        // The saved name is pluginId plus the extension of the uploaded file.
        upload("install?pluginId=alpha-1.0", "file.jar");
        assertEquals("uploaded", Files.readString(plugins.resolve("alpha-1.0.jar")));
    }

    @Test
    void updatesWithAnUpload() throws Exception {
        install("alpha-1.0.jar");
        // Both the version and the packaging may change: alpha-1.0.jar becomes alpha-2.0.zip.
        upload("update?existingPluginName=alpha&newPluginId=alpha-2.0", "file.zip");
        assertEquals(List.of("alpha-2.0.zip"), installed());
    }

    @Test
    void installsOrUpdatesAnUpload() throws Exception {
        // The first call installs, and the second replaces the plugin instead of answering 409.
        assertAnswer(200, upload("install-or-update?pluginId=alpha-1.0", "file.jar"));
        upload("install-or-update?pluginId=alpha-2.0", "file.jar");
        assertEquals(List.of("alpha-2.0.jar"), installed());
    }

    @Test
    void uninstallsOneVersionOrAll() throws Exception {
        install("alpha-1.0.jar", "alpha-2.0.jar", "beta-1.0.jar");
        // A version removes only that file; no version removes every file of the name.
        call("DELETE", "delete/acme/com.acme/alpha/1.0");
        assertEquals(List.of("alpha-2.0.jar", "beta-1.0.jar"), installed());
        call("DELETE", "delete/acme/com.acme/beta");
        assertEquals(List.of("alpha-2.0.jar"), installed());
    }

    @Test
    void refusesUploadsAndRemovalsThatCannotBeDone() throws Exception {
        install("alpha-1.0.jar");
        // Another version of alpha is installed, so install answers 409.
        assertAnswer(409, upload("install?pluginId=alpha-2.0", "file.jar"));
        // beta is not installed, so there is nothing to replace.
        assertAnswer(404, upload("update?existingPluginName=beta&newPluginId=beta-2.0", "file.jar"));
        // An empty pluginId is rejected before the upload is read.
        assertAnswer(400, upload("install?pluginId=", "file.jar"));
        assertAnswer(400, upload("update?newPluginId=beta-2.0", "file.jar"));
        // The only part has no file name, and the next request has no parts at all.
        assertAnswer(400, upload("install-or-update?pluginId=beta-1.0", null));
        assertAnswer(400, send("POST", "install?pluginId=beta-1.0", "", "multipart/form-data; boundary=b"));
        // Removing a version or a plugin that is not installed answers 404.
        assertAnswer(404, call("DELETE", "delete/acme/com.acme/alpha/2.0"));
        assertAnswer(404, call("DELETE", "delete/acme/com.acme/beta"));
        // None of the failed requests touched the installed plugin.
        assertEquals(List.of("alpha-1.0.jar"), installed());
    }

    @Test
    void listsARepositoryFromTheReleaseOfItsMetadataArtifact() throws Exception {
        // beta appears only if plugins-1.json was fetched and parsed.
        assertTrue(call("GET", "repositories/acme/list").body().contains("\"artifactId\":\"beta\""));
    }

    @Test
    void refreshesARepositoryFromItsNewestMetadata() throws Exception {
        // Fills the cache with version 1 before the repository files change.
        call("GET", "repositories/acme/list");
        nexus("plugins/3/plugins-3.json", ENTRIES.replace("Second", "Second, refreshed"));
        nexus("plugins/maven-metadata.xml", "<metadata><release>3</release></metadata>");
        // New files alone do not refresh the cache. update reads release 3 again, and later
        // listings show it.
        assertTrue(call("POST", "repositories/acme/update").body().contains("refreshed"));
        assertTrue(call("GET", "repositories/acme/list").body().contains("refreshed"));
    }

    @Test
    void searchesTheEnabledRepositoriesOneOfThemThroughAProxy() throws Exception {
        String found = call("GET", "search/FIRST").body();
        // FIRST matches alpha's description in acme and in proxied, which is reached through its
        // proxy. beta does not match, and the disabled off repository is not searched.
        assertTrue(found.contains("\"repository\":\"acme\"}") && found.contains("\"repository\":\"proxied\"}")
                && !found.contains("beta") && !found.contains("off"), found);
    }

    @Test
    void showsALogoWithItsContentType() throws Exception {
        HttpResponse<String> logo = call("GET", "repositories/acme/logo/com.acme/alpha");
        assertEquals("image", logo.body());
        // The Content-Type of the repository's answer is passed through.
        assertEquals("image/png", logo.headers().firstValue("Content-Type").get());
    }

    @Test
    void installsFromARepositoryWithOrWithoutPackaging() throws Exception {
        // Without a packaging jar is used, and the file content shows which artifact was fetched.
        call("POST", "repositories/acme/install/com.acme/alpha/1.0");
        assertEquals("1.0/alpha-1.0.jar", Files.readString(plugins.resolve("alpha-1.0.jar")));
        assertAnswer(200, call("DELETE", "delete/acme/com.acme/alpha"));
        call("POST", "repositories/acme/install/com.acme/alpha/2.0/zip");
        assertEquals(List.of("alpha-2.0.zip"), installed());
    }

    @Test
    void updatesFromARepositoryToTheLatestVersion() throws Exception {
        install("alpha-1.0.zip");
        // The installed zip sets the packaging, and version 2.0 comes from the latest element; the
        // next call switches to jar.
        call("POST", "repositories/acme/update/com.acme/alpha");
        assertEquals(List.of("alpha-2.0.zip"), installed());
        call("POST", "repositories/acme/update/com.acme/alpha/jar");
        assertEquals(List.of("alpha-2.0.jar"), installed());
    }

    @Test
    void installsOrUpdatesFromARepository() throws Exception {
        install("alpha-2.0.jar");
        // install-or-update also moves to an older version, replacing 2.0 with 1.0.
        call("POST", "repositories/acme/install-or-update/com.acme/alpha/1.0");
        assertEquals(List.of("alpha-1.0.jar"), installed());
    }

    @Test
    void answersRepositoryFailures() throws Exception {
        install("alpha-1.0.jar");
        // Unknown and disabled repositories both answer 404.
        assertAnswer(404, call("GET", "repositories/none/list"));
        assertAnswer(404, call("GET", "repositories/off/list"));
        // gamma has no files in the repository, so the upstream 404 is passed on.
        assertAnswer(404, call("POST", "repositories/acme/install/com.acme/gamma/1.0/jar"));
        assertAnswer(404, call("GET", "repositories/acme/logo/com.acme/beta"));
        assertAnswer(404, call("POST", "repositories/acme/update/com.acme/beta/jar"));
        // alpha 1.0 is installed, so installing 2.0 conflicts before any download.
        assertAnswer(409, call("POST", "repositories/acme/install/com.acme/alpha/2.0/jar"));
        // A second instance where one server has a wrong password and the other points at port 1;
        // the asserts expect 502 for both.
        String failing = start("- {name: locked, url: 'http://localhost:%d', credentials: {username: admin, password: no}}\n"
                + "- {name: down, url: 'http://localhost:1'}\n", REPOSITORY.formatted("locked", true, "locked")
                + REPOSITORY.formatted("down", true, "down"));
        assertAnswer(502, call("GET", failing + "repositories/locked/list"));
        assertAnswer(502, call("GET", failing + "repositories/down/list"));
    }
}
