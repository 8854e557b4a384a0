/*
 * One configured repository: its name, its repository id on the server and the artifact that lists
 * its plugins.
 */
package com.torrotro.plugin.manager.config;

import lombok.Getter;

/**
 * A plugin repository, read from the configuration file. Its server is the one whose name is its
 * serverRef; PluginManagerPropertiesImpl joins the two when it loads the file.
 */
@Getter
public class RepositoryImpl implements Repository {
    private String name;

    /**
     * Kept as text; PluginResourceImpl counts only the exact value true as enabled.
     */
    private String enabled;

    private String nexusGroupId;

    private String nexusRepositoryId;

    private String repositoryType;

    private String serverRef;

    private String xlComponent;

    private NexusMetadataArtifactImpl nexusMetadataArtifact;

    /**
     * Set by load and null when no server has the serverRef name. Its getter puts the server, url
     * included, into the repository listing.
     */
    ServerImpl server;
}
