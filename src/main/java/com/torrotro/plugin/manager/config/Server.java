/*
 * Read-only server settings: name, type string and URL, plus nested credentials and proxy
 * contracts.
 */
package com.torrotro.plugin.manager.config;

public interface Server {
    String getName();

    String getServerType();

    String getUrl();

    Credentials getCredentials();

    Proxy getProxy();

}
