package com.lanteren.api.models;

/**
 * One text from the "errors" or "messages" list of a site reply.
 */
public class ApiMessage {

    private String text;

    public ApiMessage(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
