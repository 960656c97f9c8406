/*
 * Keeps the site's properties and the signed-in user's data, both replaced by Base.load, plus an
 * account id and phone number held between screens for confirmation. One shared instance serves
 * every reader.
 */
package com.lanteren.application.models;

import com.lanteren.application.util.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * The site's settings, the signed-in user's data and the account awaiting phone confirmation.
 */
public class Settings {

    private static Settings instance = null;

    private Map<String, Object> properties = new HashMap<>();

    private Map<String, Object> userData = new HashMap<>();

    private int confirmUserId = 0;

    private String confirmUserPhone = "";

    public static synchronized Settings getInstance() {
        if (instance == null) {
            instance = new Settings();
        }
        return instance;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }

    public int getAgeMin() {
        return getAge("min");
    }

    public int getAgeMax() {
        return getAge("max");
    }

    private int getAge(String bound) {
        Object age = properties.get("age");
        // For properties {"age": {"min": 18.0, "max": 80.0}}, as Gson parses numbers, getAgeMin
        // gives 18 and getAgeMax gives 80; a missing age map or bound gives 0.
        return age instanceof Map ? Utils.toInt(((Map<String, Object>) age).get(bound)) : 0;
    }

    public Map<String, Object> getUserData() {
        return userData;
    }

    public void setUserData(Map<String, Object> userData) {
        this.userData = userData;
    }

    public void clearUserData() {
        // A new map rather than clear(), so maps that getUserData handed out earlier keep their
        // contents.
        userData = new HashMap<>();
    }

    public int getConfirmUserId() {
        return confirmUserId;
    }

    public void setConfirmUserId(int confirmUserId) {
        this.confirmUserId = confirmUserId;
    }

    public String getConfirmUserPhone() {
        return confirmUserPhone;
    }

    public void setConfirmUserPhone(String confirmUserPhone) {
        this.confirmUserPhone = confirmUserPhone;
    }
}
