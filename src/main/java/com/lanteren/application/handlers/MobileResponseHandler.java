/*
 * Two callbacks that do nothing unless a subclass overrides them; failure takes message texts.
 */
package com.lanteren.application.handlers;

public class MobileResponseHandler {

    public void onSuccess() {}

    public void onFailure(String[] errorMessages) {}
}
