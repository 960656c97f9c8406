package com.lanteren.application.util;

/**
 * Conversions of the values that parsed site replies hold.
 */
public class Utils {

    /**
     * null gives "".
     */
    public static String toString(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Numbers and number texts ("5", "5.0"); anything else gives 0.
     */
    public static double toDouble(Object value) {
        try {
            return Double.parseDouble(toString(value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static int toInt(Object value) {
        return (int) toDouble(value);
    }
}
