/*
 * Shows long toasts on the application Context, so a notice can appear with no screen at hand; one
 * shared instance serves every caller.
 */
package com.lanteren.application.models;

import android.widget.Toast;

import com.lanteren.application.Base;

/**
 * Short notices that need no screen of their own.
 */
public class Notifications {

    private static Notifications instance = null;

    public static synchronized Notifications getInstance() {
        if (instance == null) {
            instance = new Notifications();
        }
        return instance;
    }

    public void toast(String message) {
        Toast.makeText(Base.getInstance(), message, Toast.LENGTH_LONG).show();
    }
}
