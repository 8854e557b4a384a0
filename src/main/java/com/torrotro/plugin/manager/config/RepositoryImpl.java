package com.torrotro.plugin.manager.config;

/**
 * A plugin repository, read from the configuration file. Its server is the one whose name is its
 * serverRef; PluginManagerPropertiesImpl joins the two when it loads the file.
 */
public class RepositoryImpl implements Repository {
    private String name;

    private String enabled;

    private String nexusGroupId;

    private String nexusRepositoryId;

    private String repositoryType;

    private String serverRef;

    private String xlComponent;

    private NexusMetadataArtifactImpl nexusMetadataArtifact;

    ServerImpl server;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getEnabled() {
        return enabled;
    }

    @Override
    public String getNexusGroupId() {
        return nexusGroupId;
    }

    @Override
    public String getNexusRepositoryId() {
        return nexusRepositoryId;
    }

    @Override
    public String getRepositoryType() {
        return repositoryType;
    }

    @Override
    public String getServerRef() {
        return serverRef;
    }

    @Override
    public String getXlComponent() {
        return xlComponent;
    }

    @Override
    public NexusMetadataArtifactImpl getNexusMetadataArtifact() {
        return nexusMetadataArtifact;
    }

    @Override
    public ServerImpl getServer() {
        return server;
    }
}
