/*
 * Holds eight theme color values as plain strings, each with a matching getter and setter. Nothing
 * parses or validates them, so any string passed in, including null, is kept as given.
 */
package com.weldero.connectivity.etx.rest.site;

import java.io.Serializable;

/**
 * Theme colors of the site appearance, copied to and from CoreSettings by property name.
 */
public class AppearanceV2 implements Serializable {

    /**
     * Every color may be null, since all fields are String with no default value.
     */
    private String primaryColor;
    private String selectedItemColor;
    private String selectedItemMarkerColor;
    private String hoverMarkerColor;
    private String textColor;
    /**
     * buttonPrimaryColor, buttonHoverColor and buttonTextColor are three independent values;
     * setting one does not fill the others.
     */
    private String buttonPrimaryColor;
    private String buttonHoverColor;
    private String buttonTextColor;

    /**
     * The property names come from these accessor names, so the by-name copy to and from
     * CoreSettings only carries a color whose getter and setter names match there; renaming one
     * breaks that match for that value.
     */
    public String getPrimaryColor() {
        return primaryColor;
    }

    public void setPrimaryColor(String primaryColor) {
        this.primaryColor = primaryColor;
    }

    public String getSelectedItemColor() {
        return selectedItemColor;
    }

    public void setSelectedItemColor(String selectedItemColor) {
        this.selectedItemColor = selectedItemColor;
    }

    public String getSelectedItemMarkerColor() {
        return selectedItemMarkerColor;
    }

    public void setSelectedItemMarkerColor(String selectedItemMarkerColor) {
        this.selectedItemMarkerColor = selectedItemMarkerColor;
    }

    public String getHoverMarkerColor() {
        return hoverMarkerColor;
    }

    public void setHoverMarkerColor(String hoverMarkerColor) {
        this.hoverMarkerColor = hoverMarkerColor;
    }

    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public String getButtonPrimaryColor() {
        return buttonPrimaryColor;
    }

    public void setButtonPrimaryColor(String buttonPrimaryColor) {
        this.buttonPrimaryColor = buttonPrimaryColor;
    }

    public String getButtonHoverColor() {
        return buttonHoverColor;
    }

    public void setButtonHoverColor(String buttonHoverColor) {
        this.buttonHoverColor = buttonHoverColor;
    }

    public String getButtonTextColor() {
        return buttonTextColor;
    }

    public void setButtonTextColor(String buttonTextColor) {
        this.buttonTextColor = buttonTextColor;
    }
}
