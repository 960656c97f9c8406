/*
 * Mutable model of one service owned by the user, filled from a reply map by load; the setters
 * return this so calls can be chained. load is more lenient than ServiceFabric: every key is
 * optional, and an absent key leaves its field unchanged. A date that cannot be parsed is reported
 * and skipped, and only a non-numeric id makes load throw.
 */
package com.lanteren.datingpro.modules.services.models;

import com.lanteren.application.Base;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class UserService {

    private int id;
    private Date created;
    private Date modified;
    private Date expired;
    private String gid;
    private String name;
    private String description;
    private boolean active;

    /**
     * Each instance has its own formatter, expecting 24-hour year-month-day hour:minute:second
     * timestamps.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public int getId() {
        return id;
    }

    public UserService setId(int id) {
        this.id = id;

        return this;
    }

    public Date getDateCreated() {
        return created;
    }

    public UserService setDateCreated(Date created) {
        this.created = created;

        return this;
    }

    public Date getDateModified() {
        return modified;
    }

    public UserService setDateModified(Date modified) {
        this.modified = modified;

        return this;
    }

    public Date getDateExpired() {
        return expired;
    }

    public UserService setDateExpired(Date expired) {
        this.expired = expired;

        return this;
    }

    public String getGid() {
        return gid;
    }

    public UserService setGid(String gid) {
        this.gid = gid;

        return this;
    }

    public String getName() {
        return name;
    }

    public UserService setName(String name) {
        this.name = name;

        return this;
    }

    public String getDescription() {
        return description;
    }

    public UserService setDescription(String description) {
        this.description = description;

        return this;
    }

    public boolean isActive() {
        return active;
    }

    public UserService setActive(boolean active) {
        this.active = active;

        return this;
    }

    public UserService load(Map<String, Object> service_data) throws Exception {

        if (service_data.containsKey("id")) {
            // Parsing through Double accepts both "12" and 12.0, and the int cast truncates, so
            // "12.9" gives 12. A non-numeric id throws out of load, and getMyServices then skips
            // that row.
            setId((int) Double.parseDouble(String.valueOf(service_data.get("id"))));
        }

        if (service_data.containsKey("date_created")) {
            try {
                setDateCreated(dateFormat.parse(String.valueOf(service_data.get("date_created"))));
            } catch (Exception ex) {
                Base.reportCrash(ex);
            }
        }

        if (service_data.containsKey("date_modified")) {
            try {
                setDateModified(dateFormat.parse(String.valueOf(service_data.get("date_modified"))));
            } catch (Exception ex) {
                Base.reportCrash(ex);
            }
        }

        if (service_data.containsKey("date_expires")) {
            try {
                setDateExpired(dateFormat.parse(String.valueOf(service_data.get("date_expires"))));
            } catch (Exception ex) {
                Base.reportCrash(ex);
            }
        }


        // The gid is read from "service_gid", not from "gid".
        if (service_data.containsKey("service_gid")) {
            setGid(String.valueOf(service_data.get("service_gid")));
        }

        if (service_data.containsKey("name")) {
            setName(String.valueOf(service_data.get("name")));
        }

        if (service_data.containsKey("description")) {
            setDescription(String.valueOf(service_data.get("description")));
        }

        if (service_data.containsKey("is_active")) {
            // parseBoolean is true only for "true" in any letter case; a value of 1, "1" or 1.0
            // leaves the service inactive.
            setActive(Boolean.parseBoolean(String.valueOf(service_data.get("is_active"))));
        }

        return this;
    }
}
