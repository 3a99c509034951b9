package com.weldero.connectivity.etx.core.model;

/**
 * The few facts about a live or archived session that event handling needs. The source names the
 * table it was read from, "xsession" or the archive.
 */
public class XSessionState extends Entity {

    private static final long serialVersionUID = 1L;

    private String source;
    private ETXID ownerId;
    private String ownerName;
    private String profileName;
    private String description;
    private String display;
    private int sharingState;
    private int endState;

    public String getSource() {
        return source;
    }

    public ETXID getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(ETXID ownerId) {
        this.ownerId = ownerId;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getProfileName() {
        return profileName;
    }

    /**
     * The session title.
     */
    public String getDescription() {
        return description;
    }

    /**
     * "hostname:displayNumber".
     */
    public String getDisplay() {
        return display;
    }

    /**
     * Ordinal of XSession.SharingState.
     */
    public int getSharingState() {
        return sharingState;
    }

    /**
     * 0 while the session runs, else how it ended (TXPMConstants.XSESSION_END_STATE_*).
     */
    public int getEndState() {
        return endState;
    }
}
