package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Body of a password restore: the login, the new password and the code the server sent.
 */
public class RestorePasswordInfo {

    @JsonProperty("login")
    private String login;

    @JsonProperty("password")
    private String password;

    @JsonProperty("code")
    private String code;

    public RestorePasswordInfo(String login, String password, String code) {
        this.login = login;
        this.password = password;
        this.code = code;
    }
}
