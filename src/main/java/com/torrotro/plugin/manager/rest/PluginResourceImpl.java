/*
 * Implements the REST operations over two stores. The first is the plugins folder, whose file
 * names are parsed into Plugin records on every read. The second is a per-repository cache of
 * metadata entries fetched through NexusClient. Every install ends in save, which checks for a
 * plugin of the same name, fetches the bytes, removes the old files and writes the new one.
 * Failures surface either as WebApplicationExceptions, whose status ErrorMapper keeps, or as
 * IllegalStateException from io.
 */
package com.torrotro.plugin.manager.rest;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.plugin.manager.config.NexusMetadataArtifact;
import com.torrotro.plugin.manager.config.PluginManagerProperties;
import com.torrotro.plugin.manager.config.Repository;
import com.torrotro.plugin.manager.nexus.NexusClient;
import com.torrotro.plugin.manager.rest.api.PluginResource;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.Part;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.ClientErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.core.Response;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Manages the plugins folder, which holds one file per installed plugin named
 * {name}-{version}.{packaging}, and installs plugins from uploads or from the configured Nexus
 * repositories. The metadata of each repository is kept in memory once read.
 */
public class PluginResourceImpl implements PluginResource {
    /**
     * The first hyphen followed by a digit starts the optional version, and the packaging is the
     * word after the last dot. Examples: some-tool-2.1-SNAPSHOT.zip gives some-tool, 2.1-SNAPSHOT
     * and zip. alpha.jar gives alpha with a null version. tool-2x-1.0.jar gives tool and 2x-1.0.
     */
    private static final Pattern PLUGIN_FILE = Pattern.compile("(.+?)(?:-(\\d.*))?\\.(\\w+)");

    private final PluginManagerProperties properties;

    private final Path pluginsFolder;

    /**
     * Keyed by repository name. entries fills a missing key on first read, and updateRepository
     * replaces a key.
     */
    private final Map<String, List<Map<String, Object>>> metadata = new ConcurrentHashMap<>();

    public PluginResourceImpl(PluginManagerProperties properties, Path pluginsFolder) {
        this.properties = properties;
        this.pluginsFolder = pluginsFolder;
    }

    /**
     * An installed plugin, as its file name tells it.
     */
    record Plugin(@JsonIgnore Path file, String name, String version, String packaging) {
    }

    @Override
    public Response list() {
        return Response.ok(installed(null)).build();
    }

    @Override
    public Response listRepositories() {
        return Response.ok(properties.getRepositories()).build();
    }

    @Override
    public Response listRepository(String repositoryId) {
        return Response.ok(entries(repository(repositoryId))).build();
    }

    @Override
    public Response installOrUpdateFromRepository(String repositoryId, String groupId, String artifactId,
                                                  String version) {
        return download(repository(repositoryId), groupId, artifactId, version, "jar", true);
    }

    @Override
    public Response installFromRepository(String repositoryId, String groupId, String artifactId, String version) {
        return installFromRepository(repositoryId, groupId, artifactId, version, "jar");
    }

    @Override
    public Response installFromRepository(String repositoryId, String groupId, String artifactId, String version,
                                          String packaging) {
        return download(repository(repositoryId), groupId, artifactId, version, packaging, false);
    }

    @Override
    public Response updateFromRepository(String repositoryId, String groupId, String artifactId) {
        // Takes the packaging of the first installed file of that name in sorted order. With
        // alpha-1.0.zip installed, the update fetches the latest zip. Answers 404 when nothing of
        // that name is installed.
        return updateFromRepository(repositoryId, groupId, artifactId, installedOrFail(artifactId).get(0).packaging());
    }

    @Override
    public Response updateFromRepository(String repositoryId, String groupId, String artifactId, String packaging) {
        Repository repository = repository(repositoryId);
        // Called only for its 404. It runs after the repository lookup, so an unknown repository
        // is reported before a missing plugin.
        installedOrFail(artifactId);
        return download(repository, groupId, artifactId, NexusClient.latestVersion(repository, groupId, artifactId),
                packaging, true);
    }

    @Override
    public Response installOrUpdate(HttpServletRequest request, String pluginId) {
        return saveUpload(pluginId, upload(request, pluginId), true);
    }

    @Override
    public Response install(HttpServletRequest request, String pluginId) {
        return saveUpload(pluginId, upload(request, pluginId), false);
    }

    @Override
    public Response update(HttpServletRequest request, String existingPluginName, String newPluginId) {
        // Checked before the upload is read, so a missing name answers 400 without touching the
        // folder.
        if (existingPluginName == null) {
            throw new BadRequestException("existingPluginName is missing");
        }
        // The upload is read before the existing plugin is removed, so a request without a file
        // leaves that plugin installed.
        Part file = upload(request, newPluginId);
        remove(installedOrFail(existingPluginName));
        // Example: with alpha-1.0.jar installed, existingPluginName alpha and newPluginId
        // alpha-2.0 with file.zip leave only alpha-2.0.zip.
        return saveUpload(newPluginId, file, false);
    }

    @Override
    public Response uninstall(String repositoryId, String groupId, String artifactId, String version) {
        // An empty version removes every installed version of the name. Otherwise the first
        // character of version is skipped before comparing, so /1.0 matches version 1.0, and a
        // message then reads alpha/1.0.
        List<Plugin> removed = installed(artifactId).stream()
                .filter(plugin -> version.isEmpty() || version.substring(1).equals(plugin.version())).toList();
        if (removed.isEmpty()) {
            throw new NotFoundException(artifactId + version + " is not installed");
        }
        remove(removed);
        return Response.ok(removed).build();
    }

    @Override
    public Response search(String query) {
        // Both the query and every value are lower-cased with the root locale, so FIRST matches
        // First plugin.
        String text = query.toLowerCase(Locale.ROOT);
        // Only enabled repositories are searched, each through the metadata cache. A failure
        // reading any one of them fails the whole search.
        return Response.ok(properties.getRepositories().stream().filter(this::enabled)
                .flatMap(repository -> entries(repository).stream()
                        .filter(entry -> entry.values().stream()
                                .anyMatch(value -> String.valueOf(value).toLowerCase(Locale.ROOT).contains(text)))
                        .map(entry -> {
                            // The entry is copied so that adding the repository name leaves the
                            // cached map unchanged.
                            Map<String, Object> found = new LinkedHashMap<>(entry);
                            found.put("repository", repository.getName());
                            return found;
                        }))
                .toList()).build();
    }

    @Override
    public Response updateRepository(String repositoryId) {
        Repository repository = repository(repositoryId);
        // The entries are read before the put, so a failed read leaves the previously cached
        // entries in place.
        List<Map<String, Object>> entries = readMetadata(repository);
        metadata.put(repository.getName(), entries);
        return Response.ok(entries).build();
    }

    @Override
    public Response getLogo(String repositoryId, String groupId, String artifactId) {
        Repository repository = repository(repositoryId);
        // The first entry with matching groupId and artifactId and a logo value wins; entries
        // without a logo are skipped.
        Object logo = entries(repository).stream()
                .filter(entry -> groupId.equals(entry.get("groupId")) && artifactId.equals(entry.get("artifactId")))
                .map(entry -> entry.get("logo")).filter(Objects::nonNull).findFirst()
                .orElseThrow(() -> new NotFoundException("No logo for " + groupId + ":" + artifactId));
        // The logo value is a path inside the repository, such as com/acme/alpha.png, fetched with
        // the repository's credentials and proxy.
        HttpResponse<byte[]> image = NexusClient.get(repository, logo.toString());
        // The upstream Content-Type is passed on, with application/octet-stream when it is absent.
        return Response.ok(image.body(), image.headers().firstValue("Content-Type").orElse("application/octet-stream"))
                .build();
    }

    private boolean enabled(Repository repository) {
        // Only the exact text true enables a repository; null or TRUE do not.
        return "true".equals(repository.getEnabled());
    }

    private Repository repository(String repositoryId) {
        // A disabled repository answers the same 404 as an unknown name.
        return properties.getRepositories().stream()
                .filter(repository -> repository.getName().equals(repositoryId) && enabled(repository))
                .findFirst().orElseThrow(() -> new NotFoundException("No enabled repository " + repositoryId));
    }

    private List<Map<String, Object>> entries(Repository repository) {
        // The remote read runs once per repository name. If it throws, nothing is stored and the
        // next call reads again.
        return metadata.computeIfAbsent(repository.getName(), name -> readMetadata(repository));
    }

    /**
     * The entries of the repository's metadata artifact at its latest version.
     */
    private List<Map<String, Object>> readMetadata(Repository repository) {
        NexusMetadataArtifact artifact = repository.getNexusMetadataArtifact();
        // Example: release 1 of com.acme:plugins leads to com/acme/plugins/1/plugins-1.json.
        String version = NexusClient.latestVersion(repository, artifact.getGroupId(), artifact.getArtifactId());
        byte[] json = NexusClient.artifact(repository, artifact.getGroupId(), artifact.getArtifactId(), version, "json");
        // Expects a JSON array of objects. A parse failure becomes IllegalStateException and
        // answers 500.
        return io(() -> new ObjectMapper().readValue(json, new TypeReference<List<Map<String, Object>>>() {
        }));
    }

    private Response download(Repository repository, String groupId, String artifactId, String version,
                              String packaging, boolean replace) {
        // The bytes are fetched lazily, so a 409 from save downloads nothing.
        return save(artifactId + "-" + version + "." + packaging,
                () -> NexusClient.artifact(repository, groupId, artifactId, version, packaging), replace);
    }

    private Response saveUpload(String pluginId, Part file, boolean replace) {
        String fileName = file.getSubmittedFileName();
        // The extension comes from the submitted file name, from its last dot on. pluginId
        // alpha-1.0 with file.jar saves alpha-1.0.jar.
        return save(pluginId + fileName.substring(fileName.lastIndexOf('.')),
                () -> io(() -> file.getInputStream().readAllBytes()), replace);
    }

    /**
     * Writes a plugin file. An installed plugin of the same name answers 409, unless replace is
     * set: then it is removed.
     */
    private Response save(String fileName, Supplier<byte[]> content, boolean replace) {
        // The target name is parsed to get the plugin name that conflicts are checked against, so
        // any installed version counts. With alpha-1.0.jar installed, installing alpha-2.0 answers
        // 409.
        Plugin plugin = plugin(pluginsFolder.resolve(fileName));
        List<Plugin> installed = installed(plugin.name());
        if (!replace && !installed.isEmpty()) {
            throw new ClientErrorException(plugin.name() + " is already installed", Response.Status.CONFLICT);
        }
        // The bytes are fetched before anything is removed, so a failed download or a failed read
        // of the upload leaves the installed files as they were. Removing first and writing after
        // also covers a target with the same file name.
        byte[] bytes = content.get();
        remove(installed);
        io(() -> Files.write(plugin.file(), bytes));
        return Response.ok(plugin).build();
    }

    /**
     * The uploaded file of a multipart request whose plugin id is given.
     */
    private Part upload(HttpServletRequest request, String pluginId) {
        if (pluginId == null || pluginId.isEmpty()) {
            throw new BadRequestException("The plugin id is missing");
        }
        try {
            // The first part that carries a file name is taken; form fields without one are
            // skipped.
            return request.getParts().stream().filter(part -> part.getSubmittedFileName() != null).findFirst()
                    .orElseThrow();
        } catch (Exception e) {
            // A missing file part, a body that is not valid multipart, or any failure while
            // reading parts all answer 400.
            throw new BadRequestException("The request holds no file", e);
        }
    }

    private void remove(List<Plugin> plugins) {
        // deleteIfExists means a file that is already gone raises no error.
        plugins.forEach(plugin -> io(() -> Files.deleteIfExists(plugin.file())));
    }

    private List<Plugin> installedOrFail(String name) {
        List<Plugin> installed = installed(name);
        if (installed.isEmpty()) {
            throw new NotFoundException(name + " is not installed");
        }
        return installed;
    }

    /**
     * The installed plugins of that name, or all of them when it is null.
     */
    private List<Plugin> installed(String name) {
        try (Stream<Path> files = io(() -> Files.list(pluginsFolder))) {
            // Files are sorted by path, so callers that take get(0) see a stable order. Files
            // whose names do not parse are skipped, and the try closes the directory stream.
            return files.sorted().map(this::plugin).filter(Objects::nonNull)
                    .filter(plugin -> name == null || name.equals(plugin.name())).toList();
        }
    }

    private Plugin plugin(Path file) {
        Matcher matcher = PLUGIN_FILE.matcher(file.getFileName().toString());
        return matcher.matches() ? new Plugin(file, matcher.group(1), matcher.group(2), matcher.group(3)) : null;
    }

    /**
     * Runtime exceptions, including WebApplicationExceptions with their status, pass through
     * unchanged. Checked exceptions are wrapped in IllegalStateException, which lets lambdas call
     * I/O methods; ErrorMapper answers those with 500.
     */
    private static <T> T io(Callable<T> call) {
        try {
            return call.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
