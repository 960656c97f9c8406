/*
 * Both callbacks are empty until a subclass overrides them; failure receives message texts.
 */
package com.lanteren.datingpro.modules.users_connections.handlers;

public class UsersConnectionsResponseHandler {

    public void onSuccess() {
    }

    public void onFailure(String[] messages) {
    }
}
