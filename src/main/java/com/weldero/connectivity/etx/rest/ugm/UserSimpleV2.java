/*
 * Holds a user's id, login, name, email, locale, disabled flag and a list of group references
 * through plain getters and setters, with no derived values.
 */
package com.weldero.connectivity.etx.rest.ugm;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.List;

/**
 * Short user view for lists, filled from UserRecord; groups come from the user's group list.
 */
public class UserSimpleV2 implements Serializable {

    @ApiModelProperty(example = "12345678-1234-5678-1234-567812345678")
    private String id;
    private String login;
    private String name;
    private String email;
    /**
     * locale is a free string; no format is checked.
     */
    private String locale;
    /**
     * disabled is a Boolean wrapper, so null is possible and is distinct from false.
     */
    private Boolean disabled;
    /**
     * setGroups stores the caller's list itself and getGroups hands back that same list, so
     * changes to it show in this view; a null list stays null.
     */
    private List<GroupSimpleV2> groups;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public Boolean getDisabled() {
        return disabled;
    }

    public void setDisabled(Boolean disabled) {
        this.disabled = disabled;
    }

    public List<GroupSimpleV2> getGroups() {
        return groups;
    }

    public void setGroups(List<GroupSimpleV2> groups) {
        this.groups = groups;
    }
}
