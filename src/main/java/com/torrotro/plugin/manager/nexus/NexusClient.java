/*
 * Fetches files from a Maven-layout repository over HTTP. get builds the URL from the server url,
 * the repository id and a relative path. It adds Basic credentials and an optional proxy, then
 * turns the status into the response or into an exception. latestVersion and artifact build Maven
 * paths from group and artifact ids and call get. Every call builds a new HttpClient, so calls
 * share no state.
 */
package com.torrotro.plugin.manager.nexus;

import com.torrotro.plugin.manager.config.Credentials;
import com.torrotro.plugin.manager.config.Proxy;
import com.torrotro.plugin.manager.config.Repository;
import com.torrotro.plugin.manager.config.Server;

import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.ServerErrorException;
import jakarta.ws.rs.core.Response.Status;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a Nexus hosted repository in the Maven layout with the credentials and proxy of its
 * server. What the server lacks answers 404; a server that cannot be reached or fails, 502.
 */
public final class NexusClient {
    private NexusClient() {
    }

    /**
     * The release version of an artifact in its maven-metadata.xml, else its latest version.
     */
    public static String latestVersion(Repository repository, String groupId, String artifactId) {
        String metadata = new String(get(repository, artifactPath(groupId, artifactId) + "maven-metadata.xml").body(),
                StandardCharsets.UTF_8);
        // release is tried before latest. Example: metadata holding latest 2 and release 1 gives
        // 1, while metadata holding only latest 2.0 gives 2.0.
        for (String tag : List.of("release", "latest")) {
            // The match is non-greedy and trims whitespace, so the text of the first such element
            // comes back without surrounding spaces.
            Matcher matcher = Pattern.compile("<" + tag + ">\\s*(.+?)\\s*</" + tag + ">").matcher(metadata);
            if (matcher.find()) {
                return matcher.group(1);
            }
        }
        throw new NotFoundException("No version of " + groupId + ":" + artifactId);
    }

    public static byte[] artifact(Repository repository, String groupId, String artifactId, String version,
                                  String packaging) {
        // Example: com.acme, alpha, 2.0 and zip give com/acme/alpha/2.0/alpha-2.0.zip.
        return get(repository, artifactPath(groupId, artifactId) + version + "/" + artifactId + "-" + version + "."
                + packaging).body();
    }

    public static HttpResponse<byte[]> get(Repository repository, String path) {
        Server server = repository.getServer();
        HttpClient.Builder client = HttpClient.newBuilder();
        // Example: server url U, repository id releases and path com/acme/alpha.png give
        // U/repository/releases/com/acme/alpha.png.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(
                server.getUrl() + "/repository/" + repository.getNexusRepositoryId() + "/" + path));
        authorize(request, "Authorization", server.getCredentials());
        Proxy proxy = server.getProxy();
        if (proxy != null) {
            client.proxy(ProxySelector.of(
                    new InetSocketAddress(proxy.getHost(), proxy.getPort() == null ? 80 : proxy.getPort())));
            authorize(request, "Proxy-Authorization", proxy.getCredentials());
        }
        HttpResponse<byte[]> response;
        try {
            response = client.build().send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        } catch (IOException | InterruptedException e) {
            throw new ServerErrorException(server.getUrl() + " cannot be reached", Status.BAD_GATEWAY, e);
        }
        if (response.statusCode() == 404) {
            throw new NotFoundException(path + " is not in " + repository.getName());
        }
        // Every other status, such as 401 for rejected credentials or a redirect that HttpClient
        // does not follow by default, also answers 502.
        if (response.statusCode() != 200) {
            throw new ServerErrorException(server.getUrl() + " answered " + response.statusCode(), Status.BAD_GATEWAY);
        }
        return response;
    }

    private static String artifactPath(String groupId, String artifactId) {
        // Example: com.acme and alpha give com/acme/alpha/. The trailing slash lets callers append
        // a file name directly.
        return groupId.replace('.', '/') + "/" + artifactId + "/";
    }

    private static void authorize(HttpRequest.Builder request, String header, Credentials credentials) {
        if (credentials != null) {
            request.header(header, "Basic " + Base64.getEncoder().encodeToString(
                    (credentials.getUsername() + ":" + credentials.getPassword()).getBytes(StandardCharsets.UTF_8)));
        }
    }
}
