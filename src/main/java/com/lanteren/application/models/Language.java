/*
 * Holds the current language as one shared map, which Base.load replaces.
 */
package com.lanteren.application.models;

import java.util.HashMap;
import java.util.Map;

/**
 * The current language: id (as text), code and name.
 */
public class Language {

    private static Language instance = null;

    /**
     * Empty until the first load, so get().get("id") gives null and load sends no lang_id.
     */
    private Map<String, String> language = new HashMap<>();

    public static synchronized Language getInstance() {
        if (instance == null) {
            instance = new Language();
        }
        return instance;
    }

    public Map<String, String> get() {
        return language;
    }

    public void set(Map<String, String> language) {
        this.language = language;
    }
}
