/*
 * Read-only contract for a username and password pair, returned by both Proxy and Server.
 */
package com.torrotro.plugin.manager.config;

public interface Credentials {
    String getUsername();

    String getPassword();
}
