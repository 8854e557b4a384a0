/*
 * Top-level configuration that holds the repository and server lists. load is the entry point that
 * reads the YAML and links each repository to its server.
 */
package com.torrotro.plugin.manager.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import lombok.Getter;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * The configuration, read from a YAML file whose keys are named as the getters.
 */
@Getter
public class PluginManagerPropertiesImpl implements PluginManagerProperties {
    /**
     * Defaults to an empty list, so a file without this key yields no repositories and load has
     * nothing to link.
     */
    private List<RepositoryImpl> repositories = List.of();

    private List<ServerImpl> servers = List.of();

    /**
     * Reads the file and gives each repository the server that its serverRef names.
     */
    public static PluginManagerPropertiesImpl load(File file) throws IOException {
        PluginManagerPropertiesImpl properties = new ObjectMapper(new YAMLFactory())
                .readValue(file, PluginManagerPropertiesImpl.class);
        for (RepositoryImpl repository : properties.repositories) {
            // The first server whose name equals serverRef wins, and server stays null when no
            // server has that name. Example: serverRef proxied picks the server named proxied.
            repository.server = properties.servers.stream()
                    .filter(server -> server.getName().equals(repository.getServerRef()))
                    .findFirst().orElse(null);
        }
        return properties;
    }
}
