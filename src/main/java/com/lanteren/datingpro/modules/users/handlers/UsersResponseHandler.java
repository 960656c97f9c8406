/*
 * Gives the users module one callback type for every shape of reply: one empty onSuccess overload
 * per kind of result, plus onFailure for error texts. A caller overrides only the overloads that
 * its request delivers, and any callback it leaves alone does nothing.
 */
package com.lanteren.datingpro.modules.users.handlers;

import com.lanteren.application.fieldeditor.BaseField;
import com.lanteren.application.fieldeditor.Section;
import com.lanteren.datingpro.modules.users.models.User;

/**
 * All callbacks are no-ops, so subclasses override only the ones they need.
 */
@SuppressWarnings({"UnusedDeclaration"})
public class UsersResponseHandler {
    public void onSuccess() {
    }

    public void onSuccess(User user) {
    }

    public void onSuccess(User user, Section[] sections) {
    }

    public void onSuccess(User[] users) {
    }

    public void onSuccess(User[] users, int total) {
    }

    public void onSuccess(BaseField[] fields) {
    }

    public void onSuccess(boolean available) {
    }

    public void onSuccess(String message) {
    }

    public void onSuccess(String[] messages) {
    }

    public void onSuccess(String code, String[] messages) {
    }

    // Error texts arrive here, and since this default is empty, a subclass that does not override
    // it shows no failure at all.
    public void onFailure(String[] errors) {
    }
}
