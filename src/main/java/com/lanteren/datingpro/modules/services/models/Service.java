/*
 * Plain data holder: each setter stores its value unchanged and returns the same instance, and no
 * method checks or derives anything.
 */
package com.lanteren.datingpro.modules.services.models;

import java.util.Date;

/**
 * A service that the site sells. Setters return this, so calls can be chained.
 */
public class Service {

    private int id;
    private String gid;
    private String name;
    private String description;
    /**
     * Stored exactly as given, with no rounding or range check.
     */
    private double price;
    private boolean enabled;
    private String alert;
    /**
     * False until setPurchased(true) is called, as with the other boolean field.
     */
    private boolean purchased;
    /**
     * Defaults to SERVICE, so an object built without setType counts as a service, not a tariff.
     */
    private Type type = Type.SERVICE;
    /**
     * The setter keeps the caller's Date object itself, not a copy, so later changes to that
     * object show here.
     */
    private Date dateCreated;
    private Template template;

    public int getId() {
        return id;
    }

    public Service setId(int id) {
        this.id = id;

        return this;
    }

    public String getGid() {
        return gid;
    }

    public Service setGid(String gid) {
        this.gid = gid;

        return this;
    }

    public String getName() {
        return name;
    }

    public Service setName(String name) {
        this.name = name;

        return this;
    }

    public Service setDescription(String description) {
        this.description = description;

        return this;
    }

    public double getPrice() {
        return price;
    }

    public Service setPrice(double price) {
        this.price = price;

        return this;
    }

    public Service setEnabled(boolean enabled) {
        this.enabled = enabled;

        return this;
    }

    public Service setAlert(String alert) {
        this.alert = alert;

        return this;
    }

    public boolean isPurchased() {
        return purchased;
    }

    public Service setPurchased(boolean purchased) {
        this.purchased = purchased;

        return this;
    }

    public Type getType() {
        return type;
    }

    public Service setType(Type type) {
        this.type = type;

        return this;
    }

    public Service setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;

        return this;
    }

    public Template getTemplate() {
        return template;
    }

    public Service setTemplate(Template template) {
        this.template = template;

        return this;
    }

    public enum Type {SERVICE, TARIFF}
}
