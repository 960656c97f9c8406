package com.lanteren.application.fieldeditor;

import com.lanteren.application.util.Utils;

import java.util.Map;

/**
 * Builds fields from the site's field maps ("field", "value").
 */
public class FieldFabric {

    public static BaseField loadField(Map<String, Object> data) {
        return new BaseField(Utils.toString(data.get("field")), Utils.toString(data.get("value")));
    }
}
