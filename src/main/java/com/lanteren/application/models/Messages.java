package com.lanteren.application.models;

import java.util.ArrayList;

/**
 * Texts queued for the next screen that shows itself.
 */
public class Messages {

    private static Messages instance = null;

    private ArrayList<String> messages = new ArrayList<>();

    public static synchronized Messages getInstance() {
        if (instance == null) {
            instance = new Messages();
        }
        return instance;
    }

    public void add(String message) {
        messages.add(message);
    }

    /**
     * Hands out the queued texts and empties the queue.
     */
    public String[] take() {
        String[] result = messages.toArray(new String[messages.size()]);
        messages.clear();
        return result;
    }
}
