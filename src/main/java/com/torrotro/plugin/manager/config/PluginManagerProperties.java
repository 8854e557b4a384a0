/*
 * Root read-only settings; wildcard lists let implementations return lists of their own subtypes.
 */
package com.torrotro.plugin.manager.config;

import java.util.List;

public interface PluginManagerProperties {
    List<? extends Repository> getRepositories();

    List<? extends Server> getServers();
}
