/*
 * One template parameter: gid, name, an optional value and a type. The setters return this so the
 * calls can be chained.
 */
package com.lanteren.datingpro.modules.services.models;

public class TemplateParameter {

    private String gid = "";
    private String name = "";
    /**
     * Stays null unless set; ServiceFabric sets it only for admin parameters.
     */
    private Object value = null;
    /**
     * Defaults to Integer, so a parameter is String only after an explicit setType(Type.String).
     */
    private Type type = Type.Integer;

    public String getGid() {
        return gid;
    }

    public TemplateParameter setGid(String gid) {
        this.gid = gid;

        return this;
    }

    public String getName() {
        return name;
    }

    public TemplateParameter setName(String name) {
        this.name = name;

        return this;
    }

    public Object getValue() {
        return value;
    }

    public TemplateParameter setValue(Object value) {
        this.value = value;

        return this;
    }

    public Type getType() {
        return type;
    }

    public TemplateParameter setType(Type type) {
        this.type = type;

        return this;
    }

    public enum Type {Integer, String}
}
