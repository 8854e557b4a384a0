/*
 * Username and password for Basic authentication to a server or to its proxy.
 */
package com.torrotro.plugin.manager.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Getter;

/**
 * Credentials read from the configuration file. The password is read but never written out.
 */
@Getter
public class CredentialsImpl implements Credentials {
    private String username;

    /**
     * The password is filled from YAML but left out of JSON answers such as the repository
     * listing.
     */
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String password;
}
