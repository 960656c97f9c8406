/*
 * Carries the social account data that UsersConnectionsApiClient.register reads into its request.
 * It is a plain holder with no checks, so any field stays null until it is set.
 */
package com.lanteren.datingpro.modules.users_connections.models;

import java.util.Date;

/**
 * A social account that signs a user up: the service's gid, its token and the user's id there.
 */
public class Service {

    private String gid;
    private String token;
    private String tokenSecret;
    /**
     * register calls getTime on this value, so it must be set before a sign-up is sent.
     */
    private Date dateExpired;
    private String userId;

    public String getGID() {
        return gid;
    }

    public void setGID(String gid) {
        this.gid = gid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getTokenSecret() {
        return tokenSecret;
    }

    public void setTokenSecret(String tokenSecret) {
        this.tokenSecret = tokenSecret;
    }

    public Date getDateExpired() {
        return dateExpired;
    }

    public void setDateExpired(Date dateExpired) {
        this.dateExpired = dateExpired;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
