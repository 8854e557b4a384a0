package com.torrotro.plugin.manager.config;

/**
 * A server's proxy, read from the configuration file.
 */
public class ProxyImpl implements Proxy {
    private String host;

    private Integer port;

    private CredentialsImpl credentials;

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public Integer getPort() {
        return port;
    }

    @Override
    public CredentialsImpl getCredentials() {
        return credentials;
    }
}
