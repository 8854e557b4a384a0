package com.torrotro.plugin.manager.config;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Credentials read from the configuration file. The password is read but never written out.
 */
public class CredentialsImpl implements Credentials {
    private String username;

    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String password;

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public String getPassword() {
        return password;
    }
}
