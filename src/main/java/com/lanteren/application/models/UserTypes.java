package com.lanteren.application.models;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observable;

/**
 * The site's user types, name by key in the site's order; observers hear of changes.
 */
public class UserTypes extends Observable {

    private static UserTypes instance = null;

    private Map<String, String> types = new LinkedHashMap<>();

    public static synchronized UserTypes getInstance() {
        if (instance == null) {
            instance = new UserTypes();
        }
        return instance;
    }

    public Map<String, String> get() {
        return types;
    }

    public void set(Map<String, String> types) {
        this.types = types;
        setChanged();
        notifyObservers();
    }
}
