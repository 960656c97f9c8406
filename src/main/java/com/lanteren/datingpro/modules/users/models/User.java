/*
 * Holds one member's profile as plain fields that load fills from a map keyed by the site's names,
 * converting each value through Utils. The setters let a form change the search and location
 * fields before they are sent back. The icon fields and needSaveUserLogo carry upload state that
 * load never writes, so reloading a user keeps them.
 */
package com.lanteren.datingpro.modules.users.models;

import com.lanteren.application.util.Utils;
import com.lanteren.datingpro.modules.users.FileUpload;

import java.util.Map;

/**
 * A member of the site, loaded from the site's user map.
 */
public class User {

    private int id = 0;
    private String nickname = "";
    private String firstName;
    private String surname;
    private int age = 0;
    private int ageMin = 0;
    private int ageMax = 0;
    private String countryCode = "";
    private int regionId = 0;
    private int cityId = 0;
    private UserType lookingFor = null;
    private boolean activity = false;
    /**
     * Protected so that AuthUser.writeOff can lower the balance directly.
     */
    protected double account = 0;
    private boolean iconDelete = false;
    /**
     * Created with the object and, with no setter in this class, getIcon always returns this same
     * instance.
     */
    private FileUpload icon = new FileUpload();

    /**
     * Set when a new icon is to be uploaded with the next save.
     */
    public boolean needSaveUserLogo = false;

    /**
     * Overwrites every profile field from the map, for example key "fname" into firstName and
     * "id_country" into countryCode, and returns this so a new User can be built and loaded in one
     * expression.
     */
    public User load(Map<String, Object> data) {
        id = Utils.toInt(data.get("id"));
        nickname = Utils.toString(data.get("nickname"));
        firstName = Utils.toString(data.get("fname"));
        surname = Utils.toString(data.get("sname"));
        age = Utils.toInt(data.get("age"));
        ageMin = Utils.toInt(data.get("age_min"));
        ageMax = Utils.toInt(data.get("age_max"));
        countryCode = Utils.toString(data.get("id_country"));
        regionId = Utils.toInt(data.get("id_region"));
        cityId = Utils.toInt(data.get("id_city"));
        String lookingType = Utils.toString(data.get("looking_user_type"));
        // An empty type key leaves lookingFor null rather than a UserType with an empty code, so
        // readers of getLookingFor must handle null.
        lookingFor = lookingType.isEmpty() ? null : new UserType(lookingType);
        // Only the number 1 counts as active, so 0 or 2 both give false.
        activity = Utils.toInt(data.get("activity")) == 1;
        // This is the balance that AuthUser.writeOff later reduces.
        account = Utils.toDouble(data.get("account"));
        return this;
    }

    public int getId() {
        return id;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getSurname() {
        return surname;
    }

    public int getAge() {
        return age;
    }

    public int getAgeMin() {
        return ageMin;
    }

    public void setAgeMin(int ageMin) {
        this.ageMin = ageMin;
    }

    public int getAgeMax() {
        return ageMax;
    }

    public void setAgeMax(int ageMax) {
        this.ageMax = ageMax;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public int getRegionId() {
        return regionId;
    }

    public void setRegionId(int regionId) {
        this.regionId = regionId;
    }

    public int getCityId() {
        return cityId;
    }

    public void setCityId(int cityId) {
        this.cityId = cityId;
    }

    public UserType getLookingFor() {
        return lookingFor;
    }

    public void setLookingFor(UserType lookingFor) {
        this.lookingFor = lookingFor;
    }

    /**
     * Whether the account is active
     */
    public boolean getActivity() {
        return activity;
    }

    public double getAccount() {
        return account;
    }

    public boolean getIconDelete() {
        return iconDelete;
    }

    public void setIconDelete(boolean iconDelete) {
        this.iconDelete = iconDelete;
    }

    public FileUpload getIcon() {
        return icon;
    }
}
