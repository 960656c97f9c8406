package com.lanteren.application.models;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observable;

/**
 * The site's languages by id, each a map with id, code and name; observers hear of changes.
 */
public class Languages extends Observable {

    private static Languages instance = null;

    private Map<String, Map<String, String>> languages = new LinkedHashMap<>();

    public static synchronized Languages getInstance() {
        if (instance == null) {
            instance = new Languages();
        }
        return instance;
    }

    public Map<String, Map<String, String>> get() {
        return languages;
    }

    public void set(Map<String, Map<String, String>> languages) {
        this.languages = languages;
        setChanged();
        notifyObservers();
    }
}
