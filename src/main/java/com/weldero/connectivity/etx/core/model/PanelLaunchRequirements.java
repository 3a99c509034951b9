/*
 * Adds a panel token and a dev-mode value to the launch data inherited from
 * LaunchRequirementsPackage; both are plain strings that stay null until set.
 */
package com.weldero.connectivity.etx.core.model;

/**
 * Launch requirements of the performance panel web page of a session.
 */
public class PanelLaunchRequirements extends LaunchRequirementsPackage {

    private static final long serialVersionUID = 1L;

    private String panelToken;
    /**
     * Kept as a String, and this class does not parse it into a boolean.
     */
    private String devMode;

    public String getPanelToken() {
        return panelToken;
    }

    public void setPanelToken(String panelToken) {
        this.panelToken = panelToken;
    }

    public String getDevMode() {
        return devMode;
    }

    public void setDevMode(String devMode) {
        this.devMode = devMode;
    }
}
