/*
 * Holds the listing fields of a user plus two independent flags, disabled and deleted, which
 * isActive combines. Equality and hashing follow the inherited id the same way SimpleNode does, so
 * a user without an id equals only itself.
 */
package com.weldero.connectivity.etx.core.model;

/**
 * A user as most lists need it: id, full name (the entity name), login, email and locale.
 */
public class SimpleUser extends NamedEntity {

    private static final long serialVersionUID = 1L;

    private String login;
    private String email;
    private String locale;
    private boolean disabled;
    private boolean deleted;

    /** Neither disabled nor deleted. */
    public boolean isActive() {
        // Either flag alone makes the user inactive: disabled false with deleted true gives false.
        return !disabled && !deleted;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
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

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The exact type is not required, so any SimpleUser subclass with the same non-null id is
        // equal.
        return o instanceof SimpleUser && getId() != null && getId().equals(((SimpleUser) o).getId());
    }

    @Override
    public int hashCode() {
        return getId() == null ? 0 : getId().hashCode();
    }
}
