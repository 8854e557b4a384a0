/*
 * Host, optional port and optional credentials of the HTTP proxy used for one server.
 */
package com.torrotro.plugin.manager.config;

import lombok.Getter;

/**
 * A server's proxy, read from the configuration file.
 */
@Getter
public class ProxyImpl implements Proxy {
    private String host;

    /**
     * When this is null, NexusClient uses port 80.
     */
    private Integer port;

    private CredentialsImpl credentials;
}
