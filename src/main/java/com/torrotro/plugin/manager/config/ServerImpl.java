package com.torrotro.plugin.manager.config;

/**
 * A repository server, read from the configuration file.
 */
public class ServerImpl implements Server {
    private String name;

    private String serverType;

    private String url;

    private CredentialsImpl credentials;

    private ProxyImpl proxy;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getServerType() {
        return serverType;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public CredentialsImpl getCredentials() {
        return credentials;
    }

    @Override
    public ProxyImpl getProxy() {
        return proxy;
    }
}
