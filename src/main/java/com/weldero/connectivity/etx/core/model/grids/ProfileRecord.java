package com.weldero.connectivity.etx.core.model.grids;

import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.NamedEntity;

/**
 * A row of the profiles grid. Type 1 is a template.
 */
public class ProfileRecord extends NamedEntity {

    private static final long serialVersionUID = 1L;

    private int type;
    private ETXID templateId;
    private ETXID userId;
    private ETXID groupId;
    /**
     * 0 for a single window of a set size, whose screen is then worked out from its attributes.
     */
    private int windowMode;
    private String screen;
    private boolean favorite;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public ETXID getTemplateId() {
        return templateId;
    }

    public void setTemplateId(ETXID templateId) {
        this.templateId = templateId;
    }

    /**
     * Owner of a personal profile.
     */
    public ETXID getUserId() {
        return userId;
    }

    public void setUserId(ETXID userId) {
        this.userId = userId;
    }

    /**
     * Group of a group profile.
     */
    public ETXID getGroupId() {
        return groupId;
    }

    public void setGroupId(ETXID groupId) {
        this.groupId = groupId;
    }

    public int getWindowMode() {
        return windowMode;
    }

    public void setWindowMode(int windowMode) {
        this.windowMode = windowMode;
    }

    public String getScreen() {
        return screen;
    }

    public void setScreen(String screen) {
        this.screen = screen;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }
}
