package com.lanteren.datingpro.modules.users.models;

/**
 * The signed-in user; id 0 while nobody is signed in.
 */
public class AuthUser extends User {

    private static AuthUser instance = null;

    public static synchronized AuthUser getInstance() {
        if (instance == null) {
            instance = new AuthUser();
        }
        return instance;
    }

    /**
     * Takes a paid price off the account balance.
     */
    public void writeOff(double price) {
        account -= price;
    }

    /**
     * Forgets the signed-in user.
     */
    public void clear() {
        instance = null;
    }
}
