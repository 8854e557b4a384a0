package com.torrotro.plugin.manager.config;

/**
 * Coordinates of a repository's metadata artifact, read from the configuration file.
 */
public class NexusMetadataArtifactImpl implements NexusMetadataArtifact {
    private String artifactId;

    private String groupId;

    @Override
    public String getArtifactId() {
        return artifactId;
    }

    @Override
    public String getGroupId() {
        return groupId;
    }
}
