/*
 * Request body for updating sharing settings. It uses the same three JSON names as
 * ShareSessionSettingsV2 but stores collaborativeSharing directly instead of deriving it.
 */
package com.weldero.connectivity.etx.rest.xsession;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

public class ShareSessionSettingsV2Put implements Serializable {
    /**
     * Boxed Booleans let a setting missing from the body show up as null, separate from an
     * explicit false.
     */
    @JsonProperty("collaborativeSharing")
    @ApiModelProperty(name = "collaborativeSharing")
    private Boolean collaborative;

    @JsonProperty("suspendedSharing")
    @ApiModelProperty(name = "suspendedSharing")
    private Boolean shareSuspended;

    @JsonProperty("promptSessionOwnerToJoin")
    @ApiModelProperty(name = "promptSessionOwnerToJoin")
    private Boolean promptOwnerToJoin;

    /**
     * Returns the stored value unchanged, unlike the read-side getter, which ignores its field.
     */
    public Boolean getCollaborative() {
        return collaborative;
    }

    public void setCollaborative(Boolean collaborative) {
        this.collaborative = collaborative;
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
