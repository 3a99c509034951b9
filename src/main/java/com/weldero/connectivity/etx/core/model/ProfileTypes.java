package com.weldero.connectivity.etx.core.model;

/**
 * Kinds of profiles as used in the "profileType" query filter, with their display names.
 */
public enum ProfileTypes {
    UserProfile("UserProfile", "User Profile"),
    GroupProfile("GroupProfile", "Group Profile"),
    Template("Template", "Template"),
    Link("Link", "Link");

    private final String value;
    private final String displayValue;

    ProfileTypes(String value, String displayValue) {
        this.value = value;
        this.displayValue = displayValue;
    }

    public String getValue() {
        return value;
    }

    public String getDisplayValue() {
        return displayValue;
    }
}
