package com.lanteren.datingpro.modules.users.models;

/**
 * A user type of the site, by its key.
 */
public class UserType {

    private String code;

    public UserType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
