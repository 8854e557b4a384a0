/*
 * One repository server: a base URL plus optional credentials and an optional proxy, matched to
 * repositories by name.
 */
package com.torrotro.plugin.manager.config;

import lombok.Getter;

/**
 * A repository server, read from the configuration file.
 */
@Getter
public class ServerImpl implements Server {
    private String name;

    private String serverType;

    private String url;

    private CredentialsImpl credentials;

    private ProxyImpl proxy;
}
