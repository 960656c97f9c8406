/*
 * Callback base whose overloads all do nothing, so a caller overrides only the ones its request
 * can trigger; ServicesApiClient picks the overload by result type.
 */
package com.lanteren.datingpro.modules.services.handlers;

import com.lanteren.datingpro.modules.services.models.Service;
import com.lanteren.datingpro.modules.services.models.UserService;

@SuppressWarnings({"UnusedDeclaration"})
public class ServicesResponseHandler {
    public void onSuccess() {
    }

    public void onSuccess(int usersCount) {
    }

    public void onFailure(String[] errors) {
    }

    public void onSuccess(Service service) {
    }

    public void onSuccess(Service[] services) {
    }

    public void onSuccess(UserService[] services) {
    }

    public void onSuccess(String[] messages) {
    }
}
