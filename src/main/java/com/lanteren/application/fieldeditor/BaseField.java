package com.lanteren.application.fieldeditor;

/**
 * One profile field: its name on the site and the value sent back when it is saved.
 */
public class BaseField {

    private String field;

    private String value;

    public BaseField(String field, String value) {
        this.field = field;
        this.value = value;
    }

    public String getField() {
        return field;
    }

    public String getCodeValue() {
        return value;
    }
}
