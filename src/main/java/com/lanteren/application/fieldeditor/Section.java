/*
 * Fills a section from a site map: load reads its gid and builds one field per value of its fields
 * map through FieldFabric, then returns itself so calls can be chained.
 */
package com.lanteren.application.fieldeditor;

import com.lanteren.application.util.Utils;

import java.util.ArrayList;
import java.util.Map;

/**
 * A profile section: its gid and its fields.
 */
public class Section {

    private String gid = "";

    /**
     * Empty rather than null before load, so callers can loop over getFields at once.
     */
    private BaseField[] fields = new BaseField[0];

    public Section load(Map<String, Object> data) {
        gid = Utils.toString(data.get("gid"));
        ArrayList<BaseField> list = new ArrayList<>();
        // A missing or non-map fields entry leaves the section with no fields; the keys are
        // ignored, and only the order of the values counts.
        if (data.get("fields") instanceof Map) {
            for (Object field : ((Map<String, Object>) data.get("fields")).values()) {
                list.add(FieldFabric.loadField((Map<String, Object>) field));
            }
        }
        fields = list.toArray(new BaseField[list.size()]);
        return this;
    }

    public String getGid() {
        return gid;
    }

    public BaseField[] getFields() {
        return fields;
    }
}
