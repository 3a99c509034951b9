/*
 * Serializable bean holding large, medium and small icon URLs. Jackson reads and writes the large
 * and small ones, while the medium URL is reachable only from Java code.
 */
package com.weldero.connectivity.etx.rest.xappprofile;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class XAppProfileIconsV2 implements Serializable {

    private String iconUrlLarge;

    /**
     * Jackson merges annotations across a field and its accessors, so this ignore marker hides the
     * getter and setter from JSON as well.
     */
    @JsonIgnore
    private String iconUrlMedium;

    private String iconUrlSmall;

    public String getIconUrlLarge() {
        return iconUrlLarge;
    }

    public void setIconUrlLarge(String iconUrlLarge) {
        this.iconUrlLarge = iconUrlLarge;
    }

    public String getIconUrlMedium() {
        return iconUrlMedium;
    }

    public void setIconUrlMedium(String iconUrlMedium) {
        this.iconUrlMedium = iconUrlMedium;
    }

    public String getIconUrlSmall() {
        return iconUrlSmall;
    }

    public void setIconUrlSmall(String iconUrlSmall) {
        this.iconUrlSmall = iconUrlSmall;
    }
}
