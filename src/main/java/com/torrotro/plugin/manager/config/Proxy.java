/*
 * Read-only proxy settings; the port is a boxed Integer, so it can be null.
 */
package com.torrotro.plugin.manager.config;

public interface Proxy {
    String getHost();

    Integer getPort();

    Credentials getCredentials();
}
