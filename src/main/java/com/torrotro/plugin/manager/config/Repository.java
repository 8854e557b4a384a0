/*
 * Declares getters only, giving one repository's settings as strings plus its metadata artifact
 * and server objects.
 */
package com.torrotro.plugin.manager.config;

public interface Repository {
    String getName();

    /**
     * The enabled state comes back as a String rather than a boolean.
     */
    String getEnabled();

    String getNexusGroupId();

    String getNexusRepositoryId();

    String getRepositoryType();

    String getServerRef();

    String getXlComponent();

    NexusMetadataArtifact getNexusMetadataArtifact();

    Server getServer();
}
