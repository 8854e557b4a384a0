/*
 * Group id and artifact id of the artifact whose JSON file lists a repository's plugins.
 */
package com.torrotro.plugin.manager.config;

import lombok.Getter;

/**
 * Coordinates of a repository's metadata artifact, read from the configuration file.
 */
@Getter
public class NexusMetadataArtifactImpl implements NexusMetadataArtifact {
    private String artifactId;

    private String groupId;
}
