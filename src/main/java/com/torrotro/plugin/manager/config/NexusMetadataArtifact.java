/*
 * Read-only contract naming an artifact by its group ID and artifact ID.
 */
package com.torrotro.plugin.manager.config;

public interface NexusMetadataArtifact {
    String getArtifactId();

    String getGroupId();
}
