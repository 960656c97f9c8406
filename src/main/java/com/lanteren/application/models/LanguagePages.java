package com.lanteren.application.models;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

/**
 * The site's texts of the current language by key; observers hear when they are reloaded.
 */
public class LanguagePages extends Observable {

    private static LanguagePages instance = null;

    private Map<String, String> pages = new HashMap<>();

    public static synchronized LanguagePages getInstance() {
        if (instance == null) {
            instance = new LanguagePages();
        }
        return instance;
    }

    /**
     * The fallback stands in for a key the site has no text for.
     */
    public String get(String key, String fallback) {
        String text = pages.get(key);
        return text == null || text.isEmpty() ? fallback : text;
    }

    public void set(Map<String, String> pages) {
        this.pages = pages;
        setChanged();
        notifyObservers();
    }
}
