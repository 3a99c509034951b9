/*
 * Sharing settings as returned to clients, with JSON names mapped by @JsonProperty. The
 * collaborativeSharing value is not stored; it is computed from the hidden sharingControl string.
 */
package com.weldero.connectivity.etx.rest.xsession;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

public class ShareSessionSettingsV2 implements Serializable {

    /**
     * This field is never assigned or read here, because getCollaborative ignores it.
     */
    @JsonProperty("collaborativeSharing")
    @ApiModelProperty(name = "collaborativeSharing")
    private Boolean collaborative;

    /**
     * Kept out of JSON; it affects output only through getCollaborative.
     */
    @JsonIgnore
    private String sharingControl;

    @JsonProperty("suspendedSharing")
    @ApiModelProperty(name = "suspendedSharing")
    private Boolean shareSuspended;

    @JsonProperty("promptSessionOwnerToJoin")
    @ApiModelProperty(name = "promptSessionOwnerToJoin")
    private Boolean promptOwnerToJoin;

    /**
     * Returns true when sharingControl is null, empty or only whitespace, and false otherwise. For
     * example, "  " trims to "" and gives true, while " abc " gives false. There is no setter, so
     * the value changes only through setSharingControl.
     */
    public Boolean getCollaborative() {
        if(sharingControl == null || sharingControl.trim().isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    public String getSharingControl() {
        return sharingControl;
    }

    public void setSharingControl(String sharingControl) {
        this.sharingControl = sharingControl;
    }

    public Boolean getShareSuspended() {
        return shareSuspended;
    }

    public void setShareSuspended(Boolean shareSuspended) {
        this.shareSuspended = shareSuspended;
    }

    public Boolean getPromptOwnerToJoin() {
        return promptOwnerToJoin;
    }

    public void setPromptOwnerToJoin(Boolean promptOwnerToJoin) {
        this.promptOwnerToJoin = promptOwnerToJoin;
    }
}
