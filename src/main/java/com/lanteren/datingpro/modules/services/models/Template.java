/*
 * Mutable holder for one service template: id, gid, name, an activation-alert flag, a creation
 * date and three groups of TemplateParameter. Every setter returns this so that ServiceFabric can
 * chain the calls.
 */
package com.lanteren.datingpro.modules.services.models;

import java.util.Date;

public class Template {

    private int id;
    private String gid;
    private String name;

    /**
     * Each group starts as an empty array, so code can iterate a group that was never set without
     * checking for null.
     */
    private TemplateParameter[] adminData = new TemplateParameter[0];
    private TemplateParameter[] userData = new TemplateParameter[0];
    private TemplateParameter[] membershipData = new TemplateParameter[0];

    /**
     * ServiceFabric sets this flag true only when the template's "alert_activate" parses to 1.
     */
    private boolean activateAlert = false;

    private Date dateCreated;

    private String priceType = null;

    public int getId() {
        return id;
    }

    public Template setId(int id) {
        this.id = id;

        return this;
    }

    public String getGid() {
        return gid;
    }

    public Template setGid(String gid) {
        this.gid = gid;

        return this;
    }

    public String getName() {
        return name;
    }

    public Template setName(String name) {
        this.name = name;

        return this;
    }

    public TemplateParameter[] getAdminData() {
        return adminData;
    }

    public Template setAdminData(TemplateParameter[] adminData) {
        this.adminData = adminData;

        return this;
    }

    public TemplateParameter[] getUserData() {
        return userData;
    }

    public Template setUserData(TemplateParameter[] userData) {
        this.userData = userData;

        return this;
    }

    public TemplateParameter[] getMembershipData() {
        return membershipData;
    }

    public Template setMembershipData(TemplateParameter[] membershipData) {
        this.membershipData = membershipData;

        return this;
    }

    public boolean isActivateAlert() {
        return activateAlert;
    }

    public Template setActivateAlert(boolean activateAlert) {
        this.activateAlert = activateAlert;

        return this;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public Template setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;

        return this;
    }
}
